/*
 * Posts a VoucherRequest on the BaseAsyncTask machinery through the shared HttpClient and parses
 * the plain-text reply into a VoucherResponse, which splits it on '|'.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class VoucherTask extends BaseAsyncTask<Object, Void, VoucherResponse>
{
    private static final String logTag = VoucherTask.class.getName();

    /**
     * The last request executed, kept for subclasses; it is set only once fetchResponse starts.
     */
    protected VoucherRequest request;

    public VoucherTask(Context context)
    {
        super(context);
    }

    @Override
    protected VoucherResponse doRequest(Object... params) throws IOException, JSONException, ApiException
    {
        return fetchResponse(params);
    }

    protected VoucherResponse fetchResponse(Object... params) throws IOException, JSONException, ApiException
    {
        // params[0] must be a VoucherRequest; any other type throws ClassCastException.
        request = (VoucherRequest) params[0];
        DebugUtils.v(logTag, "requestUrl=" + request.getBaseUrl());
        request.getHttpParams().toString();
        String json = HttpClient.getInstance().post(getContext(), request.getBaseUrl(), request.getHttpParams());
        DebugUtils.v(logTag,"Nganluong-->json:" + json);

        // A null or empty body becomes a SERVER_ERROR ApiException rather than a response with
        // empty fields.
        if (TextUtils.isEmpty(json))
        {
            throw new ApiException(ApiException.ErrorType.SERVER_ERROR);
        }
        return new VoucherResponse(json);
    }

}

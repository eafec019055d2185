package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class BindCardRequestTask extends BaseAsyncTask<Object, Void, CardBindResponse> {
    private static final String TAG = BindCardRequestTask.class.getName();

    public BindCardRequestTask(Context context) {
        super(context);

    }

    @Override
    protected CardBindResponse doRequest(Object... params) throws IOException,
            JSONException, ApiException {
        return sendRequest(params);
    }

    /**
     * params[0] must be a BindCardRequest, whose params are posted to its base URL. A reply that
     * fails to parse still yields a CardBindResponse whose isSuccess is false, not an exception.
     */
    protected CardBindResponse sendRequest(Object... params) throws IOException,
            JSONException, ApiException {
        BindCardRequest request = (BindCardRequest) params[0];
        DebugUtils.v(TAG, "url=" + request.getBaseUrl());
        String response = HttpClient.getInstance().post(getContext(), request.getBaseUrl(),
                request.getHttpParams());
        DebugUtils.v(TAG, "response=" + response);
        return new CardBindResponse(response);
    }
}

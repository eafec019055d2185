package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class SmsOrderTask extends BaseAsyncTask<PayRequest, Void, SmsOrderResponse> {

    public SmsOrderTask(Context context) {
        super(context);
    }

    protected PayRequest request;

    @Override
    protected SmsOrderResponse doRequest(PayRequest... params) throws IOException,
            JSONException, ApiException {
        return fetch(params);
    }

    protected SmsOrderResponse fetch(PayRequest... params) throws IOException,
            JSONException, ApiException {
        request = params[0];
        String url = request.toUrl();
        HttpClient httpClient = HttpClient.getInstance();
        String json = httpClient.get(request.toUrl());
        DebugUtils.log("SmsOrderTask", "url=" + url);
        DebugUtils.log("SmsOrderTask", "response=" + json);
        if (TextUtils.isEmpty(json)) {
            throw new ApiException();
        }
        return new SmsOrderResponse(json);
    }

}

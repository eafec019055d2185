/*
 * Posts a CreditCardPayRequest's form pairs to its URL through the shared HttpClient, off the
 * calling thread, and wraps the reply text in a PaymentStatusResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class PaymentStatusTask extends BaseAsyncTask<Object, Void, PaymentStatusResponse> {
    private static final String TAG = PaymentStatusTask.class.getName();

    protected CreditCardPayRequest request;

    public PaymentStatusTask(Context context) {
        super(context);
    }

    @Override
    protected PaymentStatusResponse doRequest(Object... params) throws IOException, JSONException, ApiException {
        // The first parameter must be a CreditCardPayRequest, or the cast throws. It stays in the
        // protected field after the call.
        request = (CreditCardPayRequest) params[0];
        DebugUtils.v(TAG, "url = " + request.getBaseUrl());
        String res = HttpClient.getInstance().post(getContext(), request.getBaseUrl(), request.getHttpParams());
        // The reply text is logged through DebugUtils before parsing, even when it is empty.
        DebugUtils.v(TAG, "response = " + res);
        return new PaymentStatusResponse(res);
    }
}

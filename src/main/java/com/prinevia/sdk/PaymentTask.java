package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class PaymentTask extends BaseAsyncTask<Object, Void, PaymentResponse2>
{
    private static final String logTag = PaymentTask.class.getName();

    public PaymentTask(Context context)
    {
        super(context);
    }

    @Override
    protected PaymentResponse2 doRequest(Object... params) throws IOException, JSONException, ApiException
    {
        return sendPayment(params);
    }

    protected PaymentResponse2 sendPayment(Object... params) throws IOException, JSONException, ApiException
    {
        String requestUrl = ((CardPaymentRequest) params[0]).toUrl();
        DebugUtils.v(logTag, "url=" + requestUrl);

        String response = HttpClient.getInstance().get(requestUrl);
        PaymentResponse2 paymentResponse = new PaymentResponse2(response);
        DebugUtils.v(logTag, "response=" + response);
        return paymentResponse;
    }

}

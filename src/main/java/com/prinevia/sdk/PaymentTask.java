/*
 * Runs a card payment request on the BaseAsyncTask machinery. The first argument is turned into a
 * URL and fetched with an HTTP GET through the shared HttpClient, and the body is wrapped in a
 * CardPaymentResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class PaymentTask extends BaseAsyncTask<Object, Void, CardPaymentResponse>
{
    private static final String logTag = PaymentTask.class.getName();

    public PaymentTask(Context context)
    {
        super(context);
    }

    @Override
    protected CardPaymentResponse doRequest(Object... params) throws IOException, JSONException, ApiException
    {
        return sendPayment(params);
    }

    protected CardPaymentResponse sendPayment(Object... params) throws IOException, JSONException, ApiException
    {
        // params[0] must be a CardPaymentRequest; any other type throws ClassCastException.
        String requestUrl = ((CardPaymentRequest) params[0]).toUrl();
        DebugUtils.v(logTag, "url=" + requestUrl);

        String response = HttpClient.getInstance().get(requestUrl);
        CardPaymentResponse paymentResponse = new CardPaymentResponse(response);
        DebugUtils.v(logTag, "response=" + response);
        return paymentResponse;
    }

}

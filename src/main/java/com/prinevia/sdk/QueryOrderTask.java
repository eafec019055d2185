/*
 * Fetches an order's payment status by sending a GET to the URL from an OrderQueryRequest and
 * parsing the reply into the OrderInfo that PaymentFragment's poll loop inspects.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class QueryOrderTask extends BaseAsyncTask<OrderQueryRequest, Void, OrderInfo>{

    public QueryOrderTask(Context c) {
        super(c);
    }
    
    @Override
    protected OrderInfo doRequest(OrderQueryRequest... params) throws IOException, JSONException, ApiException {
        return queryOrder((OrderQueryRequest[])params);
    }

    protected OrderInfo queryOrder(OrderQueryRequest... params) throws IOException, JSONException, ApiException{
        OrderQueryRequest req = params[0];
        String requestUrl = req.toUrl();
        DebugUtils.v("QuerryOrderTask", "url=" + requestUrl);
        
        HttpClient client = HttpClient.getInstance();
        String json = client.get(requestUrl);
        DebugUtils.v("QuerryOrderTask", "response=" + json);
        // An empty reply throws an ApiException built from a message alone, with no error type set
        // here.
        if(TextUtils.isEmpty(json)){
            throw new ApiException("Response is null or empty");
        }
        OrderInfo resp = new OrderInfo(json);
        return resp;
    }
}

/*
 * Sends a GET to a balance URL and copies the count and token amount from the reply's "data"
 * object into an Amount.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestBalanceTask extends BaseAsyncTask<BalanceRequest, Void, Amount> {

	public RequestBalanceTask(Context c) {
		super(c);
	}

	@Override
	protected Amount doRequest(BalanceRequest... params) throws IOException, JSONException, ApiException {
		return requestBalance(params);
	}

	protected Amount requestBalance(BalanceRequest... params) throws IOException, JSONException, ApiException {
		BalanceRequest req = params[0];

		String baseUrl = req.toUrl();
		DebugUtils.debug("RequestBalanceTask", "url:" + baseUrl);

		HttpClient client = HttpClient.getInstance();
		String json = client.get(req.toUrl());

		DebugUtils.debug("RequestBalanceTask", "response:" + json);

		Integer balance = 0;
		double amount = 0;
		// A reply that is not a JSON object makes this throw JSONException before any field is
		// read.
		JSONObject result = new JSONObject(json);
		JSONObject jObj = result.optJSONObject("data");
		if (jObj == null) {
			// Without a "data" object, the server's "msg" text becomes the message of a
			// server-error ApiException.
			throw new ApiException(result.optString("msg"), ApiException.ErrorType.SERVER_ERROR);
		}
		// A missing balance reads as 0, and a missing cyTokenAmount as NaN.
		balance = jObj.optInt("balance");
		amount = jObj.optDouble("cyTokenAmount");
		Amount amountObj = new Amount();
		amountObj.setCount(balance);
		amountObj.setAmount(amount);
		return amountObj;
	}
}

/*
 * Sends a GET to the URL built from a PreOrderRequest and parses the reply into a
 * PreOrderResponse, as a background task.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class PrePlaceOrderTask extends BaseAsyncTask<PreOrderRequest, Void, PreOrderResponse> {

	public PrePlaceOrderTask(Context c) {
		super(c);
	}

	@Override
	protected PreOrderResponse doRequest(PreOrderRequest... params) throws IOException, JSONException, ApiException {
		return requestPrePlaceOrder(params);
	}

	protected PreOrderResponse requestPrePlaceOrder(PreOrderRequest... params) throws IOException, JSONException, ApiException {
		// Only the first request is read; its URL is built once and reused for both the log line
		// and the call.
		PreOrderRequest req = params[0];
		String requestUrl = req.toUrl();
		DebugUtils.debug("PrePlaceOrderTask", "url=" + requestUrl);

		HttpClient client = HttpClient.getInstance();
		String json = client.get(requestUrl);
		DebugUtils.debug("PrePlaceOrderTask", "response=" + json);
		// An empty reply becomes a server-error ApiException, so no empty body is ever parsed.
		if (TextUtils.isEmpty(json)) {
			throw new ApiException(ApiException.ErrorType.SERVER_ERROR);
		}
		return new PreOrderResponse(json);
	}
}

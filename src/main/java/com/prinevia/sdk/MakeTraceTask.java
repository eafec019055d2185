/*
 * Sends an OrderRequest as a GET and parses the reply into an OrderResponse, keeping the request
 * in a field for subclasses.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class MakeTraceTask extends BaseAsyncTask<OrderRequest, Void, OrderResponse> {
	protected OrderRequest request;

	public MakeTraceTask(Context c) {
		super(c);
	}

	@Override
	protected OrderResponse doRequest(OrderRequest... params) throws IOException, JSONException, ApiException {
		return makeTrace(params);
	}

	protected OrderResponse makeTrace(OrderRequest... params) throws IOException, JSONException, ApiException {
		// Only params[0] is read, and it is stored before the network call, so the field holds it
		// even when the request later fails.
		request = params[0];
		String requestUrl = request.toUrl();

		HttpClient client = HttpClient.getInstance();
		String json = client.get(request.toUrl());
		DebugUtils.debug("MakeTraceTask", "url=" + requestUrl);
		DebugUtils.debug("MakeTraceTask", "response=" + json);
		// An empty reply raises an untyped ApiException instead of producing a parsed response.
		if (TextUtils.isEmpty(json)) {
			throw new ApiException();
		}
		return new OrderResponse(json);
	}
}

/*
 * Fetches a short code in the background. The first ShortCodeRequest is kept in the request field,
 * its URL is read with the shared HttpClient, and the body becomes a ShortCodeResponse.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class ShortCodeTask extends BaseAsyncTask<ShortCodeRequest, Void, ShortCodeResponse> {
	protected ShortCodeRequest request;

	public ShortCodeTask(Context context) {
		super(context);
	}

	@Override
	protected ShortCodeResponse doRequest(ShortCodeRequest... param) throws IOException, JSONException, ApiException {
		return fetchOrder(param);
	}

	protected ShortCodeResponse fetchOrder(ShortCodeRequest... request) throws IOException, JSONException, ApiException {
		this.request = request[0];
		String url = this.request.toUrl();
		HttpClient client = HttpClient.getInstance();
		String response = client.get(this.request.toUrl());
		DebugUtils.debug("ShortCodeTask", "url=" + url);
		DebugUtils.debug("ShortCodeTask", "response=" + response);
		// An empty or null body becomes an ApiException, so callers take the error path instead of
		// getting a response full of defaults.
		if (TextUtils.isEmpty(response))
			throw new ApiException();
		else
			return new ShortCodeResponse(response);
	}
}

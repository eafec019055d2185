/*
 * Unbinds a card in the background: the UnbindCardRequest in params[0] is posted to its base URL
 * through the shared HttpClient, and the reply is parsed into an UnbindCardResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class UnbindCardTask extends BaseAsyncTask<Object, Void, UnbindCardResponse> {
	private static final String TAG = UnbindCardTask.class.getName();
	public UnbindCardTask(Context context) {
		super(context);
	}

	@Override
	protected UnbindCardResponse doRequest(Object... params) throws IOException, JSONException, ApiException {
		return fetch(params);
	}

	protected UnbindCardResponse fetch(Object... params) throws IOException, JSONException, ApiException {

		UnbindCardRequest request = (UnbindCardRequest) params[0];
		// The password goes in the POST body, so the URL carries none
		String url = request.getBaseUrl();
		DebugUtils.v(TAG, "URL=" + url);
		HttpClient httpClient = HttpClient.getInstance();
		// getContext() is passed to post, unlike the GET tasks, which call get with only the URL.
		String json = httpClient.post(getContext(), url, request.getHttpParams());
		DebugUtils.v(TAG, "response=" + json);
		return new UnbindCardResponse(json);
	}
}

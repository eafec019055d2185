/*
 * Performs the card check off the main thread: it casts the first parameter to CheckCardRequest,
 * logs its URL, sends a GET through the shared HttpClient and wraps the body in a
 * CheckCardResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class CheckCardTask extends BaseAsyncTask<Object, Void, CheckCardResponse> {
	private static final String TAG = CheckCardTask.class.getName();

	public CheckCardTask(Context context) {
		super(context);
	}

	@Override
	protected CheckCardResponse doRequest(Object... params) throws IOException, JSONException, ApiException {
		return fetch(params);
	}

	protected CheckCardResponse fetch(Object... params) throws IOException, JSONException, ApiException {
		// The caller must pass a CheckCardRequest first; other types fail the cast before any
		// network call.
		CheckCardRequest request = (CheckCardRequest) params[0];
		String url = request.toUrl();
		DebugUtils.v(TAG, "url=" + url);
		HttpClient httpClient = HttpClient.getInstance();
		String json = httpClient.get(request.toUrl());
		DebugUtils.v(TAG, "response=" + json);
		return new CheckCardResponse(json);
	}
}

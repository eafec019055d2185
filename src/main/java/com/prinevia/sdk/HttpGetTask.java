/*
 * Despite its generic name, fetches one kind of data: the first parameter must be a
 * BrainTreeCardsRequest, which is sent as a GET, and its reply is parsed into a CardListResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class HttpGetTask extends BaseAsyncTask<Object, Void, CardListResponse> {
	private static final String TAG = HttpGetTask.class.getName();

	public HttpGetTask(Context context) {
		super(context);
	}

	@Override
	protected CardListResponse doRequest(Object... params) throws IOException, JSONException, ApiException {
		return fetch(params);
	}

	protected CardListResponse fetch(Object... params) throws IOException, JSONException, ApiException {
		BrainTreeCardsRequest request = (BrainTreeCardsRequest) params[0];
		String url = request.toUrl();
		DebugUtils.v(TAG, "url=" + url);
		HttpClient httpClient = HttpClient.getInstance();
		// Errors from the request surface as the IOException, JSONException or ApiException
		// declared on fetch; none are caught here.
		String json = httpClient.get(request.toUrl());
		DebugUtils.v(TAG, "response=" + json);
		return new CardListResponse(json);
	}
}

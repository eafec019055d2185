/*
 * Runs the card-number lookup in the background: it takes a CardNumRequest, sends it as a GET to
 * its toUrl() address and wraps the reply in a CardNumResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class CardNumTask extends BaseAsyncTask<Object, Void, CardNumResponse> {
	private static final String TAG = CardNumTask.class.getName();

	public CardNumTask(Context context) {
		super(context);
	}

	@Override
	protected CardNumResponse doRequest(Object... params) throws IOException, JSONException, ApiException {
		return fetch(params);
	}

	protected CardNumResponse fetch(Object... params) throws IOException, JSONException, ApiException {
		// params[0] must be a CardNumRequest; any other type throws ClassCastException and an
		// empty array throws ArrayIndexOutOfBoundsException.
		CardNumRequest request = (CardNumRequest) params[0];
		HttpClient httpClient = HttpClient.getInstance();
		String json = httpClient.get(request.toUrl());
		CardNumResponse result = new CardNumResponse(json);
		DebugUtils.v(TAG, "response=" + json);
		return result;
	}
}

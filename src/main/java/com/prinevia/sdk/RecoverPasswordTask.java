/*
 * Submits a password recovery in the background: it posts the request's parameters to its base URL
 * with the task's context and wraps the reply in a RecoverPasswordResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class RecoverPasswordTask extends BaseAsyncTask<Object, Void, RecoverPasswordResponse> {
	private static final String TAG = RecoverPasswordTask.class.getName();
	public RecoverPasswordTask(Context context) {
		super(context);
	}

	@Override
	protected RecoverPasswordResponse doRequest(Object... params) throws IOException, JSONException, ApiException {
		return fetch(params);
	}

	protected RecoverPasswordResponse fetch(Object... params) throws IOException, JSONException, ApiException {
		// The first parameter must be a RecoverPasswordRequest; an empty params array or another
		// type throws before any network call.
		RecoverPasswordRequest request = (RecoverPasswordRequest) params[0];
		// The password goes in the POST body, so the URL carries none
		String url = request.getBaseUrl();
		DebugUtils.v(TAG, "url=" + url);
		HttpClient httpClient = HttpClient.getInstance();
		String json = httpClient.post(getContext(), url, request.getHttpParams());
		DebugUtils.v(TAG, "response=" + json);
		return new RecoverPasswordResponse(json);
	}

	
	
}

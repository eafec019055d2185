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
		RecoverPasswordRequest request = (RecoverPasswordRequest) params[0];
		// The full URL carries the password, so only the base URL is logged
		String url = request.getBaseUrl();
		DebugUtils.v(TAG, "url=" + url);
		HttpClient httpClient = HttpClient.getInstance();
		String json = httpClient.get(request.toUrl());
		DebugUtils.v(TAG, "response=" + json);
		return new RecoverPasswordResponse(json);
	}

	
	
}

/*
 * Posts a LoginBindRequest's parameters to its base URL from the background task and wraps a
 * non-empty reply in a LoginResponse. The request must be the first argument passed to execute,
 * because requestLogin casts params[0] to it.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class LoginBindTask extends BaseAsyncTask<Object, Void, LoginResponse> {

	private static final String TAG = LoginBindTask.class.getName();

	public LoginBindTask(Context context) {
		super(context);
	}

	protected LoginResponse requestLogin(Object... params) throws IOException, JSONException, ApiException {
		LoginBindRequest request = (LoginBindRequest)params[0];
		// The credentials are posted in the body, so the URL carries none.
		DebugUtils.v(TAG, "url = " + request.getBaseUrl());
		String ret = HttpClient.getInstance().post(getContext(), request.getBaseUrl(), request.getHttpParams());
		LoginResponse response = null;
		// An empty or null reply body leaves response null, so a null result means no body came
		// back.
		if (!TextUtils.isEmpty(ret)) {
			DebugUtils.v(TAG, "response = " + ret);
			response = new LoginResponse(ret);
		}
		return response;
	}
	
	@Override
	protected LoginResponse doRequest(Object... params) throws IOException,
			JSONException, ApiException {
		return requestLogin(params);
	}
}

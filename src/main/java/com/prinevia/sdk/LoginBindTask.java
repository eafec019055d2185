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

	/**
	 * params[0] must be a LoginBindRequest. Returns null when the body is empty.
	 */
	protected LoginResponse requestLogin(Object... params) throws IOException, JSONException, ApiException {
		LoginBindRequest request = (LoginBindRequest)params[0];
		// Only the base URL is logged, not the query carrying the credentials.
		DebugUtils.v(TAG, "url = " + request.getBaseUrl());
		String ret = HttpClient.getInstance().get(request.toUrl());
		LoginResponse response = null;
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

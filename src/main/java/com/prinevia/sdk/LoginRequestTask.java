/*
 * Background task that posts the first LoginRequest as a form and parses the reply as a generic
 * ApiResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

public class LoginRequestTask extends BaseAsyncTask<LoginRequest, Void, ApiResponse> {

	public LoginRequestTask(Context context) {
		super(context);
	}

	@Override
	protected ApiResponse doRequest(LoginRequest... params) throws IOException, JSONException, ApiException {
		// Any status other than 200 throws IOException from HttpClient before an ApiResponse is
		// built.
		return new ApiResponse(HttpClient.getInstance().post(getContext(), params[0].getBaseUrl(), params[0].getHttpParams()));
	}
}

package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

public class ValidateUserTask extends BaseAsyncTask<ValidateUserRequest, Void, ValidateUserResponse> {

	public ValidateUserTask(Context context) {
		super(context);
	}

	@Override
	protected ValidateUserResponse doRequest(ValidateUserRequest... params) throws IOException, JSONException, ApiException {
		return new ValidateUserResponse(HttpClient.getInstance().get(params[0].toUrl()));
	}
}

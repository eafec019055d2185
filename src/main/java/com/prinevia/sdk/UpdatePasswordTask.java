package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

public class UpdatePasswordTask extends BaseAsyncTask<UpdatePasswordRequest, Void, UpdatePasswordResponse> {

	public UpdatePasswordTask(Context context) {
		super(context);
	}

	@Override
	protected UpdatePasswordResponse doRequest(UpdatePasswordRequest... params) throws IOException, JSONException, ApiException {
		return new UpdatePasswordResponse(HttpClient.getInstance().post(getContext(), params[0].getBaseUrl(), params[0].getHttpParams()));
	}
}

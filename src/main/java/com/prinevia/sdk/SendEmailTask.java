package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

public class SendEmailTask extends BaseAsyncTask<SendEmailRequest, Void, SendEmailResponse> {

	public SendEmailTask(Context context) {
		super(context);
	}

	@Override
	protected SendEmailResponse doRequest(SendEmailRequest... params) throws IOException, JSONException, ApiException {
		return new SendEmailResponse(HttpClient.getInstance().get(params[0].toUrl()));
	}
}

/*
 * Background task that posts a BindEmailRequest as a form and wraps the reply text in a
 * BindEmailResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

public class BindEmailTask extends BaseAsyncTask<BindEmailRequest, Void, BindEmailResponse> {

	public BindEmailTask(Context context) {
		super(context);
	}

	@Override
	protected BindEmailResponse doRequest(BindEmailRequest... params) throws IOException, JSONException, ApiException {
		// Only the first request passed to execute is sent; any others are ignored.
		return new BindEmailResponse(HttpClient.getInstance().post(getContext(), params[0].getBaseUrl(), params[0].getHttpParams()));
	}
}

/*
 * Posts an ErrorRequest's parameters to its base URL through the shared HttpClient, as a
 * background task.
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

public class SubmitParamsTask extends BaseAsyncTask<ErrorRequest, Void, Void> {

	public SubmitParamsTask(Context c) {
		super(c);
	}

	@Override
	protected Void doRequest(ErrorRequest... params) throws IOException, JSONException, ApiException {
		return submitParams(params);
	}

	protected Void submitParams(ErrorRequest... params) throws IOException, JSONException, ApiException {
		ErrorRequest req = params[0];

		HttpClient client = HttpClient.getInstance();
		// The server's reply is discarded; only an exception from the post can signal failure.
		client.post(context, req.getBaseUrl(), req.getHttpParams());
		return null;
	}
}

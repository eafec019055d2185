/*
 * Sends a SurveyCheckRequest as a GET to its full URL, logs the URL and the reply, and parses the
 * reply as a RedirectResult.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

/**
 * Runs the survey check for a failed or cancelled payment.
 */
public class CancelTask extends BaseAsyncTask<SurveyCheckRequest, Void, RedirectResult> {

	public CancelTask(Context c) {
		super(c);
	}

	@Override
	protected RedirectResult doRequest(SurveyCheckRequest... params) throws IOException, JSONException, ApiException {
		String requestUrl = params[0].toUrl();
		DebugUtils.v("CancelTask", "url=" + requestUrl);
		// HttpClient throws IOException on any status other than 200, so no RedirectResult is
		// built in that case.
		String json = HttpClient.getInstance().get(requestUrl);
		DebugUtils.v("CancelTask", "response=" + json);
		return new RedirectResult(json);
	}
}

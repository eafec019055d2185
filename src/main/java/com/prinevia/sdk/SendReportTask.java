/*
 * Sends an order-status update as a GET to the URL built from an UpdateOrderStatusRequest, as a
 * background task.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class SendReportTask extends BaseAsyncTask<UpdateOrderStatusRequest, Void, Void> {
	private static final String TAG = SendReportTask.class.getName();

	public SendReportTask(Context c) {
		super(c);
	}

	@Override
	protected Void doRequest(UpdateOrderStatusRequest... params) throws IOException, JSONException, ApiException {
		return sendReport(params);
	}

	protected Void sendReport(UpdateOrderStatusRequest... params) throws IOException, JSONException, ApiException {
		UpdateOrderStatusRequest req = params[0];
		String requestUrl = req.toUrl();
		DebugUtils.v(TAG, "url=" + requestUrl);

		HttpClient client = HttpClient.getInstance();
		String json = client.get(req.toUrl());
		// The reply is only logged and the task returns null, so callers learn of failure only
		// through exceptions thrown by the GET.
		DebugUtils.v(TAG, "response=" + json);
		return null;
	}
}

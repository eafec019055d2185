/*
 * Reports payment status by sending a GET to the URL built from a PayStatusRequest and parsing the
 * reply into a SimpleResponse.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.text.TextUtils;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class NotifyServerTask extends BaseAsyncTask<Object, Void, SimpleResponse> {
	private static final String TAG = NotifyServerTask.class.getSimpleName();
	PayStatusRequest request;

	public NotifyServerTask(Context c) {
		super(c);
	}

	@Override
	protected SimpleResponse doRequest(Object... params) throws IOException, JSONException, ApiException {
		return notifyServer(params);
	}

	protected SimpleResponse notifyServer(Object... params) throws IOException, JSONException, ApiException {
		// The first argument must be a PayStatusRequest; any other type makes this cast throw
		// ClassCastException.
		request = (PayStatusRequest) params[0];

		DebugUtils.v(TAG, "requestUrl=" + request.toUrl());
		String requestUrl = request.toUrl();
		HttpClient client = HttpClient.getInstance();
		String json = client.get(request.toUrl());
		DebugUtils.v(TAG, "NGNotifyServer() json:" + json);
		// An empty reply becomes a server-error ApiException rather than an empty SimpleResponse.
		if (TextUtils.isEmpty(json)) {
			throw new ApiException(ApiException.ErrorType.SERVER_ERROR);
		} else {
			SimpleResponse resp = new SimpleResponse(json);
			return resp;
		}
	}
}

/*
 * Turns a ChannelsRequest into a URL, issues a GET through the shared HttpClient and wraps the
 * reply in a ChannelResponse, as a background task.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class GenericRequestTask extends BaseAsyncTask<ChannelsRequest, Void, ChannelResponse> {
	private static final String TAG = GenericRequestTask.class.getName();

	public GenericRequestTask(Context c) {
		super(c);
	}

	@Override
	protected ChannelResponse doRequest(ChannelsRequest... params) throws IOException, JSONException, ApiException {
		return sendRequest(params);
	}

	protected ChannelResponse sendRequest(ChannelsRequest... params) throws IOException, JSONException, ApiException {
		// Only the first request is read; any extra arguments are ignored.
		ChannelsRequest req = params[0];
		String requestUrl = req.toUrl();
		DebugUtils.e(TAG, "url=" + requestUrl);

		HttpClient client = HttpClient.getInstance();
		String json = client.get(req.toUrl());
		DebugUtils.e(TAG, "response=" + json);
		// No empty-reply check is made here; whatever the GET returns goes straight to
		// ChannelResponse.
		return new ChannelResponse(json);
	}
}

package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class RequestChannelListTask extends BaseAsyncTask<ChannelListRequest, Void, RuleContainer> {

	public RequestChannelListTask(Context c) {
		super(c);
	}

	@Override
	protected RuleContainer doRequest(ChannelListRequest... params) throws IOException, JSONException, ApiException {
		String requestUrl = params[0].toUrl();
		DebugUtils.v("RequestChannelListTask", "url=" + requestUrl);
		String json = HttpClient.getInstance().get(requestUrl);
		DebugUtils.v("RequestChannelListTask", "response=" + json);
		return new RuleContainer(json);
	}
}

package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class RequestAccessTokenTask extends BaseAsyncTask<AccessTokenRequest, Void, AccessTokenResult> {

	public RequestAccessTokenTask(Context c) {
		super(c);
	}

	@Override
	protected AccessTokenResult doRequest(AccessTokenRequest... params) throws IOException, JSONException, ApiException {
		String requestUrl = params[0].toUrl();
		DebugUtils.v("RequestAccessTokenTask", "url=" + requestUrl);
		String json = HttpClient.getInstance().get(requestUrl);
		DebugUtils.v("RequestAccessTokenTask", "response=" + json);
		return new AccessTokenResult(json);
	}
}

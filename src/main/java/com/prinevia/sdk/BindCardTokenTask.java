/*
 * Runs a card binding token request in the background through BaseAsyncTask. doRequest takes a
 * BindCardTokenRequest as its first argument, fetches its URL with the shared HttpClient and wraps
 * the body in a BindCardTokenResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class BindCardTokenTask extends BaseAsyncTask<Object, Void, BindCardTokenResponse> {

	private static final String TAG = BindCardTokenTask.class.getName();

	@Override
	protected BindCardTokenResponse doRequest(Object... param) throws IOException, JSONException, ApiException {
		return requestToken(param);
	}
	
	public BindCardTokenTask(Context context) {
		super(context);
	}
	
	protected BindCardTokenResponse requestToken(Object... param) throws IOException, JSONException, ApiException {
		// An empty argument list, or a first argument of another type, throws here instead of
		// yielding a response.
		BindCardTokenRequest request = (BindCardTokenRequest) param[0];
		DebugUtils.v(TAG, "url="+request.toUrl());
		HttpClient client = HttpClient.getInstance();
		String response = client.get(request.toUrl());
		// The response carries the card binding token, so its body is not logged
		DebugUtils.v(TAG , "response received");
		return new BindCardTokenResponse(response);
	}

	
}

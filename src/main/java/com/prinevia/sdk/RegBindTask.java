/*
 * Registers and binds in the background: the RegBindRequest in params[0] is posted to its base URL
 * with getContext(), and the JSON reply becomes a RegBindResponse.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class RegBindTask extends BaseAsyncTask<Object, Void, RegBindResponse> {
    private static final String TAG = RegBindTask.class.getName();

	public RegBindTask(Context context) {
		super(context);
	}

	@Override
	protected RegBindResponse doRequest(Object... params) throws IOException, JSONException, ApiException {
		return fetch(params);
	}

    protected RegBindResponse fetch(Object... params) throws IOException, JSONException, ApiException {
		RegBindRequest request = (RegBindRequest) params[0];
		// The password goes in the POST body, so the URL carries none
		String url = request.getBaseUrl();
        DebugUtils.v(TAG, "url=" + url);
		HttpClient httpClient = HttpClient.getInstance();
		// The URL and the raw response are logged through DebugUtils.v; the posted parameters,
		// including the password, are not logged here.
		String json = httpClient.post(getContext(), url, request.getHttpParams());
        DebugUtils.v(TAG, "response=" + json);
        return new RegBindResponse(json);
	}
}

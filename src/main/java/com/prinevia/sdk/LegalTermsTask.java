/*
 * Runs a LegalTermsRequest as a BaseAsyncTask. doRequest hands its arguments to requestLegalTerms,
 * which casts the first one to the request, issues a GET on the URL from toUrl and returns the raw
 * reply body without parsing it.
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

import java.io.IOException;

import org.json.JSONException;

public class LegalTermsTask extends BaseAsyncTask<Object, Void, String> {

	private static final String TAG = LegalTermsTask.class.getName();

	public LegalTermsTask(Context context) {
		super(context);
	}

	protected String requestLegalTerms(Object... params) throws IOException, JSONException, ApiException {
		LegalTermsRequest request = (LegalTermsRequest)params[0];
		String ret = HttpClient.getInstance().get(request.toUrl());
		DebugUtils.v(TAG,"response="+ret);
		return ret;
	}
	
	@Override
	protected String doRequest(Object... params) throws IOException,
			JSONException, ApiException {
		return requestLegalTerms(params);
	}
}

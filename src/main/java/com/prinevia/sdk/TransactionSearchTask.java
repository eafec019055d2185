package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

public class TransactionSearchTask extends BaseAsyncTask<TransactionSearchRequest, Void, TransactionSearchResponse> {

	public TransactionSearchTask(Context context) {
		super(context);
	}

	@Override
	protected TransactionSearchResponse doRequest(TransactionSearchRequest... params) throws IOException, JSONException, ApiException {
		return new TransactionSearchResponse(HttpClient.getInstance().get(params[0].toUrl()));
	}
}

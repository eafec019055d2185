package com.prinevia.sdk;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

public class TransactionDetailTask extends BaseAsyncTask<TransactionDetailRequest, Void, TransactionDetailResponse> {

	public TransactionDetailTask(Context context) {
		super(context);
	}

	@Override
	protected TransactionDetailResponse doRequest(TransactionDetailRequest... params) throws IOException, JSONException, ApiException {
		return new TransactionDetailResponse(HttpClient.getInstance().get(params[0].toUrl()));
	}
}

package com.prinevia.sdk;

import org.json.JSONException;

public class TransactionDetailResponse extends ApiResponse {
	public TransactionDetailResponse(String raw) throws JSONException {
		super(raw);
	}

	public TransactionOrder getOrder() {
		return new TransactionOrder(data);
	}
}

package com.prinevia.sdk;

import org.json.JSONException;

public class SendEmailResponse extends ApiResponse {
	public SendEmailResponse(String raw) throws JSONException {
		super(raw);
	}
}

package com.prinevia.sdk;

import org.json.JSONException;

public class UpdatePasswordResponse extends ApiResponse {
	public UpdatePasswordResponse(String raw) throws JSONException {
		super(raw);
	}
}

package com.prinevia.sdk;

import org.json.JSONException;

/**
 * Code 0: the user has no e-mail bound yet. Code 242: an e-mail is bound; data carries it with the
 * user name.
 */
public class ValidateUserResponse extends ApiResponse {
	public ValidateUserResponse(String raw) throws JSONException {
		super(raw);
	}

	public String getEmail() {
		return data.optString("email");
	}

	public String getUsername() {
		return data.optString("userName");
	}
}

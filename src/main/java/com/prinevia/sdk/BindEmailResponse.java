/*
 * Typed reply of the bind-email call; ApiResponse does all the parsing.
 */
package com.prinevia.sdk;

import org.json.JSONException;

public class BindEmailResponse extends ApiResponse {
	public BindEmailResponse(String raw) throws JSONException {
		super(raw);
	}
}

/*
 * Reads a login reply in its constructor. Code and msg are taken from any valid JSON, and cyUserId
 * is read only when code is 0, as an empty string if data is missing. Invalid JSON leaves code at
 * -1, so isSuccess is false.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponse {

	private int code = -1;
	private String message;
	private String cyUserId;
	
	public LoginResponse(String json) {
		parseResponse(json);
	}
	
	public boolean isSuccess() {
		return code==0;
	}
	
	public String getMessage() {
		return message;
	}

	public String getCyUserId() {
		return cyUserId;
	}
	
	private void parseResponse(String json) {
		try {
			JSONObject response = new JSONObject(json);
			code = response.optInt("code");
			message = response.optString("msg");
			if (code==0) {
				JSONObject object = response.optJSONObject("data");
				cyUserId = object == null ? "" : object.optString("cyUserId");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
	private int code;
	private String message;
	private String cyUserId;
	/** The reply's "data" object; an empty one when the reply has none (a refused log-in). */
	protected JSONObject data;

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getCyUserId() {
		return cyUserId;
	}

	/**
	 * Invalid JSON throws JSONException. A missing code reads as 0 and a missing msg as an empty
	 * string.
	 */
	public ApiResponse(String raw) throws JSONException {
		JSONObject json = new JSONObject(raw);
		code = json.optInt("code");
		message = json.optString("msg");
		data = json.optJSONObject("data");
		if (data == null) {
			data = new JSONObject();
		}
		cyUserId = data.optString("cyUserId");
	}
}

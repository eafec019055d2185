/*
 * Parses a password-recovery reply into a code and a message; only code 0 means success.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/** Class used to deserialize json objects. */
public class RecoverPasswordResponse {
	private int code = -1;
	private String msg;

	public boolean isSuccess() {
		return code == 0;
	}

	public String getMessage() {
		return msg;
	}

	public RecoverPasswordResponse(String response) {
		super();
		parseJson(response);
	}

	private void parseJson(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			JSONObject dataObject = jsonObject.optJSONObject("data");
			// The -1 fallback keeps a reply with no usable code from counting as success, and a
			// JSONException leaves code at -1 as well.
			this.code = jsonObject.optInt("code", -1);
			this.msg = jsonObject.optString("msg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}

/*
 * Parses a reg-bind reply: msg is read from every parsable reply, and the user id from
 * data.cyUserId only when code is 0.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/** Class used to deserialize json objects. */
public class RegBindResponse {
	private boolean success;
	private String userId;
	public String getMessage() {
		return msg;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getUserId() {
		return userId;
	}

	private String msg;

	public RegBindResponse(String response) {
		super();
		parseJson(response);
	}

	private void parseJson(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			int code = jsonObject.optInt("code");
			msg = jsonObject.optString("msg");
			// On any other code, success is false and userId stays null; a code of 0 with no data
			// object gives an empty userId instead.
			if (code == 0) {
				success = true;
				JSONObject dataJsonObject = jsonObject.optJSONObject("data");
				this.userId = dataJsonObject == null ? "" : dataJsonObject.optString("cyUserId");
			} else {
				success = false;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

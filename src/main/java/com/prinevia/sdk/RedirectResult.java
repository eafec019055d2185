package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The survey check reply: code 0 with the questionnaire page's address in data.url.
 */
public class RedirectResult {
	private int code;
	private String url;

	public RedirectResult(String json) throws JSONException {
		JSONObject response = new JSONObject(json);
		code = response.optInt("code");
		if (code == 0) {
			url = response.getJSONObject("data").optString("url");
		}
	}

	public boolean isSuccess() {
		return code == 0;
	}

	public String getUrl() {
		return url;
	}
}

package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wallet user answered for a CP user id. The user fields are read only when the code is 0.
 */
public class AccessTokenResult {
	private int code;
	private String userId;
	private String userName;
	private String channelType;

	public AccessTokenResult(String json) throws JSONException {
		JSONObject response = new JSONObject(json);
		code = response.optInt("code");
		if (code == 0) {
			JSONObject data = response.getJSONObject("data");
			userId = data.optString("cyUserId");
			userName = data.optString("userName");
			channelType = data.optString("channelType");
		}
	}

	public boolean isSuccess() {
		return code == 0;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getChannelType() {
		return channelType;
	}
}

package com.prinevia.sdk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to the SMS order (PayRequest): the number and text of the SMS to send, whether the user
 * must confirm first, and an info text. Serializable so the dialog can keep it in its saved state.
 */
public class SmsOrderResponse implements Serializable {
	private int code;

	private String confirmType;
	private String phoneNumber;
	private String smsContent;
	private String info;

	public SmsOrderResponse(String str) throws JSONException {
		JSONObject jsonObj = new JSONObject(str);
		code = jsonObj.optInt("code");
		JSONObject objObj = jsonObj.optJSONObject("data");
		if (objObj != null) {
			confirmType = objObj.optString("confirmType");
			phoneNumber = objObj.optString("phoneNumber");
			smsContent = objObj.optString("smsContent");
			info = objObj.optString("info");
		}
	}

	public int getCode() {
		return code;
	}

	public String getConfirmType() {
		return confirmType;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getSmsContent() {
		return smsContent;
	}

	public String getInfo() {
		return info;
	}
}

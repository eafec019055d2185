/*
 * Parses a short-code service reply: code and msg from the top level, shortcode and keyword from
 * the nested data object. Being Serializable lets PaymentStatusDialog keep it in saved state.
 */
package com.prinevia.sdk;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortCodeResponse implements Serializable {
	private int code;
	private String msg;
	
	private String shortCode;
	private String keyword;
	public int getCode() {
		return code;
	}
	
	public String getShortCode() {
		return shortCode;
	}

	public String getKeyword() {
		return keyword;
	}
	
	public ShortCodeResponse(String str) throws JSONException{
		JSONObject jsonObj = new JSONObject(str);
		// optInt gives 0 when code is absent or not a number.
		code = jsonObj.optInt("code");
		msg = jsonObj.optString("msg");
		JSONObject objObj = jsonObj.optJSONObject("data");
		// A missing or non-object data field leaves shortCode and keyword as empty strings instead
		// of throwing.
		if (objObj == null)
			objObj = new JSONObject();
		shortCode = objObj.optString("shortcode");
		keyword = objObj.optString("keyword");
	}

}

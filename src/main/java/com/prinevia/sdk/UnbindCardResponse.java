/*
 * Parses an unbind reply into code and msg; isSuccess is true only for code 0.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/** Class used to deserialize json objects. */
public class UnbindCardResponse {
	private int code = -1;
	private String msg;
	
	public UnbindCardResponse(String response) {
		super();
		parseJson(response);
	}

	public boolean isSuccess() {
		return  code == 0;
	}
	
	public String getMessage() {
		return msg;
	}
	
	/**
	 * Because it is public, this can be called again; a later valid reply overwrites both fields,
	 * while an unparsable one leaves the earlier values.
	 */
	public void parseJson(String response){
		try {
			JSONObject jsonObject = new JSONObject(response);
			this.code = jsonObject.optInt("code");
			this.msg = jsonObject.optString("msg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}

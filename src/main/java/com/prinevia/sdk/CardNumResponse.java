/*
 * Parses a card-number reply: top-level code and msg, and cardNum from the nested data object.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/** Class used to deserialize json objects. */
public class CardNumResponse {
	private String cardNum;
	/**
	 * Starts at -1 so that if the reply is not valid JSON, isSuccess stays false; only a code of 0
	 * counts as success.
	 */
	private int code = -1;
	private String msg;

	public CardNumResponse(String response) {
		super();
		parseJson(response);
	}

	public String getMessage() {
		return msg;
	}

	public boolean isSuccess() {
		return code == 0;
	}

	public String getCardNum() {
		return cardNum;
	}

	private void parseJson(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			JSONObject dataObject = jsonObject.optJSONObject("data");
			// With no data object, cardNum becomes empty rather than null.
			this.cardNum = dataObject == null ? "" : dataObject.optString("cardNum");
			this.code = jsonObject.optInt("code");
			this.msg = jsonObject.optString("msg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

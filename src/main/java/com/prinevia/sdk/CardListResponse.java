/*
 * Turns a JSON reply into a status code and a list of CardInfo objects, all during construction.
 * Each entry of data.list supplies its id as the card token, lastFourNum as the card number and
 * pwdType as the bind state.
 */
package com.prinevia.sdk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardListResponse {

	private ArrayList<CardInfo> cards = new ArrayList<CardInfo>();
	/**
	 * Stays -1 when the string is not valid JSON, so isSuccess is false. A valid reply that lacks
	 * "code" reads as 0 through optInt, which counts as success.
	 */
	private int code = -1;

	public CardListResponse(String json) {
		parseResponse(json);
	}

	public ArrayList<CardInfo> getCards() {
		return cards;
	}
	
	public boolean isSuccess() {
		return code==0;
	}
	
	private void parseResponse(String json) {
		try {
			JSONObject response = new JSONObject(json);
			code = response.optInt("code");
			JSONObject dataObj = response.optJSONObject("data");
			JSONArray dataList = dataObj == null ? null : dataObj.optJSONArray("list");
			// A missing "data" or "list" leaves cards empty.
			if (dataList!=null) {
				for (int index=0; index<dataList.length(); index++) {
					JSONObject jsonObj = dataList.optJSONObject(index);
					String cardToken = jsonObj.optString("id");
					String cardNumber = jsonObj.optString("lastFourNum");
					int cardType = jsonObj.optInt("pwdType");
					CardInfo cardInfo = new CardInfo();
					cardInfo.setCardToken(cardToken);
					cardInfo.setCardNumber(cardNumber);
					cardInfo.setBindState(cardType);
					cards.add(cardInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

/*
 * Describes the request for a card number: a fixed path under apiHost plus the user id, language
 * and card id as parameters.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CardNumRequest extends BaseApi {

	public void setUserId(String userId) {
		this.userId = userId;
	}
    
    public void setCardId(int cardId) {
    	this.cardId =cardId;
    }
	private String userId;
	
	private int cardId;

	@Override
	public String getBaseUrl() {
		return apiHost + "/api/creditCard/getRanCardNum.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cyUserId", userId));
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		// cardId is an int, so if setCardId was never called the server receives "0".
		params.add(new BasicNameValuePair("cardId", String.valueOf(cardId)));
		return params;
	}

}

/*
 * Packs the user id, card id and password for the card-unbinding endpoint under apiHost;
 * UnbindCardTask posts these as the request body.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UnbindCardRequest extends BaseApi {
	private String userId;
	private String cardId;
	private String password;
    
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public void setCardId(String cardId) {
		this.cardId = cardId;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	@Override
	public String getBaseUrl() {
		return apiHost + "/api/creditCard/unbandingCard.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {

    	List<NameValuePair> params = new ArrayList<NameValuePair>();
		// cyUserId is the key the server receives for the user id, as in the other card requests
		// here; the language is added last.
		params.add(new BasicNameValuePair("cyUserId", userId));
		params.add(new BasicNameValuePair("cardId",cardId));
		params.add(new BasicNameValuePair("password",password));
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
    	return params;
	}

}

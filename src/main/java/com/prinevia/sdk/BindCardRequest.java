/*
 * Describes the card-bind API call: setters hold the card info, password, user id and password
 * mode, and the base-class request machinery reads the URL and the name-value parameters built
 * from them.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BindCardRequest extends BaseApi {
	private String cardInfo;
	private String password;
	private String cyUserId;
	private int cardType;
	
	public void setCardInfo(String cardInfo) {
		this.cardInfo = cardInfo;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setCyUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	@Override
	public String getBaseUrl() {
		return apiHost + "/api/creditCard/bandingCard.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cardInfo", cardInfo));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("cyUserId", cyUserId));
		// The int mode is sent as its decimal string, e.g. 3 becomes "3"; the language is read at
		// the moment the params are built.
		params.add(new BasicNameValuePair("type", String.valueOf(cardType)));
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}

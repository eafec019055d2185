/*
 * Describes the card-check call: the checkCard path under apiHost, with the cardInfo string and
 * the current language as parameters.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CheckCardRequest extends BaseApi{
	private String cardInfo;
	public void setCardInfo(String cardInfo) {
		this.cardInfo = cardInfo;
	}
	@Override
	public String getBaseUrl() {
		return apiHost + "/api/creditCard/checkCard.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The field is still null here if setCardInfo was never called.
		params.add(new BasicNameValuePair("cardInfo", cardInfo));
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}

}

/*
 * Describes the legal-terms call: getBaseUrl appends the endpoint path to the inherited apiHost,
 * and getHttpParams supplies only the current language.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LegalTermsRequest extends BaseApi {

	private String cardType;
	
	public void setCardType(String cardType) {
		this.cardType = cardType;
	}
	
	@Override
	public String getBaseUrl() {
		return apiHost + "/api/creditCard/getLegalTerms.htm";
	}
	
	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("language",Utils.getLanguage()));
		return list;
	}
}

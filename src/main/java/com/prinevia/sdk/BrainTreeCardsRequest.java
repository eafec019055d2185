/*
 * Builds the request for a user's saved card list. The endpoint path is appended to the inherited
 * apiHost, and the parameters pair the value given to setCyUserId with the current language.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BrainTreeCardsRequest extends BaseApi {

	private String cyUserId;
	
	public void setCyUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}
	
	@Override
	public String getBaseUrl() {
		return apiHost + "/api/creditCard/getBrainTreeCards.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("cyUserId",cyUserId));
		list.add(new BasicNameValuePair("language",Utils.getLanguage()));
		return list;
	}
}

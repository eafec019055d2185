/*
 * Builds the card binding token request: the API host plus a fixed token path, with the current
 * language from Utils as the only parameter.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BindCardTokenRequest extends BaseApi {

	@Override
	public String getBaseUrl() {
		return apiHost + "/api/creditCard/getBandingCardToken.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}

}

/*
 * Builds the getAccessToken request. The URL is apiHost plus a fixed path, and the form carries
 * the user id set beforehand and the current language.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks the server for the wallet user that belongs to the CP's user id.
 */
public class AccessTokenRequest extends BaseApi {
	private String cpUserId;

	@Override
	public String getBaseUrl() {
		return apiHost + "/api/account/getAccessToken.htm";
	}

	public void setCpUserId(String cpUserId) {
		this.cpUserId = cpUserId;
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Sent as set, so the value is null if setCpUserId was never called.
		params.add(new BasicNameValuePair("cpUserId", cpUserId));
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}

/*
 * Builds the parameters for the account balance endpoint under apiHost. The caller sets the user
 * id and an optional currency, and BaseApi turns getBaseUrl and getHttpParams into the call.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BalanceRequest extends BaseApi {
	/**
	 * Defaults to the empty string, so the cyUserId parameter is sent even when the setter was
	 * never called.
	 */
	private String cyUserId = "";
	private String currency = "";
	@Override
	public String getBaseUrl() {
		return apiHost + "/api/account/getBalance.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cyUserId", cyUserId));
		// Currency is optional: when it is null or empty the parameter is left out rather than
		// sent blank.
		if (!TextUtils.isEmpty(currency)) {
			params.add(new BasicNameValuePair("currency",currency) );
		}
		params.add(new BasicNameValuePair("language",Utils.getLanguage()));
		
		return params;
	}
	
	public void setCyUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
}

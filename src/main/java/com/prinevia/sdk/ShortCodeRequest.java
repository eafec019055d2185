/*
 * Holds the query for a short-code lookup. The caller sets the base URL and five values, and
 * getHttpParams adds the current language after them in a fixed order.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ShortCodeRequest extends BaseApi {

	private String baseUrl;

	private String channelId;

	private String amount;

	private String countryCode;

	/**
	 * Starts empty rather than null, so the parameter has a value when setImsi is never called;
	 * the other fields stay null until they are set.
	 */
	private String imsi = "";
	
	private String serialId;
	
	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public void setSerialId(String serialId) {
		this.serialId = serialId;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	@Override
	public String getBaseUrl() {
		// The whole base URL is whatever the caller set rather than apiHost plus a path;
		// PaymentStatusDialog passes the channel's validate URL.
		return baseUrl;
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("channelId", channelId));
		params.add(new BasicNameValuePair("countryCode", countryCode));
		params.add(new BasicNameValuePair("amount", amount));
		params.add(new BasicNameValuePair("imsi", imsi));
		params.add(new BasicNameValuePair("serialId", serialId));
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}

/*
 * Request for the getTopupChannels endpoint. The setters store the query values, and getHttpParams
 * turns them into form pairs on each call.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks for the channels and token packs of the top-up screen. The language is the one the caller
 * sets, and the phone number is sent only when known.
 */
public class ChannelListRequest extends BaseApi {
	private String country;
	private String currency;
	private String type;
	private String mccMnc;
	private String phoneNumber;
	private String language;
	/**
	 * Stays 0 when setLogoSize is never called. It is sent as decimal text, so setLogoSize(96)
	 * gives logoSize=96.
	 */
	private int logoSize;

	@Override
	public String getBaseUrl() {
		return apiHost + "/api/order/getTopupChannels.htm";
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setMccMnc(String mccMnc) {
		this.mccMnc = mccMnc;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setLogoSize(int logoSize) {
		this.logoSize = logoSize;
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Unset string fields are still added with null values, so these keys are always in the
		// list.
		params.add(new BasicNameValuePair("country", country));
		params.add(new BasicNameValuePair("currency", currency));
		params.add(new BasicNameValuePair("type", type));
		params.add(new BasicNameValuePair("mccMnc", mccMnc));
		// TextUtils.isEmpty treats null and "" alike, so either one leaves the phoneNumber pair
		// out of the list entirely.
		if (!TextUtils.isEmpty(phoneNumber)) {
			params.add(new BasicNameValuePair("phoneNumber", phoneNumber));
		}
		params.add(new BasicNameValuePair("logoSize", String.valueOf(logoSize)));
		params.add(new BasicNameValuePair("language", language));
		return params;
	}
}

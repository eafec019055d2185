/*
 * Collects the order and device details for the channels endpoint and signs them with an MD5
 * digest. The caller sets the fields, calls signRequest with the key, then lets BaseApi send
 * getHttpParams. The sign holds the field values as they were when signRequest ran, so any setter
 * called after it leaves a stale signature.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ChannelsRequest extends BaseApi {

	private String cyUserId;
	private String appId;
	/**
	 * Default logo size and device type used when the caller does not set them.
	 */
	private int logoSize = 128;
	private int deviceType = 1;
	private String countryCode;
	private double receivableAmount;
	private String currency;
	private String to;
	private String sign;
	private String version;
	private String oid;
	private String sdkVersion;
	
	private String phoneNum;
	
	@Override
	public String getBaseUrl() {
		return apiHost + "/api/order/getChannels.htm";
	}
	
	public void setLogoSize(int logoSize) {
		this.logoSize = logoSize;
	}
	
	public void setCyUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}
	
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}
	
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	
	public void setReceivableAmount(double amount) {
		this.receivableAmount = amount;
	}
	
	public void setOid(String oid) {
		this.oid = oid;
	}
	
	public void setTo(String to) {
		this.to = to;
	}
	
	public void signRequest(String oKey) {
		// Concatenates appId, cyUserId, amount, currency, countryCode, oid and the key in that
		// order, with no separators. Java string conversion writes the double 10 as "10.0" and a
		// null field as "null", so for appId "a" and cyUserId "u" with amount 10 the text starts
		// "au10.0". to, version, sdkVersion and phoneNum are sent but not signed.
		String plainText = appId + cyUserId + receivableAmount + currency + countryCode + oid + oKey;
		sign = Utils.md5(plainText);
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}
	
	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("cyUserId", cyUserId));
		nameValuePairs.add(new BasicNameValuePair("appId", appId));
		nameValuePairs.add(new BasicNameValuePair("countryCode", countryCode));
		// String.valueOf gives the same text for the amount that signRequest hashed, for example
		// "10.0".
		nameValuePairs.add(new BasicNameValuePair("receivableAmount", String.valueOf(receivableAmount)));
		nameValuePairs.add(new BasicNameValuePair("to", to));
		
		// The phone number is optional and is sent only when it is non-empty.
		if (!TextUtils.isEmpty(phoneNum)) {
			nameValuePairs.add(new BasicNameValuePair("phoneNum", phoneNum));
		}
		
		nameValuePairs.add(new BasicNameValuePair("currency", currency));
		nameValuePairs.add(new BasicNameValuePair("sign", sign));
		nameValuePairs.add(new BasicNameValuePair("version", version));
		nameValuePairs.add(new BasicNameValuePair("sdkVersion", sdkVersion));
		nameValuePairs.add(new BasicNameValuePair("oid", oid));
		nameValuePairs.add(new BasicNameValuePair("deviceType", String.valueOf(deviceType)));
		nameValuePairs.add(new BasicNameValuePair("logoSize", String.valueOf(logoSize)));
		// Language is read from the device at the moment the parameters are built, not stored on
		// the request.
		nameValuePairs.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return nameValuePairs;
	}
}

/*
 * Builds the order query call. computeSign makes an MD5 signature over orderId and oid, and
 * getHttpParams adds the optional serialId and the device language.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OrderQueryRequest extends BaseApi{
	
	private String oid;
	private String sign;
	private String appId;
	private String orderId;
	private String serialId;
	
	
	public void setOid(String oid) {
		this.oid = oid;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public void setSerialId(String serialId) {
		this.serialId = serialId;
	}
	
	/**
	 * Returns the signature without storing it, so the caller must pass it to setSign. With
	 * orderId "A1" and oid "B" the hashed text is "orderId=A1&oid=B" followed by the key; appId
	 * and serialId are not part of it.
	 */
	public String computeSign( String oKey ){
		StringBuilder signSource = new StringBuilder();
		signSource.append("orderId=").append(orderId);
		signSource.append("&oid=").append(oid);
		signSource.append(oKey);
		return Utils.md5(signSource.toString());
	}
	@Override
	public String getBaseUrl() {
		return apiHost + "/api/order/query.htm";
	}
	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("orderId", orderId));
		nameValuePairs.add(new BasicNameValuePair("appId", appId));
		nameValuePairs.add(new BasicNameValuePair("oid", oid));
		nameValuePairs.add(new BasicNameValuePair("sign", sign));
		
		// serialId is optional and is sent only when it is non-empty.
		if (!TextUtils.isEmpty(serialId)) {
			nameValuePairs.add(
					new BasicNameValuePair("serialId", serialId));
		}
		
		nameValuePairs.add(new BasicNameValuePair("language", Utils.getLanguage()));		
		
		return nameValuePairs;
	}

	@Override
	public String toUrl() {
		return super.toUrl();
	}
}

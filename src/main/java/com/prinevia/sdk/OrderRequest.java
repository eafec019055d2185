/*
 * Order request whose parameters include an MD5 sign over a subset of them. The sign is sent as
 * stored, so setSign must be called before the parameter list is built.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class OrderRequest extends BaseApi implements Serializable {
	private String channelId;
	private String countryCode;
	private String currency;
	private String cyUserId;
	private String appId;
	private String sign;
	private String productName;
	private String cyOrderId;
	private double receivableAmount;
	private String channelUseType;
	private int isCombination = 0;

	/**
	 * Taken from EventTracker when the object is created; later changes to the tracker's operateId
	 * don't reach this request.
	 */
	private String operateId = EventTracker.getInstance().operateId;

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setCyUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}

	public void setReceivableAmount(double receivableAmount) {
		this.receivableAmount = receivableAmount;
	}

	public void setCyOrderId(String cyOrderid) {
		this.cyOrderId = cyOrderid;
	}

	public void setChannelUseType(String channelType) {
		this.channelUseType = channelType;
	}

	public int getIsCombination() {
		return isCombination;
	}

	public void setIsCombination(int isCombination) {
		this.isCombination = isCombination;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	/**
	 * Joins appId, cyOrderId, receivableAmount, currency, countryCode, channelId and oid as
	 * key=value pairs in that fixed order, appends appSecret with no separator, and hashes the
	 * text. For example, appId A, order C, amount 10, USD, US, channel 7, oid O and secret S give
	 * "appId=A&cyOrderId=C&receivableAmount=10.0&currency=USD&countryCode=US&channelId=7&oid=OS".
	 * Null fields appear as "null", and productName, cyUserId, channelUseType and isCombination
	 * are not covered.
	 */
	public String buildSign(String appSecret) {
		StringBuilder signBuilder = new StringBuilder();
		signBuilder.append("appId=").append(appId);
		signBuilder.append("&cyOrderId=").append(cyOrderId);
		signBuilder.append("&receivableAmount=").append(receivableAmount);
		signBuilder.append("&currency=").append(currency);
		signBuilder.append("&countryCode=").append(countryCode);
		signBuilder.append("&channelId=").append(channelId);
		signBuilder.append("&oid=").append(operateId);
		String signArgs = signBuilder.append(appSecret).toString();
		return Utils.md5(signArgs);
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("channelId", channelId));
		list.add(new BasicNameValuePair("countryCode", countryCode));
		list.add(new BasicNameValuePair("currency", currency));
		list.add(new BasicNameValuePair("appId", appId));
		list.add(new BasicNameValuePair("cyUserId", cyUserId));
		// The double prints with Java's default formatting, so 10 is sent as "10.0", the same text
		// used in the sign.
		list.add(new BasicNameValuePair("receivableAmount", receivableAmount
				+ ""));
		list.add(new BasicNameValuePair("cyOrderId", cyOrderId));
		list.add(new BasicNameValuePair("productName", productName));
		list.add(new BasicNameValuePair("oid", operateId));
		list.add(new BasicNameValuePair("sign", sign));
		list.add(new BasicNameValuePair("channelUseType", channelUseType));
		list.add(new BasicNameValuePair("isCombination", String
				.valueOf(isCombination)));
		list.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return list;
	}

	@Override
	public String getBaseUrl() {
		return null;
	}
}

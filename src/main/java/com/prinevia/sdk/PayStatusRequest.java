/*
 * Sends a payment serial id, cash and status to a URL the caller chooses, as five form pairs; two
 * of those pairs are read from shared state at the moment getHttpParams runs.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 获取支付状态
 */
public class PayStatusRequest extends BaseApi {
	private String serialId;
	private String cash;
	private String status;
	private String baseUrl;

	public void setBaseUrl(String baseUrl){
		this.baseUrl = baseUrl;
	}
	public void setSerialId(String serialId) {
		this.serialId = serialId;
	}

	public void setCash(String cash) {
		this.cash = cash;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String getBaseUrl() {
		// Null until setBaseUrl is called; there is no default endpoint here.
		return baseUrl;
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("serialId", this.serialId));
		data.add(new BasicNameValuePair("cash", this.cash));
		data.add(new BasicNameValuePair("status", this.status));
		// oid comes from the EventTracker singleton, so it is whatever operation id is current
		// when the parameters are built.
		data.add(new BasicNameValuePair("oid", EventTracker.getInstance().operateId));
		data.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return data;
	}

}

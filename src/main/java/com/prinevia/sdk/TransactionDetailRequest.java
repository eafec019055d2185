package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TransactionDetailRequest extends BaseApi {
	private String orderId;

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	@Override
	public String getBaseUrl() {
		return apiHost + "/api/account/transactionDetail.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("orderId", orderId));
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}

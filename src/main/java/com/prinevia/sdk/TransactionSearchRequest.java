package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TransactionSearchRequest extends BaseApi {
	private boolean isCharge;
	private String startDate;
	private String endDate;
	private String cyUserId;

	public void setIsCharge(boolean isCharge) {
		this.isCharge = isCharge;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setCyUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}

	@Override
	public String getBaseUrl() {
		return apiHost + "/api/account/searchTransactions.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("isCharge", String.valueOf(isCharge)));
		params.add(new BasicNameValuePair("startDate", startDate));
		params.add(new BasicNameValuePair("endDate", endDate));
		params.add(new BasicNameValuePair("cyUserId", cyUserId));
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}

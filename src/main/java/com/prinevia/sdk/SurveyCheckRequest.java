package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Asks whether a questionnaire should be shown for an order that was not paid.
 */
public class SurveyCheckRequest extends BaseApi {
	private String cyUserId;
	private String cyOrderId;

	@Override
	public String getBaseUrl() {
		return apiHost + "/api/survey/check.htm";
	}

	public void setCyUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}

	public void setCyOrderId(String cyOrderId) {
		this.cyOrderId = cyOrderId;
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cyUserId", cyUserId));
		params.add(new BasicNameValuePair("cyOrderId", cyOrderId));
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}

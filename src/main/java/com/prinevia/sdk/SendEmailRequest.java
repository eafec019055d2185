package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SendEmailRequest extends BaseApi {
	private String userId;
	private String email;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public String getBaseUrl() {
		return apiHost + "/api/virtualcoin/sendEmail.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", userId));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}

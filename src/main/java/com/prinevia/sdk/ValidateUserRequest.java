package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ValidateUserRequest extends BaseApi {
	private String cyUserId;

	public void setCyUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}

	@Override
	public String getBaseUrl() {
		return apiHost + "/api/virtualcoin/validateUser.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cyUserId", cyUserId));
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}

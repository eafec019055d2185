/*
 * Gathers a user name, password and temporary user id for the regbind endpoint under apiHost,
 * adding the current language as a fourth parameter.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegBindRequest extends BaseApi {

	public void setTempUserId(String tempUserId) {
		this.tempUserId = tempUserId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * All three fields stay null until their setters run; RegBindTask sends them in a POST body
	 * rather than in the URL.
	 */
	private String tempUserId;
	private String userName;
	private String password;
	@Override
	public String getBaseUrl() {
		return apiHost + "/api/virtualcoin/regbind.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userName",  userName));
		params.add(new BasicNameValuePair("password",  password));
		params.add(new BasicNameValuePair("tempUserId",  tempUserId));
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
    	return params;
	}

}

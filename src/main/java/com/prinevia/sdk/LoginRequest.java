/*
 * Log-in request against apiHost that sends user name, password, cyUserId and the device language
 * as query parameters, which BaseApi.toUrl turns into a URL.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginRequest extends BaseApi {
	private String userName;
	private String password;
	private String cyUserId;

	public void setCyUserId(String cyUserId) {
		this.cyUserId = cyUserId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getBaseUrl() {
		// apiHost is read on each call, so the sandbox host applies once applySandboxHosts has
		// run.
		return apiHost + "/api/virtualcoin/login.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("userName", userName));
		list.add(new BasicNameValuePair("password", password));
		list.add(new BasicNameValuePair("cyUserId", cyUserId));
		list.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return list;
	}
}

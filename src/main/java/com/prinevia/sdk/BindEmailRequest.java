/*
 * Request for the bindEmail endpoint. Three setters fill the user name, password and email, and
 * getHttpParams sends them in that order, with the current language as a fourth field.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BindEmailRequest extends BaseApi {
	private String userName;
	private String password;
	private String email;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public String getBaseUrl() {
		return apiHost + "/api/virtualcoin/bindEmail.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		// A new list is built on every call, so values set later appear in the next request.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userName", userName));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("language", Utils.getLanguage()));
		return params;
	}
}

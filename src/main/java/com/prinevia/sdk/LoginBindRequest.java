/*
 * Carries the values needed to bind a temporary user to an account login. The temporary id, user
 * name and password set through the setters go with the current language to the loginBind endpoint
 * under the inherited apiHost.
 */
package com.prinevia.sdk;

import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginBindRequest extends BaseApi {

	private String tempUserId;
	private String userName;
	private String password;
	
	/**
	 * LoginFragment passes the device id here as the temporary user id.
	 */
	public void setTempUserId(String imei) {
		tempUserId = imei;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * Expects the already encrypted password; LoginFragment encrypts it through RsaUtils before
	 * calling this.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	
	@Override
	public String getBaseUrl() {
		return apiHost + "/api/virtualcoin/loginBind.htm";
	}
	
	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// All values, including the password, go into the body of the task's POST request.
		list.add(new BasicNameValuePair("tempUserId", tempUserId));
		list.add(new BasicNameValuePair("userName",userName));
		list.add(new BasicNameValuePair("password",password));
		list.add(new BasicNameValuePair("language",Utils.getLanguage()));
		return list;
	}
}

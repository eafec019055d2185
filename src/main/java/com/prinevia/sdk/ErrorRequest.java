/*
 * Sends an error code and message to the monitor address instead of an apiHost path. The
 * constructor takes the code, and setErrorMsg fills in the message before the request is sent.
 */
package com.prinevia.sdk;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ErrorRequest extends BaseApi {
	
	private String errorCode;
	private String errorMsg;
	
	
	public ErrorRequest( String errorCode ) {
		this.setErrorCode(errorCode);
	}
	
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}


	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	
	@Override
	public String getBaseUrl() {
		// Returns monitorUrl unchanged, so no path is appended, unlike the other requests.
		return monitorUrl;
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("errorCode", errorCode));
		// errorMsg is null when setErrorMsg was never called.
		nameValuePairs.add(new BasicNameValuePair("errorMsg", errorMsg));
		return nameValuePairs;
	}

}

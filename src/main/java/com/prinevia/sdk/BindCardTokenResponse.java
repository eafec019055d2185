/*
 * Reads the JSON reply to a card binding token request into a result code and a token. Success
 * means code 0. A body that does not parse leaves the code at -1 and the token empty, so it counts
 * as failure.
 */
package com.prinevia.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class BindCardTokenResponse {
	
	private int code = -1;
	private String token = "";
	
	public BindCardTokenResponse(String response) {
		 parse(response);
	}
	
	public String getToken(){
		return token;
	}
	
	public boolean isSuccess(){
		return code==0;
	}
	
	private void parse(String responseString){
		try {
			JSONObject json = new JSONObject(responseString);
			// A response with no code field keeps -1 and therefore counts as failure.
			code = json.optInt("code", -1);
			token = json.optString("token");
		} catch (JSONException e) {
			// Parse errors are only printed, so callers get the defaults instead of an exception.
			e.printStackTrace();
		}
	}

}

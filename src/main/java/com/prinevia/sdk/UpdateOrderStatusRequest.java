/*
 * Builds the request that reports an SDK-side order status change. computeSign must run after
 * orderId and status are set, since it RSA-encrypts their concatenation with the given key into
 * the sign parameter.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateOrderStatusRequest extends BaseApi {
	
	private String  orderId;
	private int status;
	private String reason;
	private String sign;
	
	
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}


	public void setStatus(int status) {
		this.status = status;
	}


	@Override
	public String getBaseUrl() {
		return apiHost + "/api/order/updateOrderSdkStatus.htm";
	}

	public void computeSign( String oKey ){
		StringBuilder sb = new StringBuilder();
		// Concatenates with no separator: orderId "A1" and status 3 give "A13".
		sb.append(orderId).append(status);
		
		try {
			sign = RsaUtils.rsaEncrypt(sb.toString(), oKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("orderId", orderId));
		nameValuePairs.add(new BasicNameValuePair("status", String.valueOf(status)));
		// A reason is sent only when it is non-empty.
		if (!TextUtils.isEmpty(reason)) {
			nameValuePairs.add(new BasicNameValuePair("reason", reason));
		}
		
		nameValuePairs.add(new BasicNameValuePair("sign", sign));
		return nameValuePairs;
	}
	

}

/*
 * Sends OrderRequest's parameters unchanged to the payment path on apiHost, which is read at each
 * call.
 */
package com.prinevia.sdk;

import java.io.Serializable;
import java.util.List;

import org.apache.http.NameValuePair;

public class PaymentOrderRequest extends OrderRequest implements Serializable {

	@Override
	public String getBaseUrl() {
		return apiHost + "/api/order/payment.htm";
	}

	@Override
	public List<NameValuePair> getHttpParams() {
		return super.getHttpParams();
	}

}

/*
 * Parses an order's JSON reply and answers whether it is paid or consumed. The constructor reads
 * "code", then the "data" object. getPaymentState maps the numeric status through
 * PaymentStates.stateMap, and isPaid builds on that mapped state.
 */
package com.prinevia.sdk;

import android.text.TextUtils;

import com.prinevia.paysdk.PaymentState;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo {
	
	private String orderId;
	private String cpOrderId;
	private String merchantId;
	private String appId;
	private String productName;
	
	public boolean isConsumed() {
		// Consumed means consumeStatus is exactly 2; an order whose data was never parsed has 0
		// and so reads as not consumed.
		return this.consumeStatus == 2;
	}
	private double receivedAmount;
	private String receivedCurrency;
	private String productDetail;
	private String deviceDetail;
	private String cpNotifyUrl;
	private String cpReturnUrl;
	private String cpOrderTime;
	private int status; // order
	private int consumeStatus;
	private int code;
	private double rate;
	
	public double getRate() {
		return rate;
	}

	public int getCode() {
		return code;
	}



	private int partPay;

	private String msg;
	public OrderInfo( String content) throws JSONException{
		
		JSONObject json = new JSONObject(content);
		 this.code = json.optInt("code");
		 // A code of -1 logs event 104 and returns before msg and data are read, so every other
		 // field keeps its default.
		 if(code ==-1){
			 EventLog event = new EventLog(104);
	    	 event.putParam(EventKey.ExceptionMsg, "(code:"+"-1)");
	    	 EventTracker.getInstance().track(event);
	    	 return ;
		 }
		 this.msg = json.optString("msg");
		 JSONObject data = json.optJSONObject("data");
		 // A reply without a data object keeps code and msg but leaves the order fields at their
		 // defaults.
		 if (data == null) {
			 return;
		 }
		 orderId = data.optString("orderId");
		 cpOrderId = data.optString("cpOrderId");
		 merchantId = data.optString("merchantId");
		 appId = data.optString("appId");
		 receivedAmount = data.optDouble("receivedAmount");
		 receivedCurrency = data.optString("receivedCurrency");
		 // Falls back to "currency" when "receivedCurrency" is missing or empty.
		 if( TextUtils.isEmpty(receivedCurrency) ){
			 receivedCurrency = data.optString("currency");
		 }
		 
		 partPay = data.optInt("partPay");
		 productName = data.optString("productName");
		 productDetail = data.optString("productDetail");
		 deviceDetail = data.optString("deviceDetail");
		 cpOrderTime = data.optString("cpOrderTime");
		 status = data.optInt("status");
		 consumeStatus = data.optInt("consumeStatus");
		 cpNotifyUrl = data.optString("cpNotifyUrl");
		 cpReturnUrl = data.optString("cpReturnUrl");
		 // optDouble gives NaN, not 0, for a missing rate or receivedAmount.
		 rate = data.optDouble("rate");
		 		
	}
	
	public double getReceivedAmount() {
		return receivedAmount;
	}

	public String getReceivedCurrency() {
		return receivedCurrency;
	}

	
	
	public PaymentState getPaymentState() {
		// The stored status is looked up in PaymentStates.stateMap each time; nothing is cached.
		return PaymentStates.stateMap.get(status);
	}
	
	public boolean isPaid() {
		PaymentState state = getPaymentState();
		// Only the excess, full and part states count as paid; every other mapped state returns
		// false.
		return state == PaymentState.STATUS_EXCESS
				|| state == PaymentState.STATUS_FULL 
						|| state == PaymentState.STATUS_PART;
	}
}

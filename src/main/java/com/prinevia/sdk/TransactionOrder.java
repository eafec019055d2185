package com.prinevia.sdk;

import android.text.TextUtils;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One purchase or top-up, as the search list and the detail reply give it. Serializable so it
 * travels in the detail fragment's arguments under "searchresult".
 */
public class TransactionOrder implements Serializable {
	private String orderId;
	private String amount;
	private String currency;
	private String state;
	private String paymentTime;
	private String goodsName;
	private String appName;
	private String needToken;
	private String returnToken;

	/**
	 * The two token counts read "0" when absent, because the detail view parses them as ints.
	 */
	public TransactionOrder(JSONObject json) {
		orderId = json.optString("orderId");
		amount = json.optString("amount");
		currency = json.optString("currency");
		state = json.optString("state");
		paymentTime = json.optString("paymentTime");
		goodsName = json.optString("goodsName");
		appName = json.optString("appName");
		needToken = json.optString("needToken", "0");
		returnToken = json.optString("returnToken", "0");
	}

	/**
	 * Takes every value the detail carries; a value it lacks keeps the list's.
	 */
	public void setDetail(TransactionOrder detail) {
		orderId = pick(orderId, detail.orderId);
		amount = pick(amount, detail.amount);
		currency = pick(currency, detail.currency);
		state = pick(state, detail.state);
		paymentTime = pick(paymentTime, detail.paymentTime);
		goodsName = pick(goodsName, detail.goodsName);
		appName = pick(appName, detail.appName);
		needToken = pick(needToken, detail.needToken);
		returnToken = pick(returnToken, detail.returnToken);
	}

	private static String pick(String current, String detail) {
		return TextUtils.isEmpty(detail) ? current : detail;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getAmount() {
		return amount;
	}

	public String getCurrency() {
		return currency;
	}

	public String getState() {
		return state;
	}

	public String getPaymentTime() {
		return paymentTime;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public String getAppName() {
		return appName;
	}

	public String getNeedToken() {
		return needToken;
	}

	public String getReturnToken() {
		return returnToken;
	}
}

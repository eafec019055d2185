package com.android.easy2pay;

/** Stand-in for the Easy2Pay SDK's listener: how a purchase ends. */
public interface Easy2PayListener {

	void onError(String ptxId, String userId, String trackingId, int code, String msg);

	void onEvent(String ptxId, String userId, String trackingId, int code, String msg);

	void onPurchaseResult(String ptxId, String userId, String trackingId, String token, int code,
			String msg);
}

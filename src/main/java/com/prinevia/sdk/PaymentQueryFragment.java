package com.prinevia.sdk;

import android.os.Bundle;

import com.prinevia.paysdk.PaymentResult;

/**
 * Verifies an earlier payment: polls the order of the "result" argument like the channel pages do
 * and ends the host activity with what the server reports. The result carries everything the
 * query needs, so the order id and the default poll settings stand in for the pre-order data.
 */
public class PaymentQueryFragment extends PaymentFragment {

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		PaymentResult result = (PaymentResult) getArguments().getSerializable("result");
		order = result.getOrder();
		channel = result.getChannel();
		preorderData = new PaymentConfig();
		preorderData.setChannelName(result.getCyOrderId());
		startQuery(false);
	}

	/**
	 * There is no channel list to go back to, so errors end the host activity.
	 */
	@Override
	public boolean isPaymentDone() {
		return true;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}

/*
 * Abstract payment screen that adds nothing to PaymentFragment's behaviour except a callback
 * interface through which hosts receive payment errors.
 */
package com.prinevia.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.prinevia.errorcode.PaymentErrorCode;

public abstract class CashierFragment extends PaymentFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public interface PaymentListener {
		public void onPaymentError(Fragment f, PaymentErrorCode errorCode);
	}
}

package com.prinevia.sdk;

import android.os.Bundle;

/**
 * Wallet payment (channel -1): the server takes the price from the wallet when the trace is made,
 * so this screen only polls the order, behind the loading dialog, until the result.
 */
public class WalletPaymentFragment extends PaymentFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState == null) {
			startQuery(false);
		}
	}

	/**
	 * Back is ignored while the wallet payment is being confirmed.
	 */
	@Override
	public boolean onBackPressed() {
		return true;
	}
}

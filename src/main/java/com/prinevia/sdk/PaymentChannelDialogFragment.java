/*
 * Dialog base that keeps its host, which must be a FragmentActivity, and applies a style looked up
 * by resource name when it attaches.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class PaymentChannelDialogFragment extends DialogFragment {
	protected FragmentActivity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (FragmentActivity) activity;
		setStyle(STYLE_NORMAL, ResourceIds.getStyleId(activity, "com_mobogenie_paysdk_dialog_payment_channels"));
	}
}

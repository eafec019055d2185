package com.android.easy2pay;

import android.app.Activity;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for the Easy2Pay carrier-billing SDK. There is no SIM and no SMS consent here, so a
 * purchase ends in onError. Only a test may set {@link #nextPaid}; it makes the next purchase
 * end in onPurchaseResult (code 200) and then resets. Each purchase gets its own tracking id;
 * its outcome is handed to the listener while the activity is resumed.
 */
public class Easy2Pay {

	public enum Language {
		EN, TH
	}

	public static boolean nextPaid = false;

	private Easy2PayListener listener;
	private Runnable outcome;
	private boolean resumed;

	public Easy2Pay(Activity activity, String appId, String key, int maxWaitSeconds,
			boolean flag, Language language) {
		Log.d("Easy2Pay", "appId=" + appId + " maxWait=" + maxWaitSeconds + " language=" + language);
	}

	public void setEasy2PayListener(Easy2PayListener listener) {
		this.listener = listener;
	}

	public void purchase(String ptxId, String userId, String price) {
		boolean paid = nextPaid;
		nextPaid = false;
		String trackingId = UUID.randomUUID().toString();
		Log.d("Easy2Pay", "purchase " + ptxId + " user " + userId + " price " + price + " paid " + paid);
		outcome = paid
				? () -> listener.onPurchaseResult(ptxId, userId, trackingId,
						UUID.randomUUID().toString(), 200, "charged " + price)
				: () -> listener.onError(ptxId, userId, trackingId, -1, "not charged");
		deliver();
	}

	public void onActivityPause() {
		resumed = false;
	}

	public void onActivityResume() {
		resumed = true;
		deliver();
	}

	private void deliver() {
		if (resumed && outcome != null && listener != null) {
			Runnable r = outcome;
			outcome = null;
			r.run();
		}
	}
}

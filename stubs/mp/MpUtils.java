package mp;

import android.content.Context;

/**
 * Stand-in for the Fortumo billing utilities: the billing statuses (the numbers MainActivity
 * compares), the intent extras the stand-in billing uses, and enablePaymentBroadcast.
 */
public final class MpUtils {

	public static final int STATUS_PENDING = 1;
	public static final int STATUS_BILLED = 2;
	public static final int STATUS_FAILED = 3;

	/** The result extra FortumoActivity reads the billing status from. */
	public static final String EXTRA_BILLING_STATUS = "com.fortumo.android.result.BILLINGSTATUS";
	static final String EXTRA_SERVICE_ID = "mp.SERVICE_ID";
	static final String EXTRA_APP_SECRET = "mp.APP_SECRET";
	static final String EXTRA_DISPLAY_STRING = "mp.DISPLAY_STRING";
	static final String EXTRA_PRODUCT_NAME = "mp.PRODUCT_NAME";
	static final String EXTRA_CONSUMABLE = "mp.CONSUMABLE";
	static final String ACTION_PAYMENT_STATUS = "mp.PAYMENT_STATUS";

	static String broadcastPermission;

	/** After this, each billing result is also broadcast to receivers holding the permission. */
	public static void enablePaymentBroadcast(Context context, String permission) {
		broadcastPermission = permission;
	}
}

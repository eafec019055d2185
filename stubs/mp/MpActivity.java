package mp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

/**
 * Stand-in for the Fortumo billing screen. There is no SIM and no user consent here, so a
 * request is answered FAILED, and always so without a service id. Only a test may set
 * {@link #nextStatus} (e.g. to MpUtils.STATUS_BILLED); it applies to the next billing only.
 * Finishes at once with RESULT_OK and the status and product name in the result intent.
 */
public class MpActivity extends Activity {

	public static int nextStatus = MpUtils.STATUS_FAILED;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent request = getIntent();
		int status = TextUtils.isEmpty(request.getStringExtra(MpUtils.EXTRA_SERVICE_ID))
				? MpUtils.STATUS_FAILED : nextStatus;
		nextStatus = MpUtils.STATUS_FAILED;
		Log.d("MpActivity", "billing " + request.getStringExtra(MpUtils.EXTRA_PRODUCT_NAME)
				+ " (" + request.getStringExtra(MpUtils.EXTRA_DISPLAY_STRING) + "): status " + status);
		Intent result = new Intent()
				.putExtra(MpUtils.EXTRA_BILLING_STATUS, status)
				.putExtra(MpUtils.EXTRA_PRODUCT_NAME, request.getStringExtra(MpUtils.EXTRA_PRODUCT_NAME));
		if (MpUtils.broadcastPermission != null) {
			sendBroadcast(new Intent(MpUtils.ACTION_PAYMENT_STATUS).putExtras(result),
					MpUtils.broadcastPermission);
		}
		setResult(RESULT_OK, result);
		finish();
	}
}

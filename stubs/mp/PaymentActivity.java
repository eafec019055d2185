package mp;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the Fortumo payment activity base: makePayment opens the stand-in billing
 * (MpActivity) and its result is handed to the onPayment* callbacks. A result other than
 * RESULT_OK is a cancel; a status without a callback is left to the subclass.
 */
public class PaymentActivity extends Activity {

	private static final int REQUEST_PAYMENT = 0x6d70;

	protected final void makePayment(PaymentRequest request) {
		startActivityForResult(request.toIntent(this), REQUEST_PAYMENT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PAYMENT) {
			return;
		}
		PaymentResponse response = new PaymentResponse(data == null ? new Intent() : data);
		if (resultCode != RESULT_OK) {
			onPaymentCanceled(response);
			return;
		}
		switch (response.getBillingStatus()) {
		case MpUtils.STATUS_BILLED:
			onPaymentSuccess(response);
			break;
		case MpUtils.STATUS_PENDING:
			onPaymentPending(response);
			break;
		case MpUtils.STATUS_FAILED:
			onPaymentFailed(response);
			break;
		default:
			break;
		}
	}

	protected void onPaymentSuccess(PaymentResponse response) {
	}

	protected void onPaymentPending(PaymentResponse response) {
	}

	protected void onPaymentFailed(PaymentResponse response) {
	}

	protected void onPaymentCanceled(PaymentResponse response) {
	}
}

package mp;

import android.content.Context;
import android.content.Intent;

/** Stand-in for a Fortumo payment request; toIntent opens the stand-in billing (MpActivity). */
public class PaymentRequest {

	private String serviceId;
	private String appSecret;
	private String displayString;
	private String productName;
	private boolean consumable;

	public Intent toIntent(Context context) {
		return new Intent(context, MpActivity.class)
				.putExtra(MpUtils.EXTRA_SERVICE_ID, serviceId)
				.putExtra(MpUtils.EXTRA_APP_SECRET, appSecret)
				.putExtra(MpUtils.EXTRA_DISPLAY_STRING, displayString)
				.putExtra(MpUtils.EXTRA_PRODUCT_NAME, productName)
				.putExtra(MpUtils.EXTRA_CONSUMABLE, consumable);
	}

	public static class PaymentRequestBuilder {

		private final PaymentRequest request = new PaymentRequest();

		public void setService(String serviceId, String appSecret) {
			request.serviceId = serviceId;
			request.appSecret = appSecret;
		}

		public void setDisplayString(String displayString) {
			request.displayString = displayString;
		}

		public void setProductName(String productName) {
			request.productName = productName;
		}

		public void setConsumable(boolean consumable) {
			request.consumable = consumable;
		}

		public PaymentRequest build() {
			return request;
		}
	}
}

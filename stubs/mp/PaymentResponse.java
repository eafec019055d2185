package mp;

import android.content.Intent;

/**
 * Stand-in for a Fortumo payment response: reads the result intent of the billing. The stand-in
 * billing knows no price list, so it reports no price (null).
 */
public class PaymentResponse {

	private final Intent data;

	public PaymentResponse(Intent data) {
		this.data = data;
	}

	public int getBillingStatus() {
		return data.getIntExtra(MpUtils.EXTRA_BILLING_STATUS, 0);
	}

	public String getProductName() {
		return data.getStringExtra(MpUtils.EXTRA_PRODUCT_NAME);
	}

	public String getPriceCurrency() {
		return null;
	}

	public String getPriceAmount() {
		return null;
	}
}

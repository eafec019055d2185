/*
 * Robolectric tests for TopUpFragmentActivity against a local PayServer started fresh for each
 * test. open builds a signed order with action code 3 and starts the screen, which loads channel
 * logos and packs from the server. One test follows a pack into the PrineViaMainActivity it starts
 * for a result, settles it on the server, and feeds the payment result back to the top-up screen.
 * Others cover a failing channel list, a failed payment followed by back, and a zero-amount order
 * that shows the stored wallet balance. Waiting goes through await, which pumps the main looper
 * and sleeps between checks.
 */
package com.prinevia.paysdk.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.sdk.ResourceIds;
import com.prinevia.sdk.SdkPreferences;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class TopUpTest {
	/**
	 * One string both starts the server and signs the order, so the server accepts its signature.
	 */
	private static final String SECRET = "topup-secret";
	private PayServer server;
	private TopUpFragmentActivity topUp;

	@Before
	public void setUp() throws Exception {
		server = PayServer.start(SECRET);
		server.pointSdkHere();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the top-up screen for the order the channel list was paying, as openTopUp does. */
	private void open(double amount) {
		Order order = new Order();
		order.setOrderID("cp-order-1");
		order.setProductName("Gems");
		// An amount of 0 makes the screen fetch the wallet user and balance instead of a purchase;
		// see the zero-amount test.
		order.setAmount(amount);
		order.setCurrency("USD");
		order.setCountry("US");
		order.setCpUserId("cp-user-1");
		order.setCpOrderTime("2024-01-01 10:00:00");
		order.setAppSecret(SECRET);
		Intent intent = new Intent().putExtra("action_code", 3).putExtra("orientation", 1).putExtra("order", order);
		topUp = Robolectric.buildActivity(TopUpFragmentActivity.class, intent).setup().get();
	}

	private View view(String name) {
		return topUp.findViewById(ResourceIds.getViewId(topUp, name));
	}

	private String string(String name) {
		return topUp.getString(ResourceIds.getStringId(topUp, name));
	}

	private ListView packs() {
		return (ListView) view("com_prinevia_paysdk_topup_product_list");
	}

	private LinearLayout logos() {
		return (LinearLayout) view("com_prinevia_paysdk_channels_1");
	}

	private String toast() {
		Toast toast = ShadowToast.getLatestToast();
		// Text from the custom layout's content view is preferred, and the shadow's plain text is
		// the fallback when there is no such view.
		View content = toast == null || toast.getView() == null ? null
				: toast.getView().findViewById(ResourceIds.getViewId(topUp, "com_prinevia_paysdk_toast_content"));
		return content != null ? ((TextView) content).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** Runs the main looper (its clock included) and the background tasks until done holds, 10 s at most. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds of 200 ms of looper time (40 s simulated) with 50 ms real sleeps (about
		// 10 s real), so background replies can land between rounds.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	private void awaitLogos() throws InterruptedException {
		// The logo layout may not exist yet, so null is checked before counting its children.
		await(() -> logos() != null && logos().getChildCount() > 0);
	}

	@Test
	public void packPaidThroughActionFourFillsTheWallet() throws Exception {
		open(1.5);
		awaitLogos();
		// Each of these logo views sets its own pack list, going from 2 to 3 entries.
		topUp.findViewById(42).performClick();
		assertEquals(2, packs().getAdapter().getCount());
		topUp.findViewById(50).performClick();
		assertEquals(3, packs().getAdapter().getCount());
		packs().performItemClick(null, 0, 0);

		// Picking a pack starts the payment for a result with request code 1000 and action code 4,
		// which the test then runs itself.
		ShadowActivity.IntentForResult started = shadowOf(topUp).getNextStartedActivityForResult();
		assertEquals(1000, started.requestCode);
		assertEquals(4, started.intent.getIntExtra("action_code", -1));
		PrineViaMainActivity payment = Robolectric.buildActivity(PrineViaMainActivity.class, started.intent).setup().get();
		await(() -> payment.findViewById(ResourceIds.getViewId(payment, "webpage")) != null);
		String orderId = server.lastOrderId();
		// The order is marked paid before the Done call, so the check it triggers finds it paid.
		server.markPaid(orderId);
		// The hosted page's "Done" button calls Android.showToast().
		Object page = shadowOf((WebView) payment.findViewById(ResourceIds.getViewId(payment, "webpage")))
				.getJavascriptInterface("Android");
		page.getClass().getMethod("showToast").invoke(page);
		await(payment::isFinishing);
		assertEquals(200, shadowOf(payment).getResultCode());
		Intent data = shadowOf(payment).getResultIntent();
		assertEquals(PaymentState.STATUS_FULL, ((PaymentResult) data.getSerializableExtra("result")).getPaymentState());
		// Paying the pack credits the wallet user stored in SdkPreferences with 100.
		assertEquals(100, server.balance(SdkPreferences.getInstance(topUp).getUserId()));

		// Feeding the payment's 200 result back makes the top-up screen finish with 200 and the
		// same server order id.
		shadowOf(topUp).receiveResult(started.intent, 200, data);
		assertTrue(topUp.isFinishing());
		assertEquals(200, shadowOf(topUp).getResultCode());
		assertEquals(orderId, ((PaymentResult) shadowOf(topUp).getResultIntent().getSerializableExtra("result"))
				.getCyOrderId());
	}

	@Test
	public void channelListErrorEndsWithConnectionError() throws Exception {
		// With the server stopped before open, the channel list request fails, and the screen
		// shows the no-connection toast and ends with CONNECTION_ERROR.
		server.stop();
		open(1.5);
		await(topUp::isFinishing);
		assertEquals(string("com_mobogenie_paysdk_no_connection"), toast());
		assertEquals(201, shadowOf(topUp).getResultCode());
		assertEquals(PaymentErrorCode.CONNECTION_ERROR, shadowOf(topUp).getResultIntent().getSerializableExtra("ec"));
	}

	@Test
	public void failedTopUpStaysAndBackCancels() throws Exception {
		open(1.5);
		awaitLogos();
		packs().performItemClick(null, 0, 0);
		// A failed payment result leaves the top-up screen open with the unsuccessful toast, so
		// the user can pick again.
		shadowOf(topUp).receiveResult(shadowOf(topUp).getNextStartedActivityForResult().intent, 201,
				new Intent().putExtra("ec", PaymentErrorCode.PAYMENT_FAILED));
		assertEquals(string("com_prinevia_paysdk_recharge_unsuccessful"), toast());
		assertFalse(topUp.isFinishing());

		// Back then ends the screen with 201 and USER_CANCELED rather than the earlier
		// PAYMENT_FAILED.
		topUp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(topUp.isFinishing());
		assertEquals(201, shadowOf(topUp).getResultCode());
		assertEquals(PaymentErrorCode.USER_CANCELED, shadowOf(topUp).getResultIntent().getSerializableExtra("ec"));
	}

	@Test
	public void zeroAmountOrderFetchesTheWalletUserThenItsBalance() throws Exception {
		// The server user is created for the order's cp user id with a balance of 250, which the
		// zero-amount screen must show as its text. The lookup also stores that user's id and name
		// in SdkPreferences.
		String userId = server.createUser("cp-user-1", "neo", "secret1");
		server.setBalance(userId, 250);
		open(0);
		TextView amount = (TextView) view("com_prinevia_paysdk_amount");
		await(() -> "250".equals(amount.getText().toString()));
		assertEquals(userId, SdkPreferences.getInstance(topUp).getUserId());
		assertEquals("neo", SdkPreferences.getInstance(topUp).getUserName());
	}
}

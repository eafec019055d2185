/*
 * Drives the payment activity through each channel screen under Robolectric, against a local
 * PayServer that every test starts with its own secret and points the SDK at. A test calls open()
 * to launch PrineViaMainActivity with a fixed order and wait for the channel list in the fragment
 * tagged "payment". pick() then taps a channel by its title code, and the test plays that
 * channel's child activity, SMS send or in-list card page. Robolectric only records the activities
 * the code starts, so back() and receiveResult hand their results back by hand. server.markPaid
 * runs before the step that makes the SDK query the order, so assertPaid sees a paid order; every
 * wait goes through waitFor, which advances the main looper's clock.
 */
package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.easy2pay.Easy2Pay;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.channel.easy2pay.Easy2PayActivity;
import com.prinevia.paysdk.channel.fortumo.FortumoActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import mp.MpActivity;
import mp.MpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

/** The channel screens opened after the channel list, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
	/**
	 * Used both as the server's key and as the order's app secret, so the signatures the SDK
	 * computes match what the server checks.
	 */
	private static final String SECRET = "channels-test-secret";

	private PayServer server;
	private Application app;
	/**
	 * Set by open() or by the quick-pay test; the helpers all read it, so open() has to run before
	 * any of them.
	 */
	private PrineViaMainActivity main;

	@Before
	public void setUp() throws Exception {
		// The server is started and the SDK pointed at it before any activity is built, so the
		// first request the SDK makes reaches this server.
		server = PayServer.start(SECRET);
		server.pointSdkHere();
		app = RuntimeEnvironment.getApplication();
		// Granted so that the SIM state set below can be read.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// a SIM of the order's country, so the operator-billed channels are listed
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimCountryIso("th");
		shadowOf(tm).setSimOperator("52001");
		// no channel remembered from an earlier payment (the preferences object outlives a test)
		SdkPreferences.getInstance(app).setChannelId("");
		SdkPreferences.getInstance(app).setChannelType("");
		// Cleared so that waitForSms only returns a message sent during this test.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void fortumo() {
		// In the first round the billing result leads to PAYMENT_FAILED and the list opens again;
		// the second round sets the billed status, marks the order paid and expects main to finish
		// paid with channel 17.
		open();
		Activity fortumo = payFortumo();
		assertError(fortumo, PaymentErrorCode.PAYMENT_FAILED);
		back(fortumo);
		waitFor(() -> channelList() != null);

		// MpActivity reads this static when payFortumo builds it, so it has to be set before that
		// call.
		MpActivity.nextStatus = MpUtils.STATUS_BILLED;
		fortumo = payFortumo();
		// The order is marked paid after billing and before the result reaches main, so the order
		// query main makes finds it paid.
		server.markPaid(server.lastOrderId());
		back(fortumo);
		assertPaid(main, "17");
	}

	@Test
	public void fortumoWithoutRemarkOrCancelled() {
		open();
		pick("17");
		waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		// The child is built from the intent main recorded, not through payFortumo, so the test
		// can hand FortumoActivity a billing result of its own.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity fortumo = Robolectric.buildActivity(FortumoActivity.class, intent).setup().get();
		IntentForResult billing = shadowOf(fortumo).getNextStartedActivityForResult();
		// A cancelled billing result with no data intent must make the screen finish with
		// USER_CANCELED.
		shadowOf(fortumo).receiveResult(billing.intent, Activity.RESULT_CANCELED, null);
		assertError(fortumo, PaymentErrorCode.USER_CANCELED);

		((ChannelInfo) intent.getSerializableExtra("channel")).setRemark("");
		fortumo = Robolectric.buildActivity(FortumoActivity.class, intent).setup().get();
		assertError(fortumo, PaymentErrorCode.PAYMENT_FAILED);
		assertNull(shadowOf(fortumo).getNextStartedActivityForResult());
	}

	@Test
	public void easy2pay() {
		// Same two rounds as the fortumo test: the first fails and returns to the list, the second
		// sets Easy2Pay.nextPaid before the activity is built.
		open();
		pick("66");
		Activity easy2pay = start(Easy2PayActivity.class);
		assertError(easy2pay, PaymentErrorCode.PAYMENT_FAILED);
		back(easy2pay);
		waitFor(() -> channelList() != null);

		Easy2Pay.nextPaid = true;
		pick("66");
		easy2pay = start(Easy2PayActivity.class);
		server.markPaid(server.lastOrderId());
		back(easy2pay);
		// A null code skips the channel title check in assertPaid.
		assertPaid(main, null);
	}

	@Test
	public void easy2payRecreatedDuringThePurchaseAsksTheServer() {
		open();
		pick("66");
		waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		Easy2Pay.nextPaid = true;
		// The controller is kept so the activity can be recreated after the order is marked paid;
		// the recreated instance must still finish with a paid result.
		org.robolectric.android.controller.ActivityController<Easy2PayActivity> easy2pay = Robolectric
				.buildActivity(Easy2PayActivity.class, intent).setup();
		server.markPaid(server.lastOrderId());
		assertPaid(easy2pay.recreate().get(), null);
	}

	@Test
	public void smsShortCode() {
		open();
		// Channel 71 sends its SMS without a confirm dialog, so the test waits for the message
		// straight away.
		pick("71");
		TextSmsParams sms = waitForSms();
		assertEquals("4021", sms.getDestinationAddress());
		// The expected text is PAY followed by the serial id in the trace held by the dialog
		// tagged bluePayAPI.
		assertEquals("PAY" + serial("bluePayAPI"), sms.getText());
		server.markPaid(server.lastOrderId());
		// Firing the sent intent stands for the radio's report, after which main queries the order
		// that was already marked paid.
		sent(sms);
		assertPaid(main, "71");
	}

	@Test
	public void operatorSms() {
		open();
		pick("79");
		// Channel 79 shows a confirm dialog first, and nothing may be sent before confirm is
		// tapped.
		waitFor(() -> shown("fortumoAPI", "btn_linear"));
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		dialogView("fortumoAPI", "confirm").performClick();
		TextSmsParams sms = waitForSms();
		assertEquals("4079", sms.getDestinationAddress());
		assertEquals("BUY " + serial("fortumoAPI"), sms.getText());
		server.markPaid(server.lastOrderId());
		sent(sms);
		assertPaid(main, "79");
	}

	@Test
	public void operatorSmsCancelled() {
		open();
		pick("79");
		waitFor(() -> shown("fortumoAPI", "cancel"));
		dialogView("fortumoAPI", "cancel").performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("fortumoAPI") == null);
		// the error goes back to the channel list, which opens again
		waitFor(() -> channelList() != null);
		assertFalse(main.isFinishing());
		// The error shows up as the pay-error string in ToastUtil's own layout.
		assertEquals(string("com_mobogenie_paysdk_pay_error"), toast());
	}

	@Test
	public void mopay() {
		open();
		pick("80");
		waitFor(() -> shown("mopayAPI", "btn_linear"));
		dialogView("mopayAPI", "confirm").performClick();
		TextSmsParams sms = waitForSms();
		server.markPaid(server.lastOrderId());
		sent(sms);
		assertPaid(main, "80");
	}

	@Test
	public void scratchCard() {
		open();
		pick("10");
		// The page adds a child with this fixed numeric id, which is not looked up by resource
		// name; it has to be tapped before the pay button.
		waitFor(() -> page("container").findViewById(4658) != null);
		page("container").findViewById(4658).performClick();
		// With the serial empty, the pay button shows a toast and starts an animation on the
		// serial field; after the serial is typed, the same happens for the password field.
		page("com_prinevia_paysdk_pay_btn").performClick();
		assertEquals("Please enter right serial of card", toast());
		assertNotNull(page("com_prinevia_paysdk_edit").getAnimation());
		type("com_prinevia_paysdk_edit", "SER123");
		page("com_prinevia_paysdk_pay_btn").performClick();
		assertEquals("Please enter right password", toast());
		assertNotNull(page("com_prinevia_paysdk_edit_with_paybtn").getAnimation());

		type("com_prinevia_paysdk_edit_with_paybtn", "PIN456");
		// Marked paid before the click with both fields valid, so the query after the voucher
		// request finds the order paid.
		server.markPaid(server.lastOrderId());
		page("com_prinevia_paysdk_pay_btn").performClick();
		assertPaid(main, "10");
		// The card flow must have made both the voucher request and the notify request.
		assertTrue(server.paths().contains("/channel/voucher.htm"));
		assertTrue(server.paths().contains("/channel/notify.htm"));
	}

	@Test
	public void molCard() {
		open();
		pick("42");
		waitFor(() -> page("com_prinevia_paysdk_embedui").isShown());
		// Here the field beside the pay button is checked before the other field, the reverse of
		// the scratch card order, and while a field is invalid no molcard request goes out.
		page("com_prinevia_paysdk_pay_btn").performClick();
		assertNotNull(page("com_prinevia_paysdk_edit_with_paybtn").getAnimation());
		type("com_prinevia_paysdk_edit_with_paybtn", "PIN456");
		page("com_prinevia_paysdk_pay_btn").performClick();
		assertNotNull(page("com_prinevia_paysdk_edit").getAnimation());
		assertFalse(server.paths().contains("/channel/molcard.htm"));

		type("com_prinevia_paysdk_edit", "SER123");
		server.markPaid(server.lastOrderId());
		page("com_prinevia_paysdk_pay_btn").performClick();
		assertPaid(main, "42");
	}

	@Test
	public void aCardPaymentTracksNeitherSerialNorPin() {
		open();
		pick("42");
		waitFor(() -> page("com_prinevia_paysdk_embedui").isShown());
		type("com_prinevia_paysdk_edit", "SER789");
		type("com_prinevia_paysdk_edit_with_paybtn", "PIN789");
		page("com_prinevia_paysdk_pay_btn").performClick();
		// The order query comes after the card payment reply, so once it is seen the reply's event
		// has been tracked.
		waitFor(() -> server.paths().contains("/api/order/query.htm"));
		// takeEvents returns the tracked events, and both checks print them when they fail.
		String events = EventTracker.getInstance().takeEvents();
		assertTrue(events, events.contains("molpoint,resp:0"));
		assertFalse(events, events.contains("SER789") || events.contains("PIN789"));
	}

	@Test
	public void aQuickPayWhoseProductDetailIsNotJsonFails() {
		Order order = order();
		order.setProductDetail("channel 42");
		// This action code, with a product detail that is not JSON, must make the activity finish
		// with PAYMENT_FAILED.
		main = Robolectric.buildActivity(PrineViaMainActivity.class, new Intent(app, PrineViaMainActivity.class)
				.putExtra("action_code", 4).putExtra("order", order)).setup().get();
		assertError(main, PaymentErrorCode.PAYMENT_FAILED);
	}

	@Test
	public void card() {
		open();
		pick("46");
		waitFor(() -> page("com_prinevia_paysdk_embedui").isShown());
		// Channel 46 shows only the field beside the pay button, so one typed value is enough.
		assertFalse(page("com_prinevia_paysdk_edit").isShown());
		type("com_prinevia_paysdk_edit_with_paybtn", "PIN456");
		server.markPaid(server.lastOrderId());
		page("com_prinevia_paysdk_pay_btn").performClick();
		assertPaid(main, "46");
	}

	@Test
	public void mimopay() throws Exception {
		open();
		pick("12");
		waitFor(() -> page("com_prinevia_paysdk_embedui").isShown());
		// The private channelHandler of the fragment tagged payment is read by reflection to check
		// that channel 12 is run by a WalletChannelHandler.
		java.lang.reflect.Field handler = ChannelDialogFragment.class.getDeclaredField("channelHandler");
		handler.setAccessible(true);
		assertTrue(handler.get(main.getSupportFragmentManager().findFragmentByTag("payment")) instanceof WalletChannelHandler);
		type("com_prinevia_paysdk_edit_with_paybtn", "MIMO-CODE");
		server.markPaid(server.lastOrderId());
		page("com_prinevia_paysdk_pay_btn").performClick();
		assertPaid(main, "12");
	}

	// --- helpers --------------------------------------------------------------------------------

	/** Starts the payment as PrineVia.pay does and waits for the channel list. */
	private void open() {
		Intent intent = new Intent(app, PrineViaMainActivity.class).putExtra("action_code", 0)
				.putExtra("order", order());
		main = Robolectric.buildActivity(PrineViaMainActivity.class, intent).setup().get();
		waitFor(() -> channelList() != null);
	}

	/** The game's order: 9.99 THB of gems for a Thai player. */
	private static Order order() {
		Order order = new Order();
		order.setAppSecret(SECRET);
		order.setOrderID("cp-order-1");
		order.setCpOrderTime("2024-01-01 10:00:00");
		order.setCpUserId("player-1");
		order.setProductName("Gems");
		order.setAmount(9.99);
		order.setCurrency("THB");
		order.setCountry("TH");
		return order;
	}

	private ViewGroup channelList() {
		Fragment list = main.getSupportFragmentManager().findFragmentByTag("payment");
		// Returns null until the fragment is visible and has a view, so waiting for a non-null
		// result also catches the list opening again after a channel screen closes.
		if (list == null || !list.isVisible() || list.getView() == null) {
			return null;
		}
		return (ViewGroup) list.getView().findViewById(id("com_prinevia_paysdk_channels_1"));
	}

	/** Taps the logo of the channel with this code. */
	private void pick(String code) {
		ViewGroup list = channelList();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each logo view carries its ChannelInfo as its tag, and the channel code is held in
			// its title.
			ChannelInfo channel = (ChannelInfo) list.getChildAt(i).getTag();
			if (code.equals(channel.getTitle())) {
				list.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("channel " + code + " is not listed");
	}

	/** Picks Fortumo, opens the activity the channel list starts and the billing it starts. */
	private Activity payFortumo() {
		pick("17");
		Activity fortumo = start(FortumoActivity.class);
		IntentForResult billing = shadowOf(fortumo).getNextStartedActivityForResult();
		// The billing activity's result, read right after setup, is passed back to the Fortumo
		// screen as if that activity had returned.
		Activity mp = Robolectric.buildActivity(MpActivity.class, billing.intent).setup().get();
		shadowOf(fortumo).receiveResult(billing.intent, shadowOf(mp).getResultCode(), shadowOf(mp).getResultIntent());
		return fortumo;
	}

	/** Runs the activity the payment activity started for its result. */
	private <T extends Activity> T start(Class<T> type) {
		waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		// get rather than peek takes the intent off the shadow's queue, so the next call to start
		// waits for a newly started activity.
		IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(type.getName(), next.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, next.intent).setup().get();
	}

	/** Hands the finished channel activity's result back to the payment activity. */
	private void back(Activity child) {
		// The child must be finishing first, so the result code and intent passed to main are
		// final.
		waitFor(child::isFinishing);
		shadowOf(main).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	private TextSmsParams waitForSms() {
		waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** The radio reports the SMS sent. */
	private void sent(TextSmsParams sms) {
		try {
			// PendingIntent.send can throw a checked exception, which is rethrown as an
			// AssertionError so the test fails at this point.
			sms.getSentIntent().send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The serial id of the payment the dialog with this tag runs. */
	private String serial(String tag) {
		Fragment dialog = main.getSupportFragmentManager().findFragmentByTag(tag);
		// The dialog's trace argument is the OrderResponse whose serial id the SMS text has to
		// contain.
		return ((OrderResponse) dialog.getArguments().getSerializable("trace")).getSerialId();
	}

	private void assertError(Activity activity, PaymentErrorCode ec) {
		waitFor(activity::isFinishing);
		// An error result uses code 201 and carries the error code in the "ec" extra.
		assertEquals(201, shadowOf(activity).getResultCode());
		assertEquals(ec, shadowOf(activity).getResultIntent().getSerializableExtra("ec"));
	}

	private void assertPaid(Activity activity, String code) {
		waitFor(activity::isFinishing);
		// A paid result uses code 200 and carries a PaymentResult whose order id must match the
		// last order the server created.
		assertEquals(200, shadowOf(activity).getResultCode());
		PaymentResult result = (PaymentResult) shadowOf(activity).getResultIntent().getSerializableExtra("result");
		assertEquals(PaymentState.STATUS_FULL, result.getPaymentState());
		assertEquals(server.lastOrderId(), result.getCyOrderId());
		// With code null both sides are null, so the channel is not compared; otherwise the title
		// must equal the code, for example 17.
		assertEquals(code, code == null ? null : result.getChannel().getTitle());
	}

	private View dialogView(String tag, String name) {
		return main.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(id(name));
	}

	private boolean shown(String tag, String name) {
		Fragment dialog = main.getSupportFragmentManager().findFragmentByTag(tag);
		// Returns false until the dialog exists and its view is inflated, so it can be polled
		// before the dialog appears.
		return dialog != null && dialog.getView() != null && dialog.getView().findViewById(id(name)).isShown();
	}

	/** A view of the in-list channel page. */
	private View page(String name) {
		// Card and wallet channels open their page inside the same fragment as the channel list.
		return main.getSupportFragmentManager().findFragmentByTag("payment").getView().findViewById(id(name));
	}

	private void type(String name, String text) {
		((EditText) page(name)).setText(text);
	}

	private int id(String name) {
		// getIdentifier gives 0 when there is no id resource with this name.
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	private String string(String name) {
		return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
	}

	/** The latest toast's text, from ToastUtil's own layout. */
	private String toast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null
				: ((TextView) toast.getView().findViewById(id("com_prinevia_paysdk_toast_content"))).getText().toString();
	}

	/** Runs the main looper, with its clock, until the condition holds (at most ~30 s). */
	private static void waitFor(BooleanSupplier condition) {
		// Each round advances the paused main looper's clock by 100 ms, running any messages due
		// by then, and sleeps 20 ms of real time so background requests to the server can
		// progress; 1500 rounds come to about 30 s of sleep and 150 s of looper time.
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Fails the test when the condition still does not hold after the last round.
		assertTrue(condition.getAsBoolean());
	}
}

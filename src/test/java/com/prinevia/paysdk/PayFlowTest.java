/*
 * Runs the PrineVia payment flow end to end under Robolectric against PayServer on loopback. A
 * bare host activity calls PrineVia.pay or payWithMobile, the PrineViaMainActivity it started is
 * built from that very intent, and the tests click through its channel list, wallet prompts, web
 * page and SMS dialogs, then read the result code and intent it finishes with. Server state
 * (wallet balances, paid or failed orders, polling settings) is set directly, and the server's
 * record of request paths, status reports and error reports is asserted. HTTP calls run on
 * background threads while UI work waits on Robolectric's paused main looper, so helpers alternate
 * idling the looper and sleeping until a condition holds. The fields main and controller hold the
 * payment activity the helpers act on; start sets both, and some tests reassign main.
 */
package com.prinevia.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.galterio.mgplugin.MainActivity;
import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;
import com.prinevia.paysdk.topup.TopUpFragmentActivity;
import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.ChannelDialogFragment;
import com.prinevia.sdk.ChannelInfo;
import com.prinevia.sdk.ResourceIds;
import com.prinevia.sdk.SdkPreferences;
import com.prinevia.ui.WebPagePaymentUI;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

/** Paying for an order through PrineViaMainActivity against the replacement server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PayFlowTest {
	/**
	 * Secret the server is started with: an order signed with a different secret is refused at
	 * preorder, while an empty secret fails the order check before any preorder.
	 */
	private static final String SECRET = "YOUR_APP_SECRET";
	private PayServer server;
	private Application app;
	private PrineViaMainActivity main;
	private ActivityController<PrineViaMainActivity> controller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The preferences wrapper is a process-wide singleton; bind it to this test's fresh application.
		java.lang.reflect.Field prefs = SdkPreferences.class.getDeclaredField("instance");
		prefs.setAccessible(true);
		// Nulling the static field makes the next getInstance build a new wrapper; without it, a
		// channel saved by an earlier test could make pay skip the list and open that channel at
		// once.
		prefs.set(null, null);
		// Fixes the secure ANDROID_ID setting so it is the same in every test.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		server = PayServer.start(SECRET);
		server.pointSdkHere();
		server.setPolling(3, 2, 100);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds a COINS_10K order with two prices, DEFAULT 0.99 USD and TH 52.43 THB; the nanoTime
	 * suffix gives orders started one after another in a test different ids.
	 */
	private static Order order(String secret) {
		Order order = new Order();
		String[][] rows = { { "DEFAULT", "USD", "0.99" }, { "TH", "THB", "52.43" } };
		for (String[] row : rows) {
			Price price = new Price();
			price.setProductName("COINS_10K");
			price.setCountry(row[0]);
			price.setCurrency(row[1]);
			price.setAmount(Double.parseDouble(row[2]));
			order.addPrice(price);
		}
		order.setOrderID("cp-" + System.nanoTime());
		order.setCpUserId("");
		order.setAppSecret(secret);
		order.setCpOrderTime("2024-01-01 10:00:00");
		return order;
	}

	/** Runs the main looper (its clock included) and the background tasks until done holds. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds of 100 ms looper time plus 20 ms real sleep: about 20 seconds of
		// simulated time and four seconds of wall time, so background HTTP replies can arrive and
		// the callbacks they post get run.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		// Checked again after the loop, so a timeout fails here instead of at some later, less
		// telling assertion.
		assertTrue(done.getAsBoolean());
	}

	/** Starts the payment the way a caller does and returns the started PrineViaMainActivity. */
	private PrineViaMainActivity start(boolean mobile, Order order) {
		// A plain Activity acts as the caller; PrineVia only needs an activity to start the
		// payment screen from.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		if (mobile)
			PrineVia.payWithMobile(host, order);
		else
			PrineVia.pay(host, order);
		ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		// The payment screen must be started for a result with PrineVia.REQUEST_PAY_CODE; building
		// it from that same intent keeps the order extras the caller put there.
		assertEquals(PrineVia.REQUEST_PAY_CODE, started.requestCode);
		// controller is kept so tests can later pause, resume, recreate or destroy this exact
		// activity.
		controller = Robolectric.buildActivity(PrineViaMainActivity.class, started.intent).setup();
		main = controller.get();
		return main;
	}

	private ChannelDialogFragment list() {
		// The channel list is the ChannelDialogFragment tagged payment, and this returns null
		// until it has been added.
		return (ChannelDialogFragment) main.getSupportFragmentManager().findFragmentByTag("payment");
	}

	private void awaitList() throws InterruptedException {
		// Ready only when the view exists, is VISIBLE and the fragment reports itself visible;
		// clicking earlier could hit a view that is still hidden or not yet shown.
		await(() -> list() != null && list().getView() != null && list().getView().getVisibility() == View.VISIBLE
				&& list().isVisible());
	}

	private View find(View root, String name) {
		// Resolves the id from its resource name through ResourceIds, then searches only under
		// root.
		return root.findViewById(ResourceIds.getViewId(app, name));
	}

	private void click(View root, String name) {
		// performClick returns false when the view has no click listener, so this catches a
		// control that does nothing; idling then runs whatever the click posted.
		assertTrue(find(root, name).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void clickChannel(String title) {
		// Every icon in com_prinevia_paysdk_channels_1 has its ChannelInfo as view tag, so
		// channels are picked by the tag's title rather than by position, which the server's
		// channel order could change.
		ViewGroup icons = (ViewGroup) find(list().getView(), "com_prinevia_paysdk_channels_1");
		for (int i = 0; i < icons.getChildCount(); i++) {
			View icon = icons.getChildAt(i);
			if (((ChannelInfo) icon.getTag()).getTitle().equals(title)) {
				icon.performClick();
				return;
			}
		}
		throw new AssertionError("no channel " + title);
	}

	private View dialogView(String tag) {
		// A dialog fragment draws in its own window, so its buttons are found under that window's
		// decor view and not under the activity's.
		return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow()
				.getDecorView();
	}

	/** The operator SMS dialog has its order's answer: its buttons show. */
	private boolean smsOrderAnswered() {
		Fragment sms = main.getSupportFragmentManager().findFragmentByTag("fortumoAPI");
		// isShown is false while the view or any ancestor is hidden, so this stays false until the
		// whole row is really on screen.
		return sms != null && sms.getView() != null && find(sms.getView(), "btn_linear").isShown();
	}

	private void awaitResult(int code) throws InterruptedException {
		// The activity finishing is the sign that it has set its result, which the shadow then
		// reports.
		await(() -> main.isFinishing());
		assertEquals(code, shadowOf(main).getResultCode());
	}

	private ShadowActivity.IntentForResult awaitStarted() throws InterruptedException {
		ShadowActivity.IntentForResult started = null;
		// Same 200-round budget as await, but collects the next activity started for a result,
		// which background replies may trigger only after several looper passes.
		for (int i = 0; i < 200 && started == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			started = shadowOf(main).getNextStartedActivityForResult();
		}
		assertNotNull(started);
		return started;
	}

	private PaymentErrorCode errorCode() {
		// A failed payment carries its PaymentErrorCode in the ec extra of the result intent.
		return (PaymentErrorCode) shadowOf(main).getResultIntent().getSerializableExtra("ec");
	}

	private static String toastText() {
		// SDK toasts can use a custom view holding com_prinevia_paysdk_toast_content; a plain
		// toast has no view, so its text comes from the shadow instead.
		Toast toast = ShadowToast.getLatestToast();
		View view = toast.getView();
		return view == null ? ShadowToast.getTextOfLatestToast()
				: ((TextView) view.findViewById(ResourceIds.getViewId(view.getContext(), "com_prinevia_paysdk_toast_content")))
						.getText().toString();
	}

	private String walletUser() {
		// Creates a server account tied to Utils.getDeviceId, with name player and password pw,
		// and returns the user id that setBalance and balance take.
		return server.createUser(Utils.getDeviceId(app), "player", "pw");
	}

	@Test
	public void payChoosesTheSimCountryPriceAndAPickedChannelIsTracedAndOpened() throws Exception {
		// A th SIM makes the list show the TH row, 52.43 THB, rather than the DEFAULT 0.99 USD.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("th");
		start(false, order(SECRET));
		awaitList();
		String amount = ((TextView) find(list().getView(), "com_prinevia_paysdk_amount")).getText().toString();
		assertTrue(amount, amount.startsWith("52.43  THB"));

		// Picking channel 65 reports the choice through /api/order/payment.htm and opens
		// CreditCardFragmentActivity carrying the THB price, order and channel.
		clickChannel("65");
		ShadowActivity.IntentForResult card = awaitStarted();
		assertEquals(CreditCardFragmentActivity.class.getName(), card.intent.getComponent().getClassName());
		assertTrue(server.paths().contains("/api/order/payment.htm"));
		assertEquals(52.43, ((Price) card.intent.getSerializableExtra("price")).getAmount(), 0.001);

		// The card screen pays; its result goes up as 200 with status 5 and the channel is remembered.
		server.markPaid(server.lastOrderId());
		PaymentResult paid = new PaymentResult();
		paid.setPaymentState(PaymentState.STATUS_FULL);
		paid.setOrder((Order) card.intent.getSerializableExtra("order"));
		paid.setCyOrderId(server.lastOrderId());
		paid.setChannel((ChannelInfo) card.intent.getSerializableExtra("channel"));
		shadowOf(main).receiveResult(card.intent, 200, new Intent().putExtra("result", paid));
		awaitResult(200);
		PaymentResult result = (PaymentResult) shadowOf(main).getResultIntent().getSerializableExtra("result");
		assertEquals("THB", result.getOrder().getCurrency());
		// The order gets status report 5 and channel id 1065 is saved, the value
		// autoPayUsesTheSavedChannelOrTheFirstOne seeds to skip the list.
		assertTrue(server.statusReports().contains(server.lastOrderId() + ":5"));
		assertEquals("1065", SdkPreferences.getInstance(app).getChannelId());
	}

	@Test
	public void badOrderNoNetworkAndRefusedPreorderEndWithTheirErrors() throws Exception {
		// An empty secret fails the order check with CHECK_ORDER_FAILED; the error report reaches
		// the server asynchronously, hence the wait before reading it.
		Order noSecret = order("");
		start(false, noSecret);
		awaitResult(201);
		assertEquals(PaymentErrorCode.CHECK_ORDER_FAILED, errorCode());
		await(() -> !server.errorReports().isEmpty());
		assertEquals("CYPAYSDK_CHECK_ORDER_FAILED", server.errorReports().get(0).get("errorCode"));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the activity shows the CheckConnection dialog instead of
		// preordering, and OK sends the user to system settings.
		shadowOf(cm).setActiveNetworkInfo(null);
		start(false, order(SECRET));
		shadowOf(Looper.getMainLooper()).idle();
		click(dialogView("CheckConnection"), "com_mobogenie_mimo_btn_ok");
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		assertFalse(server.paths().contains("/api/order/preorder.htm"));
		shadowOf(cm).setActiveNetworkInfo(network);
		// With the network restored, pause and resume retry the flow and the list appears.
		controller.pause().resume();
		awaitList();

		shadowOf(cm).setActiveNetworkInfo(null);
		start(false, order(SECRET));
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel on the same dialog ends the payment with CONNECTION_ERROR.
		click(dialogView("CheckConnection"), "com_mobogenie_mimo_btn_cancel");
		awaitResult(201);
		assertEquals(PaymentErrorCode.CONNECTION_ERROR, errorCode());
		shadowOf(cm).setActiveNetworkInfo(network);

		// A secret the server was not started with makes the preorder fail with
		// PRE_PLACE_ORDER_FAILED and toasts the server's message.
		start(false, order("another secret"));
		awaitResult(201);
		assertEquals(PaymentErrorCode.PRE_PLACE_ORDER_FAILED, errorCode());
		assertEquals("Invalid sign", toastText());
	}

	@Test
	public void autoPayUsesTheSavedChannelOrTheFirstOne() throws Exception {
		// A saved channel id and type make pay open that channel's card screen with no list and no
		// tap.
		SdkPreferences.getInstance(app).setChannelId("1065");
		SdkPreferences.getInstance(app).setChannelType("65");
		start(false, order(SECRET));
		ShadowActivity.IntentForResult card = awaitStarted();
		assertEquals(CreditCardFragmentActivity.class.getName(), card.intent.getComponent().getClassName());

		// payWithMobile with a SIM of the order's country: the first channel, the operator SMS, starts with no tap.
		start(true, order(SECRET));
		await(() -> smsOrderAnswered() && server.paths().contains("/channel/sms.htm"));

		// With a SIM of another country the list is shown instead.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("th");
		Order us = order(SECRET);
		// The order's country US differs from the th SIM, so nothing starts by itself and no
		// fortumoAPI fragment is added.
		us.setCountry("US");
		start(true, us);
		awaitList();
		assertNull(main.getSupportFragmentManager().findFragmentByTag("fortumoAPI"));
	}

	@Test
	public void upaybyCYPaysFromTheWalletAndTellsUnityAndADeclinedPromptKeepsTheBalance() throws Exception {
		String user = walletUser();
		// 198 covers the price of 99, so the payment first asks through the MakeSureWalletPayment
		// prompt.
		server.setBalance(user, 198);
		UnityPlayer.messages.clear();
		// The game activity builds the payment intent itself here, so this checks upaybyCY's own
		// order rather than one made by PrineVia.pay.
		MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
		game.initMGPlugin("CY");
		game.upaybyCY("COINS_10K", "Shop", "OnBought", "1");
		ShadowActivity.IntentForResult pay = shadowOf(game).getNextStartedActivityForResult();
		main = Robolectric.buildActivity(PrineViaMainActivity.class, pay.intent).setup().get();
		await(() -> main.getSupportFragmentManager().findFragmentByTag("MakeSureWalletPayment") != null);
		click(dialogView("MakeSureWalletPayment"), "com_mobogenie_mimo_btn_ok");
		awaitResult(200);
		assertTrue(server.statusReports().contains(server.lastOrderId() + ":5"));
		// The payment screen's result is handed back to the game activity by hand, which then
		// sends the item to UnityPlayer.
		shadowOf(game).receiveResult(pay.intent, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
		assertEquals("Shop,OnBought,COINS_10K", String.join(",", UnityPlayer.messages.get(0)));
		// 198 less the 99 price leaves 99.
		assertEquals(99, server.balance(user));

		// Declined, the prompt gives way to the operator SMS order and the wallet is not charged.
		game.upaybyCY("COINS_10K", "Shop", "OnBought", "1");
		pay = shadowOf(game).getNextStartedActivityForResult();
		main = Robolectric.buildActivity(PrineViaMainActivity.class, pay.intent).setup().get();
		await(() -> main.getSupportFragmentManager().findFragmentByTag("MakeSureWalletPayment") != null);
		click(dialogView("MakeSureWalletPayment"), "com_mobogenie_mimo_btn_cancel");
		await(this::smsOrderAnswered);
		// The activity stays open on the SMS order, so the wallet keeps its 99.
		assertFalse(main.isFinishing());
		assertEquals(99, server.balance(user));
	}

	@Test
	public void theBalanceRowPaysFromTheWalletAfterConfirmation() throws Exception {
		String user = walletUser();
		// 150 covers 99: declining the automatic prompt leads to the list, the balance row asks
		// again in a plain dialog, and its OK pays 150 − 99 = 51.
		server.setBalance(user, 150);
		start(false, order(SECRET));
		await(() -> main.getSupportFragmentManager().findFragmentByTag("MakeSureWalletPayment") != null);
		click(dialogView("MakeSureWalletPayment"), "com_mobogenie_mimo_btn_cancel");
		awaitList();
		click(list().getView(), "com_prinevia_paysdk_banlance_root");
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "com_mobogenie_mimo_btn_ok");
		awaitResult(200);
		PaymentResult result = (PaymentResult) shadowOf(main).getResultIntent().getSerializableExtra("result");
		assertEquals(PaymentState.STATUS_FULL, result.getPaymentState());
		assertEquals(51, server.balance(user));
	}

	@Test
	public void aShortBalanceCombinesWithAChannel() throws Exception {
		// 50 is short of 99, so the balance row shows a checkbox; tapping the row takes the
		// balance off and the test waits for getChannels and the amount 0.49 USD, that is 99 − 50
		// = 49.
		server.setBalance(walletUser(), 50);
		start(false, order(SECRET));
		awaitList();
		View checkBox = find(list().getView(), "com_prinevia_paysdk_checkbox");
		assertEquals(View.VISIBLE, checkBox.getVisibility());
		click(list().getView(), "com_prinevia_paysdk_banlance_root");
		await(() -> server.paths().contains("/api/order/getChannels.htm") && ((TextView) find(list().getView(),
				"com_prinevia_paysdk_amount")).getText().toString().startsWith("0.49  USD"));
		clickChannel("65");
		ShadowActivity.IntentForResult card = awaitStarted();
		assertEquals(CreditCardFragmentActivity.class.getName(), card.intent.getComponent().getClassName());
		// The card screen then receives only the remaining 0.49.
		assertEquals(0.49, ((Price) card.intent.getSerializableExtra("price")).getAmount(), 0.001);
	}

	@Test
	public void aShortBalanceOffersLogInOrTopUp() throws Exception {
		// No account or balance is set, so the balance row's dialog offers log in and top up.
		start(false, order(SECRET));
		awaitList();
		click(list().getView(), "com_prinevia_paysdk_banlance_root");
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "com_mobogenie_mimo_btn_login");
		// Log in opens UserCenterActivity with action_login 1; cancelling it brings the list back.
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(UserCenterActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(1, login.intent.getIntExtra("action_login", -1));
		shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		awaitList();

		click(list().getView(), "com_prinevia_paysdk_banlance_root");
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "com_mobogenie_mimo_btn_topup");
		// The dialog's top up opens TopUpFragmentActivity with request code 2000.
		ShadowActivity.IntentForResult topUp = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(TopUpFragmentActivity.class.getName(), topUp.intent.getComponent().getClassName());
		assertEquals(2000, topUp.requestCode);
	}

	@Test
	public void theListOpensTopUpUserCentreAndAboutUs() throws Exception {
		start(false, order(SECRET));
		awaitList();
		click(list().getView(), "com_prinevia_paysdk_topup_root");
		ShadowActivity.IntentForResult topUp = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(TopUpFragmentActivity.class.getName(), topUp.intent.getComponent().getClassName());
		// The list's own top-up row opens TopUpFragmentActivity with action_code 3.
		assertEquals(3, topUp.intent.getIntExtra("action_code", -1));
		PaymentResult charged = new PaymentResult();
		charged.setPaymentState(PaymentState.STATUS_FULL);
		// Balance queries are counted before the result, so the wait below proves a new query
		// followed the successful top-up.
		int balanceQueries = Collections.frequency(server.paths(), "/api/account/getBalance.htm");
		shadowOf(main).receiveResult(topUp.intent, 200, new Intent().putExtra("result", charged));
		awaitList();
		assertEquals("Top-up successful.", toastText());
		await(() -> Collections.frequency(server.paths(), "/api/account/getBalance.htm") > balanceQueries);

		// The user-centre row opens UserCenterActivity with action_login 0 and request code 3000.
		click(list().getView(), "com_prinevia_paysdk_user_center_layout");
		ShadowActivity.IntentForResult centre = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(UserCenterActivity.class.getName(), centre.intent.getComponent().getClassName());
		assertEquals(0, centre.intent.getIntExtra("action_login", -1));
		assertEquals(3000, centre.requestCode);
		shadowOf(main).receiveResult(centre.intent, Activity.RESULT_CANCELED, null);
		awaitList();

		click(list().getView(), "com_prinevia_paysdk_about_us");
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, about.getAction());
		assertEquals("http://about.example/", about.getDataString());
	}

	@Test
	public void closingOrBackingOutOfTheListCancels() throws Exception {
		start(false, order(SECRET));
		awaitList();
		// The dismiss button ends the payment with USER_CANCELED and the order gets status report
		// 14.
		click(list().getView(), "com_prinevia_paysdk_dialog_dismiss");
		awaitResult(201);
		assertEquals(PaymentErrorCode.USER_CANCELED, errorCode());
		assertTrue(server.statusReports().contains(server.lastOrderId() + ":14"));

		// Back first closes a channel page open in the list, then cancels.
		start(false, order(SECRET));
		awaitList();
		clickChannel("40");
		// Channel 40 opens its page inside the list in com_prinevia_paysdk_embedui, and back is
		// sent to the list dialog itself.
		View page = find(list().getView(), "com_prinevia_paysdk_embedui");
		await(() -> page.getVisibility() == View.VISIBLE);
		list().getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, page.getVisibility());
		assertFalse(main.isFinishing());
		list().getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		awaitResult(201);
		assertEquals(PaymentErrorCode.USER_CANCELED, errorCode());
	}

	@Test
	public void payWithMobileShowsTheListForAnIndonesianSim() throws Exception {
		// An id SIM with payWithMobile shows the list, and no channel is reported, so nothing was
		// started by itself.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("id");
		start(true, order(SECRET));
		awaitList();
		assertFalse(server.paths().contains("/api/order/payment.htm"));
	}

	@Test
	public void payWithMobileKeepsTheSimCountryWhenTheFallbackPriceHasNone() throws Exception {
		Order order = order(SECRET);
		// The DEFAULT row loses its country; payWithMobile must still use the SIM's country and
		// reach the SMS order.
		order.getPriceList().get(0).setCountry(null);
		start(true, order);
		await(this::smsOrderAnswered);
	}

	/** Picks the web-page channel and, when reach is set, loads its page from the server as the WebView would. */
	private WebView openWebPage(boolean reach) throws Exception {
		// Channel 50 shows as a WebPagePaymentUI fragment; the loop keeps the last one it finds.
		clickChannel("50");
		shadowOf(Looper.getMainLooper()).idle();
		WebPagePaymentUI page = null;
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof WebPagePaymentUI)
				page = (WebPagePaymentUI) f;
		WebView web = (WebView) find(page.getView(), "webpage");
		if (reach) {
			// Robolectric's WebView only records the URL it was given, so the page is fetched over
			// HTTP here and onPageFinished is called by hand with the URL the connection ended on.
			HttpURLConnection http = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
			String html;
			try (InputStream in = http.getInputStream()) {
				html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// The page must call Android.showToast(), the bridge method the tests then invoke
			// themselves.
			assertTrue(html, html.contains("Android.showToast()"));
			shadowOf(web).getWebViewClient().onPageFinished(web, http.getURL().toString());
		}
		return web;
	}

	private void javaScript(WebView web, String method) throws Exception {
		// Looks up the object registered under the JavaScript name Android and calls the named
		// no-argument method on it by reflection.
		Object bridge = shadowOf(web).getJavascriptInterface("Android");
		bridge.getClass().getMethod(method).invoke(bridge);
	}

	private void back() {
		// Back goes to the activity's onKeyDown rather than to the list dialog.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private int queries() {
		// Counts the /api/order/query.htm requests the server has received so far.
		return Collections.frequency(server.paths(), "/api/order/query.htm");
	}

	@Test
	public void aWebPagePaymentPollsUntilTheServerMarksItPaid() throws Exception {
		server.setPolling(6, 2, 100);
		start(false, order(SECRET));
		awaitList();
		// After showToast the activity polls; it is still open after two queries, and once the
		// order is marked paid it finishes with 200, STATUS_FULL, the server's order id and status
		// report 5.
		javaScript(openWebPage(true), "showToast");
		await(() -> queries() >= 2);
		assertFalse(main.isFinishing());
		server.markPaid(server.lastOrderId());
		awaitResult(200);
		PaymentResult result = (PaymentResult) shadowOf(main).getResultIntent().getSerializableExtra("result");
		assertEquals(PaymentState.STATUS_FULL, result.getPaymentState());
		assertEquals(server.lastOrderId(), result.getCyOrderId());
		assertTrue(server.statusReports().contains(server.lastOrderId() + ":5"));
	}

	@Test
	public void leavingTheWebPageCancelsOrPollsAndAFailedOrderReturnsToTheList() throws Exception {
		start(false, order(SECRET));
		awaitList();
		openWebPage(false);
		// Back before the page has loaded returns to the list with no query.
		back();
		awaitList();
		assertEquals(0, queries());

		// closePage from the page also returns to the list.
		javaScript(openWebPage(true), "closePage");
		awaitList();

		openWebPage(true);
		// With the order marked failed, back after the page loaded makes two queries, then returns
		// to the list with a retry toast.
		server.markFailed(server.lastOrderId());
		back();
		await(() -> queries() == 2);
		awaitList();
		assertEquals("Payment error, please try again.", toastText());
		// The failed order is closed: another channel's trace is refused and the payment fails.
		clickChannel("65");
		awaitResult(201);
		assertEquals(PaymentErrorCode.PAYMENT_FAILED, errorCode());
		assertEquals("The order is already closed", toastText());
	}

	@Test
	public void aPaymentLeftPendingEndsAsFailedWithStatus13() throws Exception {
		start(false, order(SECRET));
		awaitList();
		openWebPage(true);
		back();
		// A loaded page whose order is never paid or failed ends, after two queries, with
		// PAYMENT_FAILED and status report 13.
		awaitResult(201);
		assertEquals(PaymentErrorCode.PAYMENT_FAILED, errorCode());
		assertEquals(2, queries());
		assertTrue(server.statusReports().contains(server.lastOrderId() + ":13"));
	}

	@Test
	public void aDestroyedWebPageQueriesNoMore() throws Exception {
		start(false, order(SECRET));
		awaitList();
		javaScript(openWebPage(true), "showToast");
		// Reads the fragment's private handler by reflection, then waits until exactly one query
		// is made and a message with what 300 is queued on it.
		java.lang.reflect.Field field = com.prinevia.sdk.PaymentFragment.class.getDeclaredField("handler");
		field.setAccessible(true);
		android.os.Handler poll = (android.os.Handler) field.get(main.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof WebPagePaymentUI).findFirst().get());
		for (int i = 0; i < 200 && !(queries() == 1 && poll.hasMessages(300)); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(poll.hasMessages(300));
		// After destroy, two seconds of looper time and a real pause must not bring a second
		// query, so work queued before destroy is not carried out.
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, queries());
	}

	@Test
	public void theWalletConfirmationShowsThePriceAsRequiredAndTheBalanceAsCurrent() throws Exception {
		server.setBalance(walletUser(), 150);
		start(false, order(SECRET));
		await(() -> main.getSupportFragmentManager().findFragmentByTag("MakeSureWalletPayment") != null);
		click(dialogView("MakeSureWalletPayment"), "com_mobogenie_mimo_btn_cancel");
		awaitList();
		click(list().getView(), "com_prinevia_paysdk_banlance_root");
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// The dialog shows 99 in require_cents and 150 in current_all_cents, each followed by a
		// unit.
		assertTrue(((TextView) find(dialog, "require_cents")).getText().toString().startsWith("99 "));
		assertTrue(((TextView) find(dialog, "current_all_cents")).getText().toString().startsWith("150 "));
	}

	/** Waits for the SMS dialog's message and reports it sent, which starts the dialog's order queries. */
	private void smsSent() throws Exception {
		// ShadowSmsManager only records the message; sending its sent PendingIntent reports it
		// delivered, and clearing the record keeps the next smsSent from seeing this one.
		org.robolectric.shadows.ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
		await(() -> sms.getLastSentTextMessageParams() != null);
		sms.getLastSentTextMessageParams().getSentIntent().send();
		sms.clearLastSentTextMessageParams();
		await(() -> queries() == 1);
	}

	/** Recreates the payment activity while its SMS dialog waits for its next query. */
	private void recreate() {
		controller.recreate();
		main = controller.get();
		// The order is marked paid only after recreation, so the 200 result has to come through
		// the recreated activity.
		server.markPaid(server.lastOrderId());
	}

	@Test
	public void aRecreatedOperatorSmsDialogStillConfirmsAndOnlyItQueries() throws Exception {
		// Cleared first so smsSent waits for this test's message only.
		shadowOf(android.telephony.SmsManager.getDefault()).clearLastSentTextMessageParams();
		start(true, order(SECRET));
		await(this::smsOrderAnswered);
		// Recreating before confirming checks that the new dialog gets its order answer again.
		controller.recreate();
		main = controller.get();
		await(this::smsOrderAnswered);
		// confirm makes the dialog send its SMS.
		click(main.getSupportFragmentManager().findFragmentByTag("fortumoAPI").getView(), "confirm");
		smsSent();
		recreate();
		awaitResult(200);
	}

	@Test
	public void aRecreatedShortCodeDialogOnlyItQueries() throws Exception {
		shadowOf(android.telephony.SmsManager.getDefault()).clearLastSentTextMessageParams();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("th");
		start(false, order(SECRET));
		awaitList();
		// With a th SIM, channel 71 sends its SMS straight from the list, with no confirm step.
		clickChannel("71");
		smsSent();
		recreate();
		awaitResult(200);
	}
}

/*
 * Robolectric tests for the card-payment screens of CreditCardFragmentActivity against a local
 * PayServer. placeOrder makes the same signed preorder and trace requests that precede channel 65
 * and packs their replies into the activity's intent. bindCard can store a card for the order's
 * user before start launches the activity. The tests then type into views looked up by resource
 * name, click, and use waitFor to pump the main looper until a fragment, toast or server path
 * appears. Outcomes are read from the current fragment in credit_container, from toasts, from
 * SdkPreferences, from the request paths the server saw, and from the finished activity's result.
 */
package com.prinevia.paysdk.channel.creditcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.BindCardFragment;
import com.prinevia.sdk.BindCardRequest;
import com.prinevia.sdk.ChannelGroup;
import com.prinevia.sdk.ChannelInfo;
import com.prinevia.sdk.CreditCardFragment;
import com.prinevia.sdk.CreditCardSecondFragment;
import com.prinevia.sdk.CreditCardSignUpFragment;
import com.prinevia.sdk.ForgotPwdFragment;
import com.prinevia.sdk.HttpClient;
import com.prinevia.sdk.LoginFragment;
import com.prinevia.sdk.PreOrderResponse;
import com.prinevia.sdk.OrderResponse;
import com.prinevia.sdk.PaymentConfig;
import com.prinevia.sdk.PaymentOrderRequest;
import com.prinevia.sdk.PreOrderRequest;
import com.prinevia.sdk.ResourceIds;
import com.prinevia.sdk.RsaUtils;
import com.prinevia.sdk.SdkPreferences;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

/** Card payment screens (channel 65) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CreditCardTest {
	/**
	 * One string both starts the server and signs the preorder, the trace request and the Order,
	 * so the server accepts each signature.
	 */
	private static final String SECRET = "card-test-secret";
	/**
	 * A 16-digit card number: dropping its first 4 and last 2 leaves positions 4 to 13, which is
	 * HIDDEN, 10 digits.
	 */
	private static final String CARD = "4012888888881881";
	/** The digits getRanCardNum hides: all but the first 4 and the last 2. */
	private static final String HIDDEN = "8888888818";

	private PayServer server;
	private Context ctx;
	/**
	 * Set by placeOrder and read by bindCard, so bindCard only works after placeOrder has run.
	 */
	private PaymentConfig preorder;
	/**
	 * Set by start, or directly by the test that creates the activity without resuming it.
	 */
	private CreditCardFragmentActivity activity;

	@Before
	public void setUp() throws Exception {
		server = PayServer.start(SECRET);
		server.pointSdkHere();
		ctx = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void payWithNewCard() throws Exception {
		// player-1 is never registered on the server, so the flow ends at the sign-up offer. Each
		// buy click with an empty field animates that field instead of sending anything.
		start(placeOrder("player-1"));
		assertTrue(current() instanceof CreditCardFragment);
		click("com_prinevia_paysdk_buy");
		assertNotNull(view("com_prinevia_paysdk_cc").getAnimation());
		type("com_prinevia_paysdk_cc", CARD);
		click("com_prinevia_paysdk_buy");
		assertNotNull(view("com_prinevia_paysdk_cvv").getAnimation());
		type("com_prinevia_paysdk_cvv", "123");
		((Spinner) view("com_prinevia_prinevia_paysdk_spinner_year")).setSelection(13);
		// Index 13 is the last year entry, this year plus 13, as addCardBeforeTheUnbindDialogOpens
		// checks.
		click("com_prinevia_paysdk_buy");
		// The server has not yet marked the order paid, so this buy only yields the processing
		// toast and card entry stays on screen.
		waitFor(() -> "The card payment is being processed".equals(toast()));
		assertTrue(current() instanceof CreditCardFragment);

		// Once the order is marked paid, the same buy succeeds and moves to
		// CreditCardSignUpFragment.
		server.markPaid(server.lastOrderId());
		click("com_prinevia_paysdk_buy");
		waitFor(() -> current() instanceof CreditCardSignUpFragment);
		// a temporary user may decline the offered sign-up: the paid result still goes back
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back alone does not finish; confirming the dialog does, and the paid result is still
		// returned.
		dialogButton(ShadowDialog.getLatestDialog(), "com_mobogenie_mimo_btn_ok").performClick();
		assertPaid();
	}

	@Test
	public void payWithSavedCard() throws Exception {
		// The user must exist before placeOrder, and the card must be bound after placeOrder
		// (bindCard needs preorder) but before start, so the saved-card list shows it.
		Intent intent = placeOrder(registered("player-2"));
		bindCard(3, "7788");
		start(intent);
		waitFor(() -> view("com_prinevia_paysdk_card_selection_layout").getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, view("com_prinevia_paysdk_pwd_area").getVisibility());
		// An empty password animates its field. A password other than the one given to bindCard
		// shows the error text, and the matching one pays.
		click("com_prinevia_paysdk_buy");
		assertNotNull(view("com_prinevia_paysdk_pwd").getAnimation());
		type("com_prinevia_paysdk_pwd", "0000");
		click("com_prinevia_paysdk_buy");
		waitFor(() -> "Wrong card password".equals(((TextView) view("com_prinevia_paysdk_text_errmsg")).getText().toString()));

		server.markPaid(server.lastOrderId());
		type("com_prinevia_paysdk_pwd", "7788");
		click("com_prinevia_paysdk_buy");
		assertPaid();
	}

	@Test
	public void removeSavedCard() throws Exception {
		tapDeleteOnASavedCard("player-3");
		// The unbind dialog is posted with a delay, so 300 ms of looper time lets it open before
		// it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The password field is looked up before the first OK so its validation animation can be
		// checked after the empty submit.
		EditText pwd = (EditText) dialog.findViewById(id("com_prinevia_paysdk_edit_pwd"));
		dialogButton(dialog, "com_mobogenie_mimo_btn_ok").performClick();
		assertNotNull(pwd.getAnimation());
		pwd.setText("0000");
		dialogButton(dialog, "com_mobogenie_mimo_btn_ok").performClick();
		TextView error = (TextView) dialog.findViewById(id("com_prinevia_paysdk_text_errmsg"));
		waitFor(() -> "Wrong card password".equals(error.getText().toString()));

		// With the right password the single bound card is removed and the dialog closes.
		pwd.setText("7788");
		dialogButton(dialog, "com_mobogenie_mimo_btn_ok").performClick();
		// the list comes back empty, so the screen moves on to adding a card
		waitFor(() -> current() instanceof CreditCardFragment);
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void resetCardPassword() throws Exception {
		// Each EditText child gets the next HIDDEN digit in order, and children of other types are
		// skipped. The count must end at HIDDEN's 10 digits.
		LinearLayout digits = openCardDigits("player-4");
		int boxes = 0;
		for (int i = 0; i < digits.getChildCount(); i++) {
			if (digits.getChildAt(i) instanceof EditText) {
				((EditText) digits.getChildAt(i)).setText(String.valueOf(HIDDEN.charAt(boxes++)));
			}
		}
		assertEquals(HIDDEN.length(), boxes);

		type("com_prinevia_paysdk_edit_pwd", "newpass1");
		type("com_prinevia_paysdk_edit_re_pwd", "newpass2");
		// Differing passwords and a password the rule rejects each stop at a toast, and neither
		// sends the recover request.
		click("com_prinevia_paysdk_buy");
		assertEquals(ctx.getString(id("string", "com_prinevia_paysdk_pwd_different")), toast());
		type("com_prinevia_paysdk_edit_pwd", "new_p1");
		type("com_prinevia_paysdk_edit_re_pwd", "new_p1");
		click("com_prinevia_paysdk_buy");
		assertEquals(ctx.getString(id("string", "com_prinevia_paysdk_pwd_rule")), toast());
		assertTrue(!server.paths().contains("/api/creditCard/recoverdPassword.htm"));

		// Matching valid passwords reach the server, return to CreditCardSecondFragment and show
		// the success toast.
		type("com_prinevia_paysdk_edit_pwd", "newpass1");
		type("com_prinevia_paysdk_edit_re_pwd", "newpass1");
		click("com_prinevia_paysdk_buy");
		waitFor(() -> current() instanceof CreditCardSecondFragment);
		assertEquals(ctx.getString(id("string", "com_prinevia_paysdk_change_pwd_success")), toast());
	}

	@Test
	public void bindCardAfterPaying() throws Exception {
		// A registered user with no bound card goes straight to card entry rather than the
		// saved-card screen.
		start(placeOrder(registered("player-5")));
		// no saved card yet: the card entry opens by itself
		waitFor(() -> current() instanceof CreditCardFragment);
		payNewCard();
		// After paying, a registered user is offered BindCardFragment instead of sign-up.
		waitFor(() -> current() instanceof BindCardFragment);
		type("com_prinevia_paysdk_pwd", "4455");
		click("com_prinevia_paysdk_submit");
		// Submitting before the agreement box is ticked animates the box and sends no bind
		// request; tapping the agree text opens a terms dialog instead.
		assertNotNull(view("com_prinevia_paysdk_agree").getAnimation());
		click("com_prinevia_paysdk_cc_agree");
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog()
				.findViewById(id("com_prinevia_paysdk_cc_agree")) != null);
		TextView terms = (TextView) ShadowDialog.getLatestDialog().findViewById(id("com_prinevia_paysdk_cc_agree"));
		assertTrue(terms.getText().toString().startsWith("Card payment terms"));
		assertTrue(!server.paths().contains("/api/creditCard/bandingCard.htm"));

		((CheckBox) view("com_prinevia_paysdk_agree")).setChecked(true);
		click("com_prinevia_paysdk_submit");
		assertPaid();
		assertEquals(ctx.getString(id("string", "com_prinevia_paysdk_bind_card_success")), toast());
	}

	@Test
	public void signUpAndBindCard() throws Exception {
		// The unregistered player-6 gets the sign-up screen after paying.
		start(placeOrder("player-6"));
		payNewCard();
		waitFor(() -> current() instanceof CreditCardSignUpFragment);
		// The create button checks its form in stages: a missing name animates that field, and a
		// missing agreement animates the box.
		click("com_prinevia_paysdk_btn_create_usr");
		assertNotNull(view("com_prinevia_paysdk_edit_usrname").getAnimation());
		type("com_prinevia_paysdk_edit_usrname", "bob");
		type("com_prinevia_paysdk_edit_pwd", "secret1");
		type("com_prinevia_paysdk_edit_re_pwd", "secret1");
		click("com_prinevia_paysdk_btn_create_usr");
		assertNotNull(view("com_prinevia_paysdk_agree").getAnimation());
		((CheckBox) view("com_prinevia_paysdk_agree")).setChecked(true);
		click("com_prinevia_paysdk_btn_create_usr");
		// With the form complete, the first click shows remember_linear and the second creates the
		// user.
		assertEquals(View.VISIBLE, view("remember_linear").getVisibility());
		click("com_prinevia_paysdk_btn_create_usr");
		assertPaid();
		assertEquals(ctx.getString(id("string", "com_prinevia_paysdk_bind_card_success")), toast());
		// The created name is stored and the temporary flag cleared in SdkPreferences.
		SdkPreferences prefs = SdkPreferences.getInstance(ctx);
		assertEquals("bob", prefs.getUserName());
		assertTrue(!prefs.isTempUser());
	}

	@Test
	public void logInWithinCardFlow() throws Exception {
		// createUser with a null cp user id still returns the new user's id, which the login must
		// store.
		String dave = server.createUser(null, "dave", "secret1");
		start(placeOrder("player-7"));
		assertEquals(View.VISIBLE, view("com_prinevia_paysdk_login_area").getVisibility());
		click("com_prinevia_paysdk_btn_login");
		waitFor(() -> current() instanceof LoginFragment);
		// The first click opens LoginFragment, and the same id there, clicked empty, animates the
		// name field.
		click("com_prinevia_paysdk_btn_login");
		assertNotNull(view("com_prinevia_paysdk_edit_usrname").getAnimation());
		type("com_prinevia_paysdk_edit_usrname", "dave");
		type("com_prinevia_paysdk_edit_pwd", "wrong1");
		click("com_prinevia_paysdk_btn_login");
		// A wrong password ends at a toast and leaves the login screen in place.
		waitFor(() -> "Wrong user name or password".equals(toast()));

		type("com_prinevia_paysdk_edit_pwd", "secret1");
		click("com_prinevia_paysdk_btn_login");
		// signed in, the saved-card screen asks for dave's cards
		waitFor(() -> server.paths().contains("/api/creditCard/getBrainTreeCards.htm"));
		SdkPreferences prefs = SdkPreferences.getInstance(ctx);
		assertEquals(dave, prefs.getUserId());
		assertTrue(!prefs.isTempUser());
	}

	@Test
	public void backOnCardEntryCancels() throws Exception {
		start(placeOrder("player-8"));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back on the first card screen cancels at once with 201 and USER_CANCELED.
		assertEquals(201, shadowOf(activity).getResultCode());
		assertEquals(PaymentErrorCode.USER_CANCELED, shadowOf(activity).getResultIntent().getSerializableExtra("ec"));
	}

	@Test
	public void backBeforeTheFirstScreenIsReadyLeavesTheActivity() throws Exception {
		// create().start() stops short of resume, and the idle runs whatever those steps posted.
		activity = Robolectric.buildActivity(CreditCardFragmentActivity.class, placeOrder("player-9")).create().start().get();
		shadowOf(Looper.getMainLooper()).idle();
		// the fragment is not resumed, so it does not claim back and the key-up's default back runs
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// onBackPressed is called directly in place of the key-up that would trigger it, so
		// finishing shows that default back handling ran.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/** The SDK's own classes see Robolectric's paused clock, so boxes made in one loop share a millisecond. */
	@Test
	@Config(instrumentedPackages = "com.prinevia.sdk")
	public void eachCardDigitMovesFocusToTheNextBox() throws Exception {
		// The first box has no predecessor and is skipped. From then on, each digit typed into a
		// box must leave the next box focused.
		LinearLayout digits = openCardDigits("player-9");
		EditText previous = null;
		for (int i = 0; i < digits.getChildCount(); i++) {
			if (digits.getChildAt(i) instanceof EditText) {
				EditText box = (EditText) digits.getChildAt(i);
				if (previous != null) {
					previous.setText("8");
					assertTrue("box " + i, box.isFocused());
				}
				previous = box;
			}
		}
	}

	/** Adding a card while the unbind dialog is still due drops the dialog; card entry offers this year on. */
	@Test
	public void addCardBeforeTheUnbindDialogOpens() throws Exception {
		// The add click comes before the unbind dialog's delay runs out, so the later idle finds
		// card entry and no dialog.
		tapDeleteOnASavedCard("player-10");
		click("com_prinevia_paysdk_add_cc");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(current() instanceof CreditCardFragment);
		Spinner years = (Spinner) view("com_prinevia_prinevia_paysdk_spinner_year");
		// The year spinner runs from this year to this year plus 13, which is why setSelection(13)
		// picks its last entry.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		assertEquals(String.valueOf(year), years.getItemAtPosition(0));
		assertEquals(String.valueOf(year + 13), years.getItemAtPosition(years.getCount() - 1));
	}

	// --- helpers --------------------------------------------------------------------------------

	/** Shows a registered player's saved card and opens the password reset, which asks for digits of its number. */
	private LinearLayout openCardDigits(String cpUserId) throws Exception {
		// Bound with type 3, the card shows the password area and the forgot-password link.
		Intent intent = placeOrder(registered(cpUserId));
		bindCard(3, "7788");
		start(intent);
		waitFor(() -> view("com_prinevia_paysdk_card_selection_layout").getVisibility() == View.VISIBLE);
		click("com_prinevia_paysdk_forgot_pwd");
		waitFor(() -> current() instanceof ForgotPwdFragment);
		LinearLayout digits = (LinearLayout) view("com_prinevia_paysdk_card_layout");
		// The digit boxes are added after ForgotPwdFragment shows, so the wait holds until the
		// layout has children.
		waitFor(() -> digits.getChildCount() > 0);
		return digits;
	}

	/** Shows a registered player's one saved card and taps its delete mark, which asks for the unbind dialog. */
	private void tapDeleteOnASavedCard(String cpUserId) throws Exception {
		Intent intent = placeOrder(registered(cpUserId));
		// Type 1 is bound here, giving a list with exactly one card, as removeSavedCard relies on.
		bindCard(1, "7788");
		start(intent);
		waitFor(() -> view("com_prinevia_paysdk_card_selection_layout").getVisibility() == View.VISIBLE);
		Spinner cards = (Spinner) view("com_prinevia_prinevia_paysdk_spinner");
		// The delete mark lives in the spinner's drop-down row, built through the adapter, and it
		// reacts to a raw ACTION_DOWN touch rather than a click.
		View row = cards.getAdapter().getDropDownView(0, null, cards);
		row.findViewById(id("com_prinevia_paysdk_cc_del")).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	/**
	 * Registers a server user keyed on cpUserId, named cpUserId plus "-name", with a fixed
	 * password, so the next preorder finds it.
	 */
	private String registered(String cpUserId) {
		server.createUser(cpUserId, cpUserId + "-name", "secret1");
		return cpUserId;
	}

	/** The preorder and trace the payment activity makes before it opens channel 65, and its extras. */
	private Intent placeOrder(String cpUserId) throws Exception {
		PreOrderRequest pre = new PreOrderRequest();
		pre.setAppId(Utils.getAppId(ctx));
		pre.setCpUserId(cpUserId);
		pre.setCpOrderId("cp-" + cpUserId);
		pre.setReceivableAmount(9.99);
		pre.setCurrency("USD");
		pre.setCountryCode("US");
		pre.setProductName("Gems");
		pre.setSign(pre.buildSign(SECRET));
		PreOrderResponse reply = new PreOrderResponse(HttpClient.getInstance().get(pre.toUrl()));
		// The reply's user info is kept in preorder for bindCard and the intent, and its name, id
		// and temporary flag are copied into SdkPreferences.
		preorder = reply.getUserInfo();
		SdkPreferences prefs = SdkPreferences.getInstance(ctx);
		prefs.setUserName(preorder.getUserName());
		prefs.setUserId(preorder.getCyUserId());
		prefs.setTempUser(preorder.isTempUser());
		ChannelInfo card = null;
		// The channel titled "65" is picked; if several match, the last one wins.
		for (ChannelGroup group : reply.getChannelContainer().getGroups()) {
			for (ChannelInfo c : group.getChannels()) {
				if ("65".equals(c.getTitle())) {
					card = c;
				}
			}
		}
		// The trace request targets that channel and the server order id from the preorder reply,
		// and is signed after all its fields are set.
		PaymentOrderRequest request = new PaymentOrderRequest();
		request.setAppId(Utils.getAppId(ctx));
		request.setChannelId(card.getChannelId());
		request.setCyOrderId(preorder.getChannelName());
		request.setCyUserId(preorder.getCyUserId());
		request.setReceivableAmount(9.99);
		request.setCurrency("USD");
		request.setCountryCode("US");
		request.setSign(request.buildSign(SECRET));
		OrderResponse trace = new OrderResponse(HttpClient.getInstance().get(request.toUrl()));

		// The Order carries only the secret and product name; the amount and currency travel in
		// the separate Price extra.
		Order order = new Order();
		order.setAppSecret(SECRET);
		order.setProductName("Gems");
		Price price = new Price();
		price.setAmount(9.99);
		price.setCurrency("USD");
		Intent intent = new Intent(ctx, CreditCardFragmentActivity.class);
		intent.putExtra("orientation", Configuration.ORIENTATION_PORTRAIT);
		intent.putExtra("order", order);
		intent.putExtra("preorder_data", preorder);
		intent.putExtra("channel", card);
		intent.putExtra("price", price);
		intent.putExtra("trace_bean", request);
		intent.putExtra("trace", trace);
		intent.putExtra("action_code", 0);
		return intent;
	}

	/** Binds CARD to the order's user through the bind endpoint, as BindCardFragment sends it. */
	private void bindCard(int type, String password) throws Exception {
		BindCardRequest bind = new BindCardRequest();
		bind.setCyUserId(preorder.getCyUserId());
		// The card info is CARD, a CVV and an expiry joined by hyphens, encrypted by
		// RsaUtils.rsaEncrypt with the preorder's getServiceUrl value; the password goes the same
		// way.
		bind.setCardInfo(RsaUtils.rsaEncrypt(CARD + "-123-2027-05", preorder.getServiceUrl()));
		bind.setPassword(RsaUtils.rsaEncrypt(password, preorder.getServiceUrl()));
		bind.setCardType(type);
		// Success is taken as the reply text containing a zero code field.
		assertTrue(HttpClient.getInstance().post(ctx, bind.getBaseUrl(), bind.getHttpParams()).contains("\"code\":0"));
	}

	private void start(Intent intent) {
		// setup runs create, start and resume, and the idle runs what the first screen posts on
		// the main looper.
		activity = Robolectric.buildActivity(CreditCardFragmentActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Enters a valid new card on a paid order and pays. */
	private void payNewCard() {
		// Marking the order paid before the buy click makes the first attempt succeed, unlike
		// payWithNewCard's first attempt.
		server.markPaid(server.lastOrderId());
		type("com_prinevia_paysdk_cc", CARD);
		type("com_prinevia_paysdk_cvv", "123");
		((Spinner) view("com_prinevia_prinevia_paysdk_spinner_year")).setSelection(13);
		click("com_prinevia_paysdk_buy");
	}

	private void assertPaid() {
		// Success means result code 200 and a STATUS_FULL result for the last server order, paid
		// through channel 65.
		waitFor(() -> activity.isFinishing());
		assertEquals(200, shadowOf(activity).getResultCode());
		PaymentResult result = (PaymentResult) shadowOf(activity).getResultIntent().getSerializableExtra("result");
		assertEquals(PaymentState.STATUS_FULL, result.getPaymentState());
		assertEquals(server.lastOrderId(), result.getCyOrderId());
		assertEquals("65", result.getChannel().getTitle());
	}

	private Fragment current() {
		// The card screens swap fragments inside credit_container, so this is whichever screen is
		// showing.
		return activity.getSupportFragmentManager().findFragmentById(id("credit_container"));
	}

	private int id(String name) {
		return id("id", name);
	}

	private int id(String type, String name) {
		// Unlike view, this resolves by plain resource type and name through getIdentifier, which
		// returns 0 when no such resource exists.
		return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
	}

	private View view(String name) {
		// Looks up within the activity's own layout; dialog views need dialogButton or the
		// dialog's findViewById.
		return activity.findViewById(ResourceIds.getViewId(activity, name));
	}

	private View dialogButton(Dialog dialog, String name) {
		return dialog.findViewById(id(name));
	}

	private void type(String name, String text) {
		((EditText) view(name)).setText(text);
	}

	private void click(String name) {
		view(name).performClick();
	}

	/** The latest toast's text, plain or from ToastUtil's own layout. */
	private String toast() {
		Toast toast = ShadowToast.getLatestToast();
		String text = ShadowToast.getTextOfLatestToast();
		// When the shadow reports no plain text but a toast exists, its text is read from the
		// content view of its custom layout.
		if (text == null && toast != null) {
			text = ((TextView) toast.getView().findViewById(id("com_prinevia_paysdk_toast_content"))).getText().toString();
		}
		return text;
	}

	/** Runs the main looper (and its delayed polls) until the condition holds, for up to ~10 s. */
	private void waitFor(BooleanSupplier condition) {
		// Up to 200 rounds of 100 ms of looper time (20 s simulated) with 50 ms real sleeps, about
		// 10 s real. The interrupt is rethrown unchecked, so callers and lambdas need no throws
		// clause.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		assertTrue(condition.getAsBoolean());
	}
}

/*
 * Drives the UserCenterActivity screens against a local PayServer. open() places a real signed
 * preorder, stores the returned user in SdkPreferences and starts the activity as the payment flow
 * does; the tests then type and click views by resource name and use await until the tasks backed
 * by the server have answered. Other tests parse replies that have no data and send account and
 * card requests directly, then check that no query string the server recorded names a password.
 * The field a is set by open(), and every view helper reads it, so each test calls open() before
 * touching a view.
 */
package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {
	private static final String SECRET = "uc-secret";
	private PayServer server;
	private UserCenterActivity a;

	@Before
	public void setUp() throws Exception {
		server = PayServer.start(SECRET);
		server.pointSdkHere();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Places a preorder for cpUserId and opens the user centre with its reply, as the payment flow does. */
	private PaymentConfig open(String cpUserId, int actionLogin) throws Exception {
		PreOrderRequest request = new PreOrderRequest();
		request.setAppId("app1");
		request.setCpUserId(cpUserId);
		// nanoTime keeps the cp order id different on every call, so repeated preorders do not
		// collide.
		request.setCpOrderId("cp-" + System.nanoTime());
		request.setReceivableAmount(1.5);
		request.setCurrency("USD");
		request.setCountryCode("US");
		request.setProductName("Gems");
		request.setSign(request.buildSign(SECRET));
		// The preorder is sent as a plain GET of its URL and the reply parsed by hand, not through
		// a task.
		PaymentConfig user = new PreOrderResponse(HttpClient.getInstance().get(request.toUrl())).getUserInfo();
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		// The user's name, id and temp flag are in the preferences before the user centre is
		// started.
		SdkPreferences preferences = SdkPreferences.getInstance(caller);
		preferences.setUserName(user.getUserName());
		preferences.setUserId(user.getCyUserId());
		preferences.setTempUser(user.isTempUser());
		// start only records an intent on the Robolectric caller, so that intent is taken and the
		// activity built from it by hand; the amount goes as a string, for example 1.5 becomes
		// "1.5".
		UserCenterActivity.start(caller, user.getCyUserId(), user.getReceivableAmount() + "", user.getCurrency(),
				actionLogin, "US", user.getServiceUrl(), user.isTempUser());
		Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
		a = Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get();
		return user;
	}

	private View view(String name) {
		return a.findViewById(ResourceIds.getViewId(a, name));
	}

	private String text(String name) {
		return ((TextView) view(name)).getText().toString();
	}

	private void type(String name, String text) {
		((EditText) view(name)).setText(text);
	}

	private void click(String name) {
		view(name).performClick();
		// Idling runs work posted on the main thread by the click; replies from the network still
		// need await.
		ShadowLooper.idleMainLooper();
	}

	private Fragment top() {
		// The fragment shown in the container is the screen on top.
		return a.getSupportFragmentManager().findFragmentById(ResourceIds.getViewId(a, "prinevia_container"));
	}

	private String string(String name) {
		return a.getString(ResourceIds.getStringId(a, name));
	}

	/** The latest toast's text, whether built by Toast.makeText or by ToastUtil's own view. */
	private String toast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		View content = toast.getView() == null ? null
				: toast.getView().findViewById(ResourceIds.getViewId(a, "com_prinevia_paysdk_toast_content"));
		// When the toast has no view of ToastUtil's layout, ShadowToast's text of the latest toast
		// is used, which covers Toast.makeText toasts.
		return content != null ? ((TextView) content).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** Lets the tasks' background work and their main-thread replies run until done holds (10 s at most). */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 200 rounds of idling the looper and sleeping 50 ms, about 10 s in all.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void homeShowsTheBalanceTheServerHolds() throws Exception {
		// createUser returns the new user's id, which sets the balance the home screen has to show
		// as 250.
		server.setBalance(server.createUser("cp-e1", "dave", "secret1"), 250);
		open("cp-e1", 0);
		await(() -> "250".equals(text("amount_tv")));
		assertEquals("dave", text("user_name"));
	}

	@Test
	public void searchRefusesStartAfterEndThenListsPurchaseAndOpensItsDetail() throws Exception {
		open("cp-e2", 0);
		String orderId = server.lastOrderId();
		server.markPaid(orderId);
		click("transaction_iv");
		String end = text("end_edt");
		// A start date after the end date is refused on the device with a toast, and no search
		// request reaches the server.
		type("start_edt", "2999-01-01");
		click("search_btn");
		assertEquals(string("com_prinevia_paysdk_string_transactionserachfragment_choose_correct_time"), toast());
		assertFalse(server.paths().contains("/api/account/searchTransactions.htm"));

		// With start equal to end the search lists the one paid purchase, and tapping it opens its
		// detail.
		type("start_edt", end);
		click("search_btn");
		ListView list = (ListView) view("data_list");
		await(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		await(() -> top() instanceof TransactionDetailFragment);
		assertEquals(orderId, text("orderid_tv"));
		assertEquals("Gems", text("goodsname_tv"));
		assertEquals("150", text("received_token"));
	}

	@Test
	public void securityCentreBindsMailSendsFindPasswordMailAndChangesPassword() throws Exception {
		server.createUser("cp-e3", "bob", "secret1");
		open("cp-e3", 0);
		click("manage_amount_iv");
		await(() -> top() instanceof SecurityCenterFragment);

		click("bind_email");
		await(() -> view("bind_btn") != null);
		// An address without a dot after the at sign is refused locally; the second address is
		// sent and the server's reply appears as a toast.
		type("email_edt", "bob@mail");
		click("bind_btn");
		assertEquals(string("com_prinevia_paysdk_string_email_not_match"), toast());
		type("email_edt", "bob@mail.test");
		click("bind_btn");
		await(() -> "Email has been send.".equals(toast()));

		click("find_pwd");
		await(() -> view("find_pwd_btn") != null);
		assertEquals("bob@mail.test", text("email_tv"));
		click("find_pwd_btn");
		await(() -> string("com_prinevia_paysdk_string_securityfragment_emailsended_toast").equals(toast()));

		click("reset_pwd");
		// Tapping update with the old password empty gives the wrong-password toast.
		click("update_btn");
		assertEquals(string("com_prinevia_paysdk_string_wrong_password"), toast());
		type("old_password", "secret1");
		// abc12 is refused with password_not_match even though both entries agree.
		type("new_password", "abc12");
		type("reenter_password", "abc12");
		click("update_btn");
		assertEquals(string("com_prinevia_paysdk_string_password_not_match"), toast());
		// Entries that differ give the twopassword_not_match toast instead.
		type("new_password", "secret22");
		type("reenter_password", "secret23");
		click("update_btn");
		assertEquals(string("com_prinevia_paysdk_string_twopassword_not_match"), toast());
		type("reenter_password", "secret22");
		click("update_btn");
		await(() -> "Update Success".equals(toast()));

		// Logging in directly with the new password proves the server stored the change.
		LoginRequest login = new LoginRequest();
		login.setUserName("bob");
		login.setPassword("secret22");
		assertEquals(0, new ApiResponse(HttpClient.getInstance().get(login.toUrl())).getCode());
	}

	@Test
	public void logInShowsTheServersRefusalThenStoresTheUser() throws Exception {
		// The user is created with no cp user id, so it is not the user the preorder for cp-e4
		// returns.
		String carol = server.createUser(null, "carol", "secret1");
		// Action 1 opens the user centre on its log-in screen.
		open("cp-e4", 1);
		assertTrue(top() instanceof UserCenterLoginFragment);
		type("com_prinevia_paysdk_edit_usrname", "carol");
		type("com_prinevia_paysdk_edit_pwd", "secret2");
		click("com_prinevia_paysdk_btn_login");
		await(() -> "Wrong user name or password".equals(toast()));
		assertFalse(a.isFinishing());

		type("com_prinevia_paysdk_edit_pwd", "secret1");
		click("com_prinevia_paysdk_btn_login");
		await(a::isFinishing);
		SdkPreferences preferences = SdkPreferences.getInstance(a);
		// After a good log-in the activity finishes, and the preferences hold carol's id and name
		// with the temp flag cleared.
		assertEquals(carol, preferences.getUserId());
		assertEquals("carol", preferences.getUserName());
		assertFalse(preferences.isTempUser());
	}

	@Test
	public void serviceAndFaqScreensOpen() throws Exception {
		open("cp-e5", 0);
		click("prinevia_service");
		assertTrue(top() instanceof PrineviaServiceFragment);
		assertEquals(string("com_prinevia_paysdk_string_service_title"), text("title_tv"));
		click("back_linear");
		click("question_iv");
		assertTrue(top() instanceof QuestionFragment);
		assertEquals(string("com_prinevia_paysdk_string_question_title"), text("title_tv"));
	}

	@Test
	public void partnersTileOpensTheBrowser() throws Exception {
		open("cp-e6", 0);
		// The intent is only recorded by Robolectric, so the test reads it back from the
		// activity's shadow.
		click("security_iv");
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://portal.example/partners/", intent.getDataString());
	}

	/** A refused log-in whose reply has no data still gives the server's code and message. */
	@Test
	public void replyWithoutDataKeepsCodeAndMessage() throws Exception {
		// The reply has no data, yet the code and message still come from it.
		ApiResponse response = new ApiResponse("{\"code\":1202,\"msg\":\"Wrong user name or password\"}");
		assertEquals(1202, response.getCode());
		assertEquals("Wrong user name or password", response.getMessage());
	}

	/** Card replies without data, such as a refusal, read as failures with the server's message. */
	@Test
	public void cardRepliesWithoutDataReadAsFailures() throws Exception {
		String refusal = "{\"code\":1402,\"msg\":\"Card not found\"}";
		assertFalse(new CardListResponse(refusal).isSuccess());
		CardNumResponse number = new CardNumResponse(refusal);
		assertFalse(number.isSuccess());
		assertEquals("Card not found", number.getMessage());
	}

	/** Log-ins, sign-up, password change and e-mail binding post their passwords, not put them in the URL. */
	@Test
	public void accountPasswordsStayOutOfTheUrl() throws Exception {
		server.createUser("cp-e7", "erin", "secret1");
		// The value from the preorder's getServiceUrl is passed as the key to RsaUtils.rsaEncrypt.
		String key = open("cp-e7", 0).getServiceUrl();
		LoginBindRequest loginBind = new LoginBindRequest();
		loginBind.setUserName("erin");
		loginBind.setPassword(RsaUtils.rsaEncrypt("secret1", key));
		assertTrue(new LoginBindTask(a).requestLogin(loginBind).isSuccess());
		LoginRequest login = new LoginRequest();
		login.setUserName("erin");
		login.setPassword(RsaUtils.rsaEncrypt("secret1", key));
		assertEquals(0, new LoginRequestTask(a).doRequest(login).getCode());
		BindEmailRequest mail = new BindEmailRequest();
		mail.setUserName("erin");
		mail.setPassword(RsaUtils.rsaEncrypt("secret1", key));
		mail.setEmail("erin@mail.test");
		assertEquals(0, new BindEmailTask(a).doRequest(mail).getCode());
		RegBindRequest register = new RegBindRequest();
		register.setUserName("fay");
		register.setPassword(RsaUtils.rsaEncrypt("secret1", key));
		assertTrue(new RegBindTask(a).fetch(register).isSuccess());
		UpdatePasswordRequest change = new UpdatePasswordRequest();
		change.setUserName("fay");
		change.setOldPassword(RsaUtils.rsaEncrypt("secret1", key));
		change.setNewPassword(RsaUtils.rsaEncrypt("secret2", key));
		assertEquals(0, new UpdatePasswordTask(a).doRequest(change).getCode());
		// Called only after every request above has been sent, so all of their query strings are
		// checked.
		assertNoPasswordInUrls();
	}

	/** Card binding, payment, password recovery and unbinding post card data and passwords. */
	@Test
	public void cardPasswordsStayOutOfTheUrl() throws Exception {
		String erin = server.createUser("cp-e8", "erin", "secret1");
		String key = open("cp-e8", 0).getServiceUrl();
		BindCardRequest bind = new BindCardRequest();
		bind.setCyUserId(erin);
		// The card details and the card password go through the same encryption as the account
		// passwords.
		bind.setCardInfo(RsaUtils.rsaEncrypt("4012888888881881-123-2040-05", key));
		bind.setPassword(RsaUtils.rsaEncrypt("7788", key));
		assertTrue(new BindCardRequestTask(a).sendRequest(bind).isSuccess());
		BrainTreeCardsRequest cards = new BrainTreeCardsRequest();
		cards.setCyUserId(erin);
		String cardId = new HttpGetTask(a).fetch(cards).getCards().get(0).getCardToken();
		CreditCardPayRequest pay = new CreditCardPayRequest();
		pay.setType(2);
		pay.setCardId(cardId);
		pay.setPassword(RsaUtils.rsaEncrypt("7788", key));
		// no order to pay: refused, but sent like any card payment
		assertFalse(new PaymentStatusTask(a).doRequest(pay).getCode() == 0);
		RecoverPasswordRequest recover = new RecoverPasswordRequest();
		recover.setUserId(erin);
		recover.setCardId(cardId);
		// Recovery with this card number is refused, but the request is still sent and its query
		// checked.
		recover.setCardNum("88888888");
		recover.setPassword(RsaUtils.rsaEncrypt("9900", key));
		assertFalse(new RecoverPasswordTask(a).fetch(recover).isSuccess());
		UnbindCardRequest unbind = new UnbindCardRequest();
		unbind.setUserId(erin);
		unbind.setCardId(cardId);
		unbind.setPassword(RsaUtils.rsaEncrypt("7788", key));
		assertTrue(new UnbindCardTask(a).fetch(unbind).isSuccess());
		assertNoPasswordInUrls();
	}

	private void assertNoPasswordInUrls() {
		for (String query : server.queries()) {
			// Each query is lowercased, so any casing of "password" fails the test, and
			// String.valueOf turns a null query into "null" instead of throwing.
			assertFalse(query, String.valueOf(query).toLowerCase().contains("password"));
		}
	}
}

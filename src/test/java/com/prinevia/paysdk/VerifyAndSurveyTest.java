/*
 * Robolectric tests that drive PrineViaMainActivity against a local PayServer, started fresh for
 * each test with the same secret that signs the requests. The verification tests create a server
 * order through a signed preorder GET and let a callback settle it. They then hand a processing
 * PaymentResult to PrineVia.verifyOrder and run the activity that call starts. The cancel tests
 * open the channel list with action code 0 and dismiss it, once with the server's survey on and
 * once with it off. Every wait goes through await, and each test ends by reading the finished
 * activity's result code and extras.
 */
package com.prinevia.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.questionnaire.QuestionnaireWebFragment;
import com.prinevia.sdk.HttpClient;
import com.prinevia.sdk.PreOrderResponse;
import com.prinevia.sdk.PreOrderRequest;
import com.prinevia.sdk.ResourceIds;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class VerifyAndSurveyTest {
	/**
	 * One string both starts the server and signs every request and order here, so the server
	 * accepts the signatures it checks.
	 */
	private static final String SECRET = "verify-secret";
	private PayServer server;
	private PrineViaMainActivity main;

	@Before
	public void setUp() throws Exception {
		// A new server per test means lastOrderId and paths only reflect calls made in the current
		// test.
		server = PayServer.start(SECRET);
		server.pointSdkHere();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * System.nanoTime makes each built order carry a distinct cp order id. The other fields are
	 * fixed, so only that id differs between orders.
	 */
	private static Order order() {
		Order order = new Order();
		order.setOrderID("cp-" + System.nanoTime());
		order.setProductName("Gems");
		order.setAmount(1.5);
		order.setCurrency("USD");
		order.setCountry("US");
		order.setCpUserId("cp-user-1");
		order.setCpOrderTime("2024-01-01 10:00:00");
		order.setAppSecret(SECRET);
		return order;
	}

	/** Runs the main looper (its clock included) and the background tasks until done holds. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// idleFor moves only the main looper's clock, so the real sleep gives background threads
		// time to answer. At most 300 rounds of 500 ms of looper time give 150 s simulated and
		// about 9 s of real sleep.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(30);
		}
		// Repeating the check here fails the test when the rounds run out before the condition
		// holds.
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Places an order on the server, lets the server settle it, then verifies it the way the caller
	 * does, until the activity finishes.
	 */
	private void verify(Consumer<String> settle) throws Exception {
		Order order = order();
		PreOrderRequest preorder = new PreOrderRequest();
		preorder.setAppId("YOUR_APP_ID");
		preorder.setCpOrderId(order.getOrderID());
		preorder.setReceivableAmount(order.getAmount());
		preorder.setCurrency(order.getCurrency());
		preorder.setCountryCode(order.getCountry());
		preorder.setProductName(order.getProductName());
		preorder.setSign(preorder.buildSign(SECRET));
		// The GET reply's user info yields, through getChannelName, the server order id that
		// settle receives and that the result must carry.
		String orderId = new PreOrderResponse(HttpClient.getInstance().get(preorder.toUrl())).getUserInfo().getChannelName();
		settle.accept(orderId);
		// This is the state a caller holds before verifying: the server id, the original order and
		// a processing state.
		PaymentResult earlier = new PaymentResult();
		earlier.setCyOrderId(orderId);
		earlier.setOrder(order);
		earlier.setPaymentState(PaymentState.STATUS_PROCESSING);

		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		PrineVia.verifyOrder(caller, earlier);
		// verifyOrder only starts an activity for a result with REQUEST_VERIFY_ORDER, so the test
		// builds PrineViaMainActivity from that captured intent to run the verification itself.
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(PrineVia.REQUEST_VERIFY_ORDER, started.requestCode);
		main = Robolectric.buildActivity(PrineViaMainActivity.class, started.intent).setup().get();
		await(main::isFinishing);
	}

	@Test
	public void verifyingAPaidOrderReturnsItPaid() throws Exception {
		// A paid order must come back with result code 200 and a STATUS_FULL result that carries
		// the same server order id.
		verify(server::markPaid);
		assertEquals(200, shadowOf(main).getResultCode());
		PaymentResult result = (PaymentResult) shadowOf(main).getResultIntent().getSerializableExtra("result");
		assertEquals(PaymentState.STATUS_FULL, result.getPaymentState());
		assertEquals(server.lastOrderId(), result.getCyOrderId());
	}

	@Test
	public void verifyingAPendingOrderEndsAsFailureAfterThePolls() throws Exception {
		// Leaving the order unsettled makes the activity keep polling. The test expects exactly
		// six calls to the query endpoint before it gives up with 201 and PAYMENT_FAILED.
		verify(orderId -> { });
		assertEquals(201, shadowOf(main).getResultCode());
		assertEquals(PaymentErrorCode.PAYMENT_FAILED, shadowOf(main).getResultIntent().getSerializableExtra("ec"));
		assertEquals(6, server.paths().stream().filter("/api/order/query.htm"::equals).count());
	}

	@Test
	public void verifyingAFailedOrderEndsTheActivityWithPaymentFailed() throws Exception {
		// A failed order ends with 201 and PAYMENT_FAILED. No poll count is checked here.
		verify(server::markFailed);
		assertEquals(201, shadowOf(main).getResultCode());
		assertEquals(PaymentErrorCode.PAYMENT_FAILED, shadowOf(main).getResultIntent().getSerializableExtra("ec"));
	}

	/** Starts a payment and cancels it from the channel list. */
	private void payAndCancel() throws Exception {
		// Action code 0 with an order extra starts a payment. The dialog fragment tagged "payment"
		// only appears after the server answers, hence the await before the dismiss view is
		// clicked.
		main = Robolectric.buildActivity(PrineViaMainActivity.class, new Intent()
				.putExtra("action_code", 0).putExtra("order", order())).setup().get();
		await(() -> main.getSupportFragmentManager().findFragmentByTag("payment") != null);
		DialogFragment channels = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("payment");
		channels.getDialog().findViewById(ResourceIds.getViewId(main, "com_prinevia_paysdk_dialog_dismiss")).performClick();
	}

	@Test
	public void cancelWithSurveyOpensTheQuestionnaireAndBackCancels() throws Exception {
		// With the survey on, cancelling does not finish the activity. It shows
		// QuestionnaireWebFragment loading the server's survey page for the last order id, and
		// only the back key then ends it with USER_CANCELED.
		server.setSurvey(true);
		payAndCancel();
		await(() -> main.getSupportFragmentManager().findFragmentByTag("Questionnaire") != null);
		Fragment questionnaire = main.getSupportFragmentManager().findFragmentByTag("Questionnaire");
		assertTrue(questionnaire instanceof QuestionnaireWebFragment);
		WebView page = (WebView) questionnaire.getView().findViewById(ResourceIds.getViewId(main, "webpage"));
		assertEquals(server.baseUrl() + "/survey/page.htm?orderId=" + server.lastOrderId(),
				shadowOf(page).getLastLoadedUrl());
		assertFalse(main.isFinishing());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		await(main::isFinishing);
		assertEquals(201, shadowOf(main).getResultCode());
		assertEquals(PaymentErrorCode.USER_CANCELED, shadowOf(main).getResultIntent().getSerializableExtra("ec"));
	}

	@Test
	public void cancelWithoutSurveyFinishesAtOnce() throws Exception {
		// With the survey off, cancelling finishes at once with USER_CANCELED and never asks the
		// survey check endpoint.
		payAndCancel();
		await(main::isFinishing);
		assertEquals(201, shadowOf(main).getResultCode());
		assertEquals(PaymentErrorCode.USER_CANCELED, shadowOf(main).getResultIntent().getSerializableExtra("ec"));
		assertFalse(server.paths().contains("/api/survey/check.htm"));
	}
}

/*
 * Checks the SDK core against a local PayServer: init and event upload, the shared HttpClient, the
 * signed preorder, trace and query cycle of an order, parsing of error replies, the app id lookup,
 * and two UI pieces. Every test starts a server with SECRET and points the SDK at it before doing
 * anything else. waitFor idles the main looper and sleeps between polls, so background tasks and
 * the replies they post to the main thread get to finish.
 */
package com.prinevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.prinevia.paysdk.Environment;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.ui.MaxWidthLinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import payserver.PayServer;

/** SDK start, HTTP and the order life cycle against the replacement server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
	/**
	 * The same value signs the requests built by hand here and lets the server check them.
	 */
	private static final String SECRET = "YOUR_APP_SECRET";
	private PayServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = PayServer.start(SECRET);
		server.pointSdkHere();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Up to 200 polls, 50 ms apart, about 10 s; a Callable is used so that conditions may throw
	 * checked exceptions.
	 */
	private void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	@Test
	public void initUsesLiveAndUploadsDeviceInfoAndCachedEvents() throws Exception {
		// One event is tracked into a cleared cache, and the test waits until exactly one cache
		// file exists, so init has this one event to upload.
		EventTracker.getInstance().reset();
		EventTracker.getInstance().track(new EventLog(101));
		FileUtils.getInstance().clearCache(app, false);
		waitFor(() -> FileUtils.getCacheFiles(app) != null && FileUtils.getCacheFiles(app).length == 1);

		PrineVia.init(app);

		// Without any other setting, init must select the LIVE environment.
		assertEquals(Environment.LIVE, PrineVia.getInstance().getEnvironment());
		waitFor(() -> server.paths().contains("/api/device/info.htm") && server.paths().contains("/api/log/upload.htm"));
		// Once uploaded, the cached event file is gone, and the uploaded body carries event code
		// 101.
		waitFor(() -> FileUtils.getCacheFiles(app).length == 0);
		assertTrue(server.uploads().toString().contains("\"eventCode\":101"));
	}

	@Test
	public void httpClientGetsAndPostsOnLoopback() throws Exception {
		String json = HttpClient.getInstance().get(server.baseUrl() + "/api/account/getBalance.htm?cyUserId=nobody&language=en_US");
		assertTrue(json.contains("\"code\""));
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		// The values contain a space, a plus sign, quotes, braces and an ampersand, to check that
		// form encoding reaches the server unchanged.
		form.add(new BasicNameValuePair("errorCode", "E 1+1"));
		form.add(new BasicNameValuePair("errorMsg", "{\"a\":\"b&c\"}"));
		HttpClient.getInstance().post(app, BaseApi.monitorUrl, form);
		assertEquals("E 1+1", server.errorReports().get(0).get("errorCode"));
		assertEquals("{\"a\":\"b&c\"}", server.errorReports().get(0).get("errorMsg"));
	}

	@Test
	public void orderIsPendingUntilTheServerMarksItPaid() throws Exception {
		PreOrderRequest pre = new PreOrderRequest();
		pre.setAppId(Utils.getAppId(app));
		pre.setCountryCode("US");
		pre.setCurrency("USD");
		pre.setCpOrderId("cp-1");
		pre.setReceivableAmount(0.99);
		pre.setProductName("COINS_10K");
		pre.setProductDetail("");
		pre.setSign(pre.buildSign(SECRET));
		PreOrderResponse preorder = new PrePlaceOrderTask(app).doRequest(pre);
		assertEquals(0, preorder.getCode());
		PaymentConfig data = preorder.getUserInfo();

		ChannelInfo channel = null;
		// Takes the first channel with method 1 whose title is not "-1".
		for (ChannelGroup group : preorder.getChannelContainer().getGroups())
			for (ChannelInfo c : group.getChannels())
				if (c.getChannelMethod() == 1 && channel == null && !"-1".equals(c.getTitle()))
					channel = c;
		PaymentOrderRequest payment = new PaymentOrderRequest();
		// The payment amount is the chosen channel's rate, and country and currency come from the
		// preorder's channel container.
		payment.setReceivableAmount(channel.getRate());
		payment.setChannelId(channel.getChannelId());
		payment.setCountryCode(preorder.getChannelContainer().getCountry());
		payment.setCurrency(preorder.getChannelContainer().getCurrency());
		// The value from getChannelName is used as the order id here, in the query and in
		// markPaid.
		payment.setCyOrderId(data.getChannelName());
		payment.setAppId(Utils.getAppId(app));
		payment.setCyUserId(data.getCyUserId());
		payment.setProductName("COINS_10K");
		payment.setSign(payment.buildSign(SECRET));
		OrderResponse trace = new MakeTraceTask(app).doRequest(payment);
		assertTrue(trace.isSuccess());

		OrderQueryRequest query = new OrderQueryRequest();
		query.setOrderId(data.getChannelName());
		query.setAppId(Utils.getAppId(app));
		query.setOid(EventTracker.getInstance().operateId);
		query.setSerialId(trace.getSerialId());
		// The query is signed with computeSign, not with the buildSign the two requests above use.
		query.setSign(query.computeSign(SECRET));
		OrderInfo info = new QueryOrderTask(app).doRequest(query);
		// Before markPaid the order reads as processing and not paid; afterwards it reads as both
		// paid and consumed.
		assertEquals(PaymentState.STATUS_PROCESSING, info.getPaymentState());
		assertFalse(info.isPaid());

		server.markPaid(data.getChannelName());
		info = new QueryOrderTask(app).doRequest(query);
		assertTrue(info.isPaid());
		assertTrue(info.isConsumed());

		// A query signed with another secret is refused with code -1.
		query.setSign(query.computeSign("wrong secret"));
		assertEquals(-1, new QueryOrderTask(app).doRequest(query).getCode());
	}

	@Test
	public void errorRepliesWithoutTheirDataKeepTheirCode() throws Exception {
		String error = "{\"code\":1002,\"msg\":\"Unknown order\"}";
		assertEquals(1002, new OrderInfo(error).getCode());
		assertEquals("Unknown order", new PaymentStatusResponse(error).getMessage());
		assertEquals("", new ShortCodeResponse(error).getShortCode());
		// VoucherResponse reads a pipe-separated reply and keeps the part before the pipe as its
		// code.
		assertEquals("02", new VoucherResponse("02|Invalid merchant").getCode());
		// A reply that is not JSON, and an empty JSON object, both read as code 999.
		assertEquals(999, new CardPaymentResponse("Bad gateway").getCode());
		assertEquals(999, new CardPaymentResponse("{}").getCode());
		String noCategories = "{\"code\":0,\"data\":{},\"channelContainer\":{}}";
		// A channel container with no groups gives an empty list rather than null.
		assertTrue(new PreOrderResponse(noCategories).getChannelContainer().getGroups().isEmpty());
	}

	@Test
	public void theAppIdIsReadFromTheMetaDataNamedByAppId() throws Exception {
		// The private static cachedAppId is set by reflection before the lookup, so the result
		// cannot come from a value an earlier test stored there.
		java.lang.reflect.Field cached = Utils.class.getDeclaredField("cachedAppId");
		cached.setAccessible(true);
		cached.set(null, "");
		assertEquals("YOUR_APP_ID", Utils.getAppId(app));
	}

	@Test
	public void aLayoutWiderThanTheCapMeasuresItsChildrenAtTheCap() {
		MaxWidthLinearLayout layout = new MaxWidthLinearLayout(app, Robolectric.buildAttributeSet().build());
		View child = new View(app);
		layout.addView(child, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 10));
		// The parent offers an exact 5000 px width; the layout must measure narrower, and its
		// MATCH_PARENT child must get the same capped width.
		layout.measure(View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertTrue(layout.getMeasuredWidth() < 5000);
		assertEquals(layout.getMeasuredWidth(), child.getMeasuredWidth());
	}

	@Test
	public void aRecreatedUserCentreHasOneRootAndBackThereFinishes() {
		Intent intent = new Intent(app, UserCenterActivity.class).putExtra("cyuserid", "nobody")
				.putExtra("amount", "0.99").putExtra("currency", "USD");
		ActivityController<UserCenterActivity> centre = Robolectric.buildActivity(UserCenterActivity.class, intent).setup();
		// Idling the looper after setup and again after recreate lets pending fragment
		// transactions run, so the back stack count is read once it has settled.
		ShadowLooper.idleMainLooper();
		centre.recreate();
		ShadowLooper.idleMainLooper();
		// One back stack entry after recreation means the root fragment was not added twice; back
		// from that root must finish the activity.
		assertEquals(1, centre.get().getSupportFragmentManager().getBackStackEntryCount());
		centre.get().onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(centre.get().isFinishing());
	}
}

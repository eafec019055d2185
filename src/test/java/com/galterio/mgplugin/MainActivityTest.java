/*
 * Drives MainActivity, the activity the game calls into, under Robolectric and checks what each
 * call leaves behind. Those traces are analytics strings in UMGameAgent.events, (object, method,
 * argument) arrays in UnityPlayer.messages, load and show calls in Interstitial.events, and
 * activities started for a result. Every test starts a PayServer on loopback that the SDK is
 * pointed at and clears the three static recorders, and the server is stopped afterwards.
 * Purchases are finished by passing a result back through receiveResult, so the test itself plays
 * the payment or billing screen the request targets.
 */
package com.galterio.mgplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.android.easy2pay.Easy2Pay;
import com.ninegame.payment.sdk.SDKCore;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.umeng.analytics.game.UMGameAgent;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ads.Interstitial;
import mp.MpActivity;
import mp.MpUtils;
import payserver.PayServer;

/** The game's calls into the plug-in activity (jobs A1-A12). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Loopback payment server, new for each test; pointSdkHere sends the SDK's requests to it, so
	 * tests can assert on the paths it received.
	 */
	private PayServer server;

	@Before
	public void setUp() throws Exception {
		server = PayServer.start("YOUR_APP_SECRET");
		server.pointSdkHere();
		// These recorders are static lists that outlive a test, so they are emptied first;
		// otherwise an earlier test's events could satisfy this test's assertions.
		UMGameAgent.events.clear();
		UnityPlayer.messages.clear();
		Interstitial.events.clear();
	}

	@After
	public void tearDown() {
		// Runs in @After, so the server is stopped even when a test's assertion fails.
		server.stop();
	}

	/**
	 * The SIM country and device id are set on the shadow TelephonyManager before the activity is
	 * built, because setup (create, start, resume) already reads them for the deviceinfo event and
	 * prices; an empty country leaves prices to the locale.
	 */
	private MainActivity start(String simCountry) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimCountryIso(simCountry);
		shadowOf(tm).setDeviceId("356938035643809");
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * True when any recorded event begins with prefix; events look like "deviceinfo {...}" or
	 * "PayFailed {errorCode=...}", so a prefix can pin the event name and its first field.
	 */
	private boolean hasEvent(String prefix) {
		for (String event : UMGameAgent.events)
			if (event.startsWith(prefix))
				return true;
		return false;
	}

	@Test
	public void startUpSendsDeviceInfoWithTheSimCountry() {
		start("br");
		String events = UMGameAgent.events.toString();
		// The whole event list is the failure message, so a missing field shows everything that
		// was logged.
		assertTrue(events, hasEvent("deviceinfo {") && events.contains("DeviceCountry=br") && events.contains("DeviceId=356938035643809"));
	}

	@Test
	public void pricesFollowTheSimCountryElseTheLocale() {
		MainActivity main = start("br");
		// A br SIM gives reais prices, and an item missing from the table comes back as the string
		// 999999; getUCPrice reads another table, which stays in rupees even with this br SIM.
		assertEquals("R$ 2.85", main.getPrice("COINS_10K"));
		assertEquals("R$ 9.99", main.getPrice("MAX_POWERUP"));
		assertEquals("999999", main.getPrice("SWORD"));
		assertEquals("INR 99", main.getUCPrice("COINS_150K"));
		assertEquals("999999", main.getUCPrice("SWORD"));
	}

	@Test
	@Config(qualifiers = "th-rTH")
	public void withoutSimCountryThePriceFollowsTheLocale() {
		// With an empty SIM country the th-rTH locale from @Config decides, so FULL_LIFE is priced
		// in baht.
		assertEquals("\u0e3f 52.43", start("").getPrice("FULL_LIFE"));
	}

	@Test
	public void initForCyStartsTheSdkAndAdsAlternateUnits() throws Exception {
		MainActivity main = start("us");
		main.initMGPlugin("CY");
		// The device-info request runs off the test thread, so the loop polls up to 100 times at
		// 50 ms, about five seconds, for the path to show up.
		for (int i = 0; i < 100 && !server.paths().contains("/api/device/info.htm"); i++)
			Thread.sleep(50);
		assertTrue(server.paths().contains("/api/device/info.htm"));

		// After init for BD, three showAdmob calls alternate the two unit ids, each load followed
		// by its show; the main looper is idled before checking so work queued on it has run.
		main.initMGPlugin("BD");
		main.showAdmob();
		main.showAdmob();
		main.showAdmob();
		ShadowLooper.idleMainLooper();
		assertEquals("[load YOUR_ADMOB_UNIT_ID, show YOUR_ADMOB_UNIT_ID, load YOUR_ADMOB_UNIT_ID_2, show YOUR_ADMOB_UNIT_ID_2,"
				+ " load YOUR_ADMOB_UNIT_ID, show YOUR_ADMOB_UNIT_ID]", Interstitial.events.toString());
	}

	@Test
	public void buyWithPrineViaSendsTheItemToUnityOrShowsTheError() {
		MainActivity main = start("us");
		main.initMGPlugin("CY");
		// upaybyCY starts PrineViaMainActivity for a result with request code 1000 and an Order in
		// the order extra that carries 14 prices.
		main.upaybyCY("COINS_10K", "Shop", "OnBought", "4");
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1000, request.requestCode);
		assertEquals(PrineViaMainActivity.class.getName(), request.intent.getComponent().getClassName());
		Order order = (Order) request.intent.getSerializableExtra("order");
		assertEquals(14, order.getPriceList().size());

		// Result code 200 with a PaymentResult whose order names the product makes MainActivity
		// send (object, method, product) to UnityPlayer and log PayComplete.
		PaymentResult result = new PaymentResult();
		order.setProductName("COINS_10K");
		result.setOrder(order);
		shadowOf(main).receiveResult(request.intent, 200, new Intent().putExtra("result", result));
		assertArrayEquals(new String[] { "Shop", "OnBought", "COINS_10K" }, UnityPlayer.messages.get(0));
		assertTrue(hasEvent("PayComplete"));

		// Result code 201 with a PaymentErrorCode in ec shows a toast, logs PayFailed with that
		// code and sends nothing new, so UnityPlayer still holds one message.
		shadowOf(main).receiveResult(request.intent, 201, new Intent().putExtra("ec", PaymentErrorCode.PAYMENT_FAILED));
		assertEquals("Payment Failed :PAYMENT_FAILED", ShadowToast.getTextOfLatestToast());
		assertTrue(hasEvent("PayFailed {errorCode=PAYMENT_FAILED"));
		assertEquals(1, UnityPlayer.messages.size());
	}

	/**
	 * Buys with upaybyBD, then really runs the MpActivity the request targets and passes its
	 * result code and intent back to MainActivity; the outcome therefore follows
	 * MpActivity.nextStatus.
	 */
	private void fortumo(MainActivity main, String item) {
		main.upaybyBD(item, "Shop", "OnBought", "2");
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(30001, request.requestCode);
		Activity billing = Robolectric.buildActivity(MpActivity.class, request.intent).setup().get();
		shadowOf(main).receiveResult(request.intent, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
	}

	@Test
	public void buyWithFortumoSendsTheItemOnlyWhenBilled() {
		MainActivity main = start("us");
		main.initMGPlugin("BD");
		// Without a billed status the purchase sends nothing to UnityPlayer and logs PayFailed.
		fortumo(main, "COINS_10K");
		assertTrue(UnityPlayer.messages.isEmpty());
		assertTrue(hasEvent("PayFailed {"));

		// With nextStatus set to billed, the next MpActivity run reports success and the item
		// reaches UnityPlayer.
		MpActivity.nextStatus = MpUtils.STATUS_BILLED;
		fortumo(main, "COINS_150K");
		assertArrayEquals(new String[] { "Shop", "OnBought", "COINS_150K" }, UnityPlayer.messages.get(0));

		main.upaybyBD("COINS_10K", "Shop", "OnBought", "2");
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		// A cancelled billing screen is logged as PayFailed with the error code user cancel.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
		assertTrue(hasEvent("PayFailed {errorCode=user cancel"));

		main.upaybyBD("SWORD", "Shop", "OnBought", "2");
		// SWORD has no price in the table, so upaybyBD starts no billing activity at all.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void ucAnd7kOnlyKeepTheCall() {
		MainActivity main = start("in");
		main.upaybyUC("COINS_10K", "Shop", "OnBought", "1");
		main.uinit7K();
		main.upayby7K("COINS_10K", "Shop", "OnBought", "1");
		// upaybyUC, uinit7K and upayby7K start no activity and send nothing to UnityPlayer.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void levelsHummermobiAndLifecycleReachTheirSdks() {
		// Built directly rather than through start, so the shadow telephony keeps its defaults;
		// the controller is kept to drive pause, stop and destroy.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.startLevel("1");
		main.failLevel("1");
		main.finishLevel("2");
		main.initHummermobi();
		// initHummermobi must hand the same key to the getInstance of both com.nx.a.m and
		// com.ose.a.m.
		assertEquals("YOUR_HUMMERMOBI_TEST_KEY", com.nx.a.m.getInstance(main).key);
		assertEquals("YOUR_HUMMERMOBI_TEST_KEY", com.ose.a.m.getInstance(main).key);
		// Tearing down must log onPause and onKillProcess and leave this activity in
		// SDKCore.exitedFrom.
		controller.pause().stop().destroy();
		String events = UMGameAgent.events.toString();
		assertTrue(events, events.contains("startLevel 1, failLevel 1, finishLevel 2"));
		assertTrue(events, events.contains("onPause") && events.contains("onKillProcess"));
		assertSame(main, SDKCore.exitedFrom);
	}
}

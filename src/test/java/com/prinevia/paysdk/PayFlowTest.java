package com.prinevia.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class PayFlowTest {
	private static final String SECRET = "YOUR_APP_SECRET";
	private PayServer server;

	@Before
	public void setUp() throws Exception {
		ShadowLog.stream = System.out;
		server = PayServer.start(SECRET);
		server.pointSdkHere();
		server.setPolling(3, 2, 100);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static Order order() {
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
		order.setAppSecret(SECRET);
		order.setCpOrderTime("2024-01-01 10:00:00");
		return order;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(30);
		}
		assertTrue(done.getAsBoolean());
	}

	private PrineViaMainActivity start(boolean mobile, Order order) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		if (mobile)
			PrineVia.payWithMobile(host, order);
		else
			PrineVia.pay(host, order);
		Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(PrineViaMainActivity.class, intent).setup().get();
	}

	@Test
	public void explore() throws Exception {
		PrineViaMainActivity main = start(false, order());
		await(() -> main.getSupportFragmentManager().findFragmentByTag("payment") != null || main.isFinishing());
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			System.out.println("FRAG " + f);
		System.out.println("PATHS " + server.paths());
	}
}

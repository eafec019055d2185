package com.galterio.mgplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prinevia.paysdk.PrineViaMainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

/**
 * The start of the program: plays the Unity game's part against MainActivity, with the SDK
 * pointed at the replacement payment server on loopback. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	@Test
	public void play() throws Exception {
		PayServer server = PayServer.start("YOUR_APP_SECRET");
		server.pointSdkHere();
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			main.initMGPlugin("CY");
			for (String item : new String[] { "COINS_10K", "UNLOCK_WEAPONS", "MAX_POWERUP", "COINS_150K" })
				System.out.println("price of " + item + ": " + main.getPrice(item));
			main.startLevel("1");
			main.upaybyCY("COINS_10K", "Shop", "OnBought", "1");

			ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
			System.out.println("payment screen: " + started.intent.getComponent().getClassName()
					+ " for request " + started.requestCode);
			PrineViaMainActivity payment = Robolectric.buildActivity(PrineViaMainActivity.class, started.intent).setup().get();
			for (int i = 0; i < 400 && !payment.isFinishing(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			ShadowActivity paymentShadow = shadowOf(payment);
			System.out.println("server saw: " + server.paths());
			System.out.println("payment result: " + paymentShadow.getResultCode() + " "
					+ (paymentShadow.getResultIntent() == null ? "" : paymentShadow.getResultIntent().getExtras()));
			shadowOf(main).receiveResult(started.intent, paymentShadow.getResultCode(), paymentShadow.getResultIntent());
			for (String[] message : UnityPlayer.messages)
				System.out.println("UnitySendMessage(" + String.join(", ", message) + ")");
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop();
		}
	}
}

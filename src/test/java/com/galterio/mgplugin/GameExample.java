package com.galterio.mgplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.sdk.ChannelInfo;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
			// Until the payment screen finishes or waits for the player: the channel list or a channel's own dialog.
			View shown = null;
			for (int i = 0; i < 300 && !payment.isFinishing() && (shown = choice(payment)) == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
			System.out.println("server saw: " + server.paths());
			if (shown != null) {
				List<String> texts = new ArrayList<>();
				texts(shown, texts);
				System.out.println("payment screen shows: " + String.join(" | ", texts));
				return;
			}
			ShadowActivity paymentShadow = shadowOf(payment);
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

	/** The dialog the player has to act on: one shown with a shown button or channel logo; null while none is. */
	private static View choice(PrineViaMainActivity payment) {
		for (Fragment fragment : payment.getSupportFragmentManager().getFragments()) {
			View view = fragment.getView();
			if (fragment instanceof DialogFragment && view != null && view.isShown() && actionable(view))
				return view;
		}
		return null;
	}

	private static boolean actionable(View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (actionable(((ViewGroup) view).getChildAt(i)))
					return true;
			return false;
		}
		return view.isShown() && (view instanceof Button || view.getTag() instanceof ChannelInfo);
	}

	/** The texts a player reads, and the channel names the logos stand for, in screen order. */
	private static void texts(View view, List<String> texts) {
		if (!view.isShown())
			return;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), texts);
		else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString().trim().replace("\n", " "));
		else if (view.getTag() instanceof ChannelInfo)
			texts.add(((ChannelInfo) view.getTag()).getChannelName());
	}
}

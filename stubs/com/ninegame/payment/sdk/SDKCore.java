package com.ninegame.payment.sdk;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the 9game payment SDK core: only exitSDK is called; it keeps the activity it was given. */
public class SDKCore {

	public static Activity exitedFrom;

	public static void exitSDK(Activity activity) {
		exitedFrom = activity;
		Log.d("SDKCore", "exitSDK " + activity);
	}
}

package com.prinevia.sdk;

import android.content.Context;
import android.util.Log;

public final class LogUtils {
	private static final String TAG = "PrineVia";

	/**
	 * Throws a NullPointerException with the given message when the object is null.
	 */
	public static void checkNotNull(Object object, String message) {
		if (object == null) {
			throw new NullPointerException(message);
		}
	}

	public static void d(Context context, String msg) {
		Log.d(TAG, msg);
	}
}

/*
 * Thin wrappers over android.util.Log at the verbose, error, debug and info levels. String.valueOf
 * turns a null message into the text "null" before it is logged.
 */
package com.prinevia.paysdk.utils;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Log helpers of the SDK.
 */
public final class DebugUtils {
	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void log(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	/**
	 * Renders the throwable's full stack trace into a string rather than printing it to a stream.
	 */
	public static String printStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}

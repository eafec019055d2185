package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the UMeng game analytics agent. Nothing is sent anywhere: each call is kept in
 * {@link #events} as text ("init", "PayComplete {Country=..}", "startLevel 3", "onPause", ...)
 * and logged when debug mode is on.
 */
public class UMGameAgent {

	public static final List<String> events = new ArrayList<>();
	private static boolean debugMode;

	public static void setDebugMode(boolean on) {
		debugMode = on;
	}

	public static void init(Context context) {
		record("init");
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		record(eventId + " " + map);
	}

	public static void startLevel(String level) {
		record("startLevel " + level);
	}

	public static void failLevel(String level) {
		record("failLevel " + level);
	}

	public static void finishLevel(String level) {
		record("finishLevel " + level);
	}

	public static void onPause(Context context) {
		record("onPause");
	}

	public static void onResume(Context context) {
		record("onResume");
	}

	public static void onKillProcess(Context context) {
		record("onKillProcess");
	}

	private static void record(String event) {
		events.add(event);
		if (debugMode) {
			Log.d("UMGameAgent", event);
		}
	}
}

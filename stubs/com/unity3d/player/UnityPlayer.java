package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity player's bridge to the game scene. No scene runs here, so each message
 * is kept in {@link #messages} as {gameObject, method, message} and logged.
 */
public class UnityPlayer {

	public static final List<String[]> messages = new ArrayList<>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		messages.add(new String[] {gameObject, method, message});
		Log.d("UnityPlayer", gameObject + "." + method + "(" + message + ")");
	}
}

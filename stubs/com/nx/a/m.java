package com.nx.a;

import android.content.Context;

/** Stand-in for a Hummermobi SDK entry point (the caller uses its short class name m): one instance that keeps the key it is given. */
public class m {

	private static m instance;
	public String key;

	public static synchronized m getInstance(Context context) {
		if (instance == null) {
			instance = new m();
		}
		return instance;
	}

	public void setKey(String key) {
		this.key = key;
	}
}

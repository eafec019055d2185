package com.prinevia.sdk;

import android.support.v4.app.Fragment;

public abstract class BaseFragment2 extends Fragment {
	/**
	 * Each payment screen decides for itself when it counts as ready.
	 */
	public abstract boolean isReady();
}

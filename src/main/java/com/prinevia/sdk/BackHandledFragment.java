package com.prinevia.sdk;

import android.support.v4.app.Fragment;

public abstract class BackHandledFragment extends Fragment {
	/**
	 * Each payment screen handles the back key itself and returns true when it has taken it.
	 */
	public abstract boolean onBackPressed();
}

package com.galterio.mgplugin;

import android.app.Activity;
import android.util.Log;

import ads.Interstitial;

/**
 * Ad wrapper used by MainActivity. Only the interstitial is used: requestInterstitial loads one
 * interstitial for the interstitial unit and shows it once loaded. The banner arguments
 * (unit, size) and the last two arguments are taken as MainActivity passes them; no banner is
 * requested.
 */
public class AdMob {

	public final String LOG_TAG = "AdMob";

	private Activity mActivity;
	private String mInterstitialUnitId;

	public AdMob(Activity activity, String bannerUnitId, String bannerSize, boolean showBanner,
			String interstitialUnitId, String testDeviceId, boolean testMode) {
		mActivity = activity;
		mInterstitialUnitId = interstitialUnitId;
	}

	public void requestInterstitial(){
		Log.d(LOG_TAG, "requestInterstitial " + mInterstitialUnitId);
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Interstitial interstitial = new Interstitial(mInterstitialUnitId);
				interstitial.load();
				if (interstitial.isLoaded()) {
					interstitial.show();
				}
			}
		});
	}
}

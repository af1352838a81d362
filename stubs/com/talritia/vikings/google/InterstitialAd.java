package com.talritia.vikings.google;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the interstitial ad service: the ad network is not part of this project, so the
 * request is only logged and nothing is shown.
 */
public class InterstitialAd {

	public static void show(Activity activity) {
		Log.i("InterstitialAd", "interstitial ad requested by " + activity.getPackageName());
	}
}

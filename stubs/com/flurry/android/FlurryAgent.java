package com.flurry.android;

import android.util.Log;

/**
 * Stand-in for the Flurry analytics SDK, which is not served by a public registry: events are only
 * logged.
 */
public class FlurryAgent {

	public static void logEvent(String eventId) {
		Log.i("FlurryAgent", "event " + eventId);
	}
}

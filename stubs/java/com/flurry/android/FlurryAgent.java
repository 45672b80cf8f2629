// Stand-in for the Flurry analytics SDK (an analytics service, not rebuilt here): it logs what it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

	public static final String LOG_TAG = "FlurryAgent";

	public static void setUserId(String userId) {
		Log.d(LOG_TAG, "setUserId " + userId);
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d(LOG_TAG, "onStartSession " + context.getPackageName() + " " + apiKey);
	}

	/**
	 * Only writes to the Android log here; the Flurry SDK sends events to Flurry.
	 */
	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.d(LOG_TAG, "logEvent " + eventId + " " + parameters);
	}
}

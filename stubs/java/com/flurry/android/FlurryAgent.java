// Stand-in for the Flurry analytics agent (an analytics service that cannot be had here): it
// only writes each session start and end to the log. Not the real SDK.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
		Log.i("FlurryAgent", "session started");
	}

	public static void onEndSession(Context context) {
		Log.i("FlurryAgent", "session ended");
	}
}

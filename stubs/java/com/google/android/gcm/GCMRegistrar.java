// Stand-in for Google's GCM push client (a push service that cannot be had here): register makes
// a registration id and keeps it in the app's preferences; nothing is sent anywhere. Not the
// real library.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}

	public static void checkDevice(Context context) {
	}

	public static void checkManifest(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = UUID.randomUUID().toString();
		prefs(context).edit().putString("regId", regId).commit();
		Log.i("GCMRegistrar", "registered " + regId);
	}
}

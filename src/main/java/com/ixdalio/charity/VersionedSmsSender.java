package com.ixdalio.charity;

import android.app.PendingIntent;

/**
 * Sends an SMS through the SmsManager that the running Android version has.
 */
public abstract class VersionedSmsSender {

	public abstract void sendTextMessage(String destinationAddress, String scAddress, String text,
			PendingIntent sentIntent, PendingIntent deliveryIntent);
}

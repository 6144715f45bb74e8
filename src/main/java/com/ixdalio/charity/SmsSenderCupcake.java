/*
 * Sends the text through the deprecated gsm SmsManager, passing every argument on unchanged. The
 * annotation silences the deprecation warning for that call.
 */
package com.ixdalio.charity;

import android.app.PendingIntent;

@SuppressWarnings("deprecation")
public class SmsSenderCupcake extends VersionedSmsSender {

	@Override
	public void sendTextMessage(String destinationAddress, String scAddress, String text,
			PendingIntent sentIntent, PendingIntent deliveryIntent) {
		android.telephony.gsm.SmsManager.getDefault().sendTextMessage(destinationAddress, scAddress,
				text, sentIntent, deliveryIntent);
	}
}

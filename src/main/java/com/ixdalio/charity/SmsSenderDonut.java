/*
 * Sends the text through the default android.telephony.SmsManager, passing all five arguments on
 * unchanged.
 */
package com.ixdalio.charity;

import android.app.PendingIntent;
import android.telephony.SmsManager;

public class SmsSenderDonut extends VersionedSmsSender {

	@Override
	public void sendTextMessage(String destinationAddress, String scAddress, String text,
			PendingIntent sentIntent, PendingIntent deliveryIntent) {
		SmsManager.getDefault().sendTextMessage(destinationAddress, scAddress, text, sentIntent,
				deliveryIntent);
	}
}

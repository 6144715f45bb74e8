// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): authorize signs in
// at once and hands the listener a Bundle with a made-up access token. Not the real SDK.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	private final String mAppId;
	private String mAccessToken;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAccessToken = mAppId + "-" + Long.toHexString(System.nanoTime());
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String getAccessToken() {
		return mAccessToken;
	}
}

// Stand-in for the Facebook SDK's error. Not the real SDK.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}

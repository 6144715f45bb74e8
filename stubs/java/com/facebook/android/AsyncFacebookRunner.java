// Stand-in for the Facebook SDK's request runner: takes a post on its own thread and answers
// the listener with the new post's id. Nothing leaves this machine. Not the real SDK.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicLong;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(FacebookError e, Object state);
	}

	private static final AtomicLong sPostIds = new AtomicLong(1000);
	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			public void run() {
				String token = parameters.getString("access_token");
				if (token == null || !token.equals(mFacebook.getAccessToken()))
					listener.onFacebookError(new FacebookError("not signed in"), state);
				else if (parameters.getString("message", "").length() == 0)
					listener.onFacebookError(new FacebookError("empty message"), state);
				else
					listener.onComplete("{\"id\":\"" + sPostIds.incrementAndGet() + "\"}", state);
			}
		}.start();
	}
}

// Replacement for android.net.http.AndroidHttpClient, which SDK 35 no longer has: the members
// the app calls, handing on to httpclient's DefaultHttpClient.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {

	private final DefaultHttpClient mClient = new DefaultHttpClient();

	private AndroidHttpClient(String userAgent) {
		HttpProtocolParams.setUserAgent(mClient.getParams(), userAgent);
	}

	/**
	 * Sets only the user agent: Android's own newInstance also turned off redirects, which
	 * DefaultHttpClient follows.
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpParams getParams() {
		return mClient.getParams();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mClient.execute(request);
	}

	public void close() {
		mClient.getConnectionManager().shutdown();
	}
}

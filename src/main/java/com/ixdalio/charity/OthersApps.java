/*
 * Loads the other-apps page from the web app's main address in a WebView. The loading indicator is
 * shown before the load and removed when the page finishes. A link followed from the page is not
 * loaded in place: it goes to the system as a view intent in a new task.
 */
package com.ixdalio.charity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdalio.common.base.BaseActivity;
import com.ixdalio.common.webapp.WebAppLoader;

/**
 * The maker's other apps. A chosen app opens outside and ends this screen with RESULT_OK.
 */
public class OthersApps extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLoadingMessage = getString(R.string.WAIT);
		WebView wv = new WebView(this);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				setResult(RESULT_OK);
				finish();
				// Returning true stops the WebView from loading the URL itself.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				removeLoading();
			}
		});
		setContentView(wv);
		showLoading();
		wv.loadUrl(WebAppLoader.MAIN_URL + "otherapps.php");
	}
}

/*
 * Runs a donation web app inside one activity, where each page is a WebAppClient shown in a
 * ViewFlipper. On start it fetches a global donation total and then logs in through WebAppLoader.
 * After that it shows pages taken from the memory cache, from stored files or from the server.
 * Server results come back through postProcess, keyed by request id: 1 for login, 2 for a page, 4
 * to prebuild a page and 5 to reload options. Child activities (home menu, number picker, address
 * form, share launcher) report back through onActivityResult. Page and view work is posted to
 * mHandler, which onStart creates, so it must exist before any page is shown.
 */
package com.ixdalio.charity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.ixdalio.common.utils.AppUtils;
import com.ixdalio.common.webapp.IWebApp;
import com.ixdalio.common.webapp.ImagesCache;
import com.ixdalio.common.webapp.WebAppLoader;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * One object is the page loader's callback (postProcess), the web app host and the Facebook login
 * dialog listener, so page data, page callbacks and login results all arrive here.
 */
public class SwissCharity extends Activity implements WebAppLoader.IMogoWebappHttpLoader,
		IWebApp, Facebook.DialogListener {

	public final static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	public final static int MENU_HOME = 1;
	public final static int MENU_SET_SERVICE = 2;
	public final static int MENU_QUIT = 9;

	/**
	 * Parsed in onCreate from AppUtils; GCM registration runs only when this is FROYO or above,
	 * both at start and after login.
	 */
	private static int mSDKVersion;
	private final String APP_API_ID = "YOUR_FACEBOOK_APP_ID";

	private ViewFlipper mVFlipper;
	private Handler mHandler;
	private MyProgressDialog mProgressDial;
	private Toast m_toast;
	private final String HOME_PAGE_NAME = "home";
	/**
	 * Pipe-separated name prefixes. A page whose name starts with either one is dropped from the
	 * memory cache before it is shown, is not written to a file after a fresh load, and is not
	 * kept in mViews.
	 */
	private final String NOCACHE_PAGE_NAME = "donate,4|options";
	private final String HTML_END_TAG = "</html>";
	/**
	 * Marker inside a bundled response, laid out as header, then alternating name and body
	 * segments, then footer, each part split off by this marker.
	 */
	private final String MULTIPLE_PAGES = "&sect;---&sect;";
	/**
	 * Set in onCreate and cleared in onDestroy; getInstance returns it, so it is null before
	 * creation and after destruction.
	 */
	public static SwissCharity mNovaInstance;
	private String mLoadingMessage = "";
	/**
	 * When true, the child shown before the new page is removed from the flipper, so back does not
	 * return to it.
	 */
	private boolean mFlatMode;
	/**
	 * Name of the last page requested or shown; showView returns early on a repeat of it, and
	 * goBackView compares it with the home name to choose between opening home and finishing.
	 */
	private String mLastShowView = "";
	private static SharedPreferences mPrefs;
	/**
	 * Built views keyed by page name; showPage reuses an entry instead of building again, and
	 * onDestroy destroys each one.
	 */
	private HashMap<String, WebAppClient> mViews;
	private static boolean mShowAds;
	private static boolean ALREADY_STARTED = false;
	/**
	 * Set by onPause; onStart clears it and skips the splash, progress and login sequence when it
	 * was set.
	 */
	private static boolean mPause;
	/**
	 * Makes onStop reveal the splash image only on the first stop after onCreate.
	 */
	private boolean mHideGlobalDon = false;
	/**
	 * Text of the server's total after the "OK:" prefix, shown in the splash sum view.
	 */
	private static String mGlobalDonation = "";
	/**
	 * Sent as the invoice option for address request 6; setDonType changes it, and it starts at 1.
	 */
	private static int mDonType = 1;

	private Facebook facebookClient;
	/**
	 * Remembers which share text was chosen, so onComplete prefills the same text after Facebook
	 * login.
	 */
	private boolean mSharePromoText;

	public static SwissCharity getInstance() {
		return mNovaInstance;
	}

	/**
	 * With no flipper yet, this opens home unless home was the last page, in which case it
	 * finishes. With a flipper, it shows the previous child again, removes the last child and
	 * clears mLastShowView. Example: children [A, B] showing B gives showPrevious to A, then index
	 * 1 is removed, leaving [A]. When a single child is removed the flipper is empty and home
	 * opens.
	 */
	public void goBackView() {
		if (mVFlipper == null && mLastShowView != HOME_PAGE_NAME) {
			showHomePage();
		} else if (mVFlipper == null && mLastShowView == HOME_PAGE_NAME) {
			cleanAndExit();
		} else {
			if (mVFlipper != null) {
				WebView currentView = (WebView) mVFlipper.getCurrentView();
				if (mVFlipper.getChildCount() > 1) {
					mVFlipper.showPrevious();
					((WebAppClient) mVFlipper.getCurrentView())
							.showWebPage(true);
				}
				if (mVFlipper.getChildCount() > 0)
					mVFlipper.removeViewAt(mVFlipper.getChildCount() - 1);
				// Without this reset, showView would ignore a new request for the page just left,
				// because its name would still match.
				mLastShowView = "";
			}
			if (mVFlipper.getChildCount() == 0)
				showHomePage();
		}
	}

	public void cleanAndExit() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request 1 is the home activity; a canceled result means the user backed out of home, so
		// the app finishes.
		if (requestCode == 1 && resultCode == RESULT_CANCELED) { // back from home page: do
													// quit
			cleanAndExit();
		} else if (requestCode == 1 && resultCode != RESULT_CANCELED) { // otherwise: go to a
															// predefined page
			Bundle b = intent.getExtras();
			// The chosen page name comes in extra "page". The flipper is hidden behind the splash
			// image at the front of the queue, so the old page is not seen while the new one
			// loads.
			if (b != null) {
				mHandler.postAtFrontOfQueue(new Runnable() {
					@Override
					public void run() {
						if (mVFlipper != null) {
							((ViewFlipper) findViewById(R.id.flipper))
									.setVisibility(View.GONE);
							((ImageView) findViewById(R.id.ImageSplashmain))
									.setVisibility(View.VISIBLE);
						}
					}
				});
				String page = b.getString("page");
				showView(page, false);
			}
		} else if (requestCode == 2 && resultCode == RESULT_OK)
		{
			// Request 2 is the number picker; its int extra "picker" is handed to the page now
			// shown.
			Bundle b = intent.getExtras();
			if (b != null) {
				int amount = b.getInt("picker");
				WebAppClient wv = (WebAppClient) mVFlipper.getCurrentView();
				if (wv != null)
					wv.setPickerCallBack(amount);
			}
		} else if (((requestCode == 3)
				|| (requestCode == 5) || (requestCode == 6))
				&& resultCode == Activity.RESULT_OK) {
			// Requests 3, 5 and 6 come from the address form. Its lines are joined with "|", so
			// {"A", "B", "C"} becomes "A|B|C", and the request code picks what sendAddress does
			// next.
			String[] adr = intent.getStringArrayExtra("adr");
			if (adr != null) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < adr.length; i++) {
					sb.append(adr[i]);
					if (i + 1 < adr.length)
						sb.append("|");
				}
				sendAddress(sb.toString(), requestCode);
				return;
			}
		} else {
			// Request 4 is the share launcher; OK starts Facebook authorization with publish
			// permission. Every result reaching this branch, including the login's own result and
			// non-OK address results, goes to authorizeCallback once a client exists.
			if (requestCode == 4 && resultCode == RESULT_OK) {
				facebookClient = new Facebook(APP_API_ID);
				facebookClient.authorize(this,
						new String[] { "publish_stream" }, this);
			}
			if (facebookClient != null)
				facebookClient.authorizeCallback(requestCode, resultCode, intent);
		}
	}

	/**
	 * The option depends on the request: 6 adds the invoice type, 3 adds the attest flag and 5
	 * adds nothing. The joined address is URL-encoded and sent with the session string.
	 */
	private void sendAddress(String adr, final int reqCode) {
		String option = "";
		if (reqCode == 6)
			option = "&invoice=" + mDonType;

		if (reqCode == 3)
			option = "&attest=1";

		final String url = "https://service.donate-app.example/webapp/cmd-save-address?"
				+ WebAppLoader.getSessionString() + option + "&adr="
				+ URLEncoder.encode(adr);
		// The request runs on its own thread with 10 second connect and read timeouts; the
		// follow-up calls post their UI work to mHandler or the UI thread.
		Thread t = new Thread() {
			public void run() {
				boolean saved = false;
				try {
					HttpGet get = new HttpGet(url);
					HttpParams my_httpParams = new BasicHttpParams();
					HttpConnectionParams
							.setConnectionTimeout(my_httpParams, 10000);
					HttpConnectionParams.setSoTimeout(my_httpParams, 10000);
					HttpClient httpClient = new DefaultHttpClient(my_httpParams);
					HttpResponse response = httpClient.execute(get);
					// Only HTTP 200 counts as saved; any exception leaves it false, so the finally
					// block shows the connection error.
					saved = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
					// The body is consumed so the connection is released before the manager shuts
					// down.
					response.getEntity().consumeContent();
					httpClient.getConnectionManager().shutdown();
				} catch (Exception e) {
					
				} finally {
					// an address the server has not taken goes no further
					if (!saved)
						showErrorMessage(getString(R.string.CONNEC_ERROR_TITLE), getString(R.string.CONNEC_ERROR));
					// After a saved attestation or invoice address, the donation page opens in
					// flat mode, replacing the current view.
					if (saved && (reqCode == 3 || reqCode == 6))
						showView("donate,4", true);
					// After a saved profile address, the cached options page is dropped and
					// fetched again as request 5, so postProcess reloads it into the current view.
					if (saved && reqCode == 5) {
						WebAppLoader.removeCachePage("options");
						new WebAppLoader(SwissCharity.this).loadPage(5,
								"options");
					}
				}
			}
		};
		t.start();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNovaInstance = this;
		mPause = false;
		// AppUtils must already report a numeric version string here, or parseInt throws and
		// creation fails.
		mSDKVersion = Integer.parseInt(AppUtils.getInstance().getSDKVersion());

		mPrefs = getSharedPreferences(getResources().getString(
				R.string.app_name), MODE_PRIVATE);
		if (mSDKVersion >= Build.VERSION_CODES.FROYO)
			registerGCM();
		ImagesCache.initInstance(this.getApplicationContext());
		// Cached images are kept for up to 60 days.
		ImagesCache.setMaxCacheDays(60);

		try {
			// Asks for a 32-bit window format; any failure is ignored and the default is kept.
			getWindow().setFormat(PixelFormat.RGBA_8888);
		} catch (Exception e) {
		}
		WebAppLoader.setWebAppURL("https://service.donate-app.example/webapp/");

		ALREADY_STARTED = true;
		mViews = new HashMap<String, WebAppClient>();
		// Android needs window features requested before any setContentView, so this comes before
		// the splash layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLoadingMessage = this.getResources().getString(R.string.WAIT);
		
		AppUtils.setContext(getApplicationContext());
		AppUtils.getInstance().readVersionCode("com.ixdalio.charity");

		// The splash layout stays until showPage first switches to the main layout with the
		// flipper.
		setContentView(R.layout.splash);
		mHideGlobalDon = false;
	}

	/**
	 * On a fresh start it creates the handler, posts the progress dialog, makes the shared toast
	 * and fetches the donation total, which logs in when it finishes. After a pause only the flag
	 * is cleared.
	 */
	public void onStart() {
		super.onStart();
		try {
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		} catch (Exception e) {
		}
		if (mPause) {
			mPause = false;
		} else {
			// Created on the main thread, so every runnable posted to it runs on the UI thread;
			// showPage, showMessage and showErrorMessage rely on it.
			mHandler = new Handler();
			mHandler.post(new Runnable() {
				public void run() {
					mProgressDial = MyProgressDialog.show(SwissCharity.this,
							"", mLoadingMessage, true);
					mProgressDial.show();
				}
			});
			m_toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
			getGlobalDonation();
		}
	}

	// Registers the device for Google Cloud Messaging push notifications
	private void registerGCM() {
		try {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			final String regId = GCMRegistrar.getRegistrationId(this);

			// Registers with the sender id only when no registration id is stored yet; every
			// failure in these checks is ignored.
			if (regId.equals("")) {
				GCMRegistrar.register(this, GCM_SENDER_ID);
			}
		} catch (Exception e) {
		}
	}

	public void onStop() {
		super.onStop();
		// Runs once per onCreate, revealing the splash image; a missing view is ignored.
		if (!mHideGlobalDon) {
			mHideGlobalDon = true;
			try {
				ImageView splash = (ImageView) findViewById(R.id.ImageSplash);
				splash.setVisibility(View.VISIBLE);
			} catch (Exception e) {
			}
		}
		try {
			FlurryAgent.onEndSession(this);
		} catch (Exception e) {
		}
	}

	/**
	 * Login is request 1; its result reaches postProcess case 1, which stores the session and
	 * opens home.
	 */
	private void doLogin() {
		new WebAppLoader(SwissCharity.this).doLogin(1);
	}

	/**
	 * Opens the share launcher as request 4 with a title and either the promo or plain share text;
	 * the flag is kept for onComplete.
	 */
	public void shareDonation(boolean promoText) {

		try {
			mSharePromoText = promoText;
			Intent launcher = new Intent(this, Launcher.class);
			launcher.putExtra("title", this.getText(R.string.SHARE_TITLE));
			launcher
					.putExtra("text", this.getText(promoText ? R.string.SHARE_TEXT_PROMO : R.string.SHARE_TEXT));
			this.startActivityForResult(launcher, 4);
		} catch (Exception e) {
		}

	}

	/**
	 * Tells the page now shown its orientation as "0" or "90"; any exception, such as having no
	 * flipper yet, is ignored.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			String deg = getCurrentOrientationDeg();
			WebAppClient wv = (WebAppClient) mVFlipper.getCurrentView();
			wv.setOrientationChanged(deg);
		} catch (Exception e) {

		}
	}

	/**
	 * Only ROTATION_0 gives "0"; every other rotation, 90, 180 or 270, gives "90", and "0" is also
	 * returned on failure.
	 */
	public String getCurrentOrientationDeg() {
		String s = "0";
		try {
			WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			int orientation = display.getOrientation();
			if (orientation == Surface.ROTATION_0) // Portrait mode
				s = "0";
			else
				s = "90";
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * With ext set the URL goes to whatever app handles ACTION_VIEW; otherwise VideoActivity gets
	 * it in extra "URL". Failures are only logged.
	 */
	public void playVideo(String url, boolean ext) {
		try {

			if (ext) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startActivity(i);
			} else {
				Intent i = new Intent(this, VideoActivity.class);
				i.putExtra("URL", url);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startActivity(i);
			}
		} catch (Exception e) {
			Log.e("error playing video", e.getMessage() == null ? "" : e
					.getMessage());
		}
	}

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
		// Read and cleared by the next onStart, so resuming does not run login again.
		mPause = true;
	}

	/**
	 * Clears the static helpers and caches, destroys each stored WebView, then drops all
	 * references, including the static instance.
	 */
	public void onDestroy() {
		super.onDestroy();
		SwissCharityHome.cleanAll();
		WebAppLoader.clean();
		AppUtils.clean();
		ImagesCache.getInstance().clear();

		if (mVFlipper != null)
			mVFlipper.removeAllViews();
		mVFlipper = null;

		if (mViews != null) {
			for (Iterator<WebAppClient> iterator = mViews.values().iterator(); iterator
					.hasNext();) {
				WebView wv = iterator.next();
				wv.destroy();
			}
			mViews.clear();
		}
		mProgressDial = null;
		m_toast = null;
		mHandler = null;
		mViews = null;
		mNovaInstance = null;
	}

	/**
	 * Empties the flipper, marks home as the last view and opens the home activity as request 1,
	 * whose result onActivityResult handles.
	 */
	public void showHomePage() {
		if (mVFlipper != null)
			mVFlipper.removeAllViews();
		mLastShowView = HOME_PAGE_NAME;
		Intent i = new Intent(this, SwissCharityHome.class);
		startActivityForResult(i, 1);
	}

	/**
	 * Posted through mHandler, so it can be called from a worker thread; OK steps back one view
	 * through goBackView.
	 */
	public void showErrorMessage(final String title, final String mess) {
		mHandler.post(new Runnable() {
			public void run() {
				AlertDialog ad = new AlertDialog.Builder(SwissCharity.this)
						.setTitle(title).setMessage(mess).setPositiveButton(
								"OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										goBackView();
									}
								}).create();
				ad.show();
			}
		});
	}

	@Override
	public void postProcess(final int reqId, Exception exception,
			final String page, final String data) {

		// On failure the progress dialog is dismissed on the UI thread. RETRY repeats the same
		// request: login for id 1, otherwise loadPage with the same id and page. EXIT finishes.
		if (exception != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (mProgressDial != null) {
						mProgressDial.dismiss();
						mProgressDial = null;
					}

					AlertDialog ad = new AlertDialog.Builder(SwissCharity.this)
							.setTitle(
									getResources().getString(
											R.string.CONNEC_ERROR_TITLE))
							.setMessage(
									getResources().getString(R.string.CONNEC_ERROR))
							.setPositiveButton(
									"RETRY",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											if (reqId == 1)
												new WebAppLoader(
														SwissCharity.this)
														.doLogin(1);
											else
												new WebAppLoader(
														SwissCharity.this)
														.loadPage(reqId, page);
										}
									})
							.setNegativeButton(
									getResources().getString(R.string.EXIT),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											cleanAndExit();
										}
									}).create();
					ad.show();
				}
			});
		} else {
			switch (reqId) {

			case 1:

				try {
					// Login data is pipe-separated: fields 0 and 1 go to setSession, field 2 equal
					// to "rt" triggers GCM registration, and field 3 equal to "1" turns ads on.
					// Short data throws, which is caught, leaving the later fields unapplied.
					String[] d = data.split("\\|");
					WebAppLoader.setSession(d[0], d[1]);

					if (mSDKVersion >= Build.VERSION_CODES.FROYO
							&& d[2].trim().equals("rt"))
						registerGCM();
					mShowAds = d[3].trim().equals("1");

				} catch (Exception e) {
				}

				// The dialog is closed and home opens whether or not the login data parsed.
				if (mHandler != null)
					mHandler.post(new Runnable() {
						public void run() {
							if (mProgressDial != null) {
								mProgressDial.dismiss();
								mProgressDial = null;
							}
							showHomePage();
						}
					});

				break;

			case 2:

				// A page load whose data holds the bundle marker is a bundle; with only one marker
				// it is malformed, so its cache entry is removed and an error is shown.
				int idxMulti = data.indexOf(MULTIPLE_PAGES);
				if (idxMulti != -1) {
					int startNextMulti = idxMulti + MULTIPLE_PAGES.length();
					int idxNextMulti = data.indexOf(MULTIPLE_PAGES,
							startNextMulti);
					if (idxNextMulti == -1) {
						if (mProgressDial != null) {
							mProgressDial.dismiss();
							mProgressDial = null;
						}
						WebAppLoader.removeCachePage(page);
						showErrorMessage(getString(R.string.ERROR),
								getString(R.string.ERROR_PAGE));
					} else {
						// Writing S for the marker, "H S a S X S b S Y S F" gives header H, fulld
						// [a, X, b, Y] and footer F. The whole bundle is stored under the
						// requested name, and files a = "HXF" and b = "HYF" are saved and cached.
						// The first sub-page, a, is shown.
						AppUtils.saveFile(page, data.getBytes());
						WebAppLoader.addCachePage(page, data);
						String header = data.substring(0, idxMulti);
						String s = data.substring(startNextMulti);
						int last = s.lastIndexOf(MULTIPLE_PAGES);
						String footer = s.substring(last
								+ MULTIPLE_PAGES.length());
						String[] fulld = s.substring(0, last).split(
								MULTIPLE_PAGES);
						int size = fulld.length;
						String fname = "";
						for (int i = 0; i < size; i++) {
							if (i % 2 == 0)
								fname = fulld[i];
							else {
								AppUtils.saveFile(fname, (header + fulld[i] + footer).getBytes());
								WebAppLoader.addCachePage(fname, header
										+ fulld[i] + footer);
							}
						}
						showPage(fulld[0], header + fulld[1] + footer, false);
					}
				} else if (data.indexOf(HTML_END_TAG) != -1) {
					showPage(page, data, false);
					// save on disk unless the page must not be cached
					String[] nocache = NOCACHE_PAGE_NAME.split("\\|");
					boolean noc = false;
					for (int i = 0; i < nocache.length; i++) {
						if (page.startsWith(nocache[i])) {
							noc = true;
							break;
						}
					}
					if (!noc)
						AppUtils.saveFile(page, data.getBytes());
				} else {
					// Any other response falls back to the cached copy. A cached bundle is rebuilt
					// from its stored file and its sub-pages are cached again; a missing file
					// shows nothing.
					String name = page;
					String d = WebAppLoader.getCachePage(name);
					if (d.indexOf(MULTIPLE_PAGES) != -1) {
						byte[] b = AppUtils.loadFile(name);
						if (b != null) {
							String pageData = new String(b);
							int idx = pageData.indexOf(MULTIPLE_PAGES);
							String header = pageData.substring(0, idx);
							pageData = pageData.substring(idx
									+ MULTIPLE_PAGES.length());
							int last = pageData.lastIndexOf(MULTIPLE_PAGES);
							String footer = pageData.substring(last
									+ MULTIPLE_PAGES.length());
							pageData = pageData.substring(0, last);
							String[] fulld = pageData.split(MULTIPLE_PAGES);
							int size = fulld.length;
							String fname = "";
							for (int i = 0; i < size; i++) {
								if (i % 2 == 0)
									fname = fulld[i];
								else
									WebAppLoader.addCachePage(fname, header
											+ fulld[i] + footer);
							}
							showPage(fulld[0], header + fulld[1] + footer,
									false);
						}
					} else {
						showPage(name, WebAppLoader.getCachePage(name), false);
					}
				}
				break;
			// A prebuild stores complete HTML and builds only the home page, into mViews, without
			// showing it.
			case 4:
				if (data.indexOf(HTML_END_TAG) != -1)
					AppUtils.saveFile(page, data.getBytes());
				if (page.equals(HOME_PAGE_NAME))
					showPage(page, WebAppLoader.getCachePage(page), true);
				break;
			// Reloads the options page now shown with the fresh data.
			case 5:
				WebAppClient webapp = (WebAppClient) mVFlipper
						.getCurrentView();
				webapp.reloadPage(this, "options", data);
				break;
			}
		}
	}

	@Override
	public void notifyLoadingStatus(int status) {

	}

	/**
	 * Reuses the single toast from onStart, replacing its text, and posts through mHandler so
	 * worker threads can call it.
	 */
	public void showMessage(final String mess) {
		mHandler.post(new Runnable() {
			public void run() {
				m_toast.setText(mess);
				m_toast.show();

			}
		});
	}

	/**
	 * Repeat requests are ignored except for pages starting with showpages or options. No-cache
	 * pages are dropped from memory so they are fetched again. A cached page is shown directly;
	 * otherwise a progress dialog opens and request 2 is sent, whose result goes to postProcess
	 * case 2.
	 */
	public synchronized void showView(String name, boolean flatMode) {

		if (!name.startsWith("showpages") && !name.startsWith("options"))
			if (name.equals(mLastShowView))
				return;

		mLastShowView = name;
		mFlatMode = flatMode;
		// saved data in memory?
		String[] nocache = NOCACHE_PAGE_NAME.split("\\|");
		for (int i = 0; i < nocache.length; i++) {
			if (name.startsWith(nocache[i])) {
				WebAppLoader.removeCachePage(name);
				break;
			}
		}
		if (WebAppLoader.checkExists(name)) {
			showPage(name, WebAppLoader.getCachePage(name), false);
		} else {
			// load from webapp
			runOnUiThread(new Runnable() {
				public void run() {
					mProgressDial = MyProgressDialog.show(SwissCharity.this, "",
							mLoadingMessage, true);
					mProgressDial.show();
				}
			});
			new WebAppLoader(SwissCharity.this).loadPage(
					2, name);
		}
	}

	/**
	 * Closes the progress dialog and swaps the splash image for the flipper once a page reports
	 * that it is ready.
	 */
	public synchronized void notifyWebPageReady(final String id) {
		if (mProgressDial != null)
			runOnUiThread(new Runnable() {
				public void run() {
					// another call or an error may have dismissed it first
					if (mProgressDial != null) {
						mProgressDial.dismiss();
						mProgressDial = null;
					}
				}
			});
		mHandler.post(new Runnable() {
			public void run() {
				((ImageView) findViewById(R.id.ImageSplashmain))
						.setVisibility(View.GONE);
				((ViewFlipper) findViewById(R.id.flipper))
						.setVisibility(View.VISIBLE);
			}
		});
		// Shown once: showing the stored home view calls back here with it already in the flipper.
		if (id.equals(HOME_PAGE_NAME) && (mViews.get(id) == null || mViews.get(id).getParent() == null)) {
			String page = WebAppLoader.getCachePage(id);
			showPage(id, page, false);
		}
	}

	/**
	 * Runs on its own thread with 10 second timeouts. The first line must start with "OK:", so
	 * "OK: 1234 " shows "1234" with a slow fade-in. Any other status or reply leaves the sum
	 * unchanged.
	 */
	private void getGlobalDonation() {
		Thread t = new Thread() {
			BufferedReader in = null;
			HttpEntity entity = null;

			public void run() {
				try {
					HttpGet get = new HttpGet(
							"https://service.donate-app.example/webapp/cmd-sum-donation.php");
					HttpParams my_httpParams = new BasicHttpParams();
					HttpConnectionParams
							.setConnectionTimeout(my_httpParams, 10000);
					HttpConnectionParams.setSoTimeout(my_httpParams, 10000);
					HttpClient httpClient = new DefaultHttpClient(my_httpParams);
					HttpResponse response = httpClient.execute(get);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == HttpStatus.SC_OK) {
						entity = response.getEntity();
						in = new BufferedReader(new InputStreamReader(entity
								.getContent(), "utf-8"));
						String read = in.readLine();
						if (read != null && read.startsWith("OK:")) {
							mGlobalDonation = read.substring(3).trim();
						} else
							return;
						final TextView sum = (TextView) findViewById(R.id.textViewSum);
						mHandler.post(new Runnable() {
							public void run() {
								sum.setText(mGlobalDonation);
								sum.startAnimation(AnimationUtils.loadAnimation(
										SwissCharity.this, R.anim.fade_in_slow));
							}
						});

					} else
						return;
				} catch (Exception e) {
				} finally {
					try {
						if (entity != null)
							entity.consumeContent();
					} catch (Exception e) {
					}
					// The finally block runs on every path, including the early returns and
					// exceptions, so login always follows the donation fetch.
					doLogin();
				}
			}
		};
		t.start();
	}

	// show window
	private synchronized void showPage(final String idPage, String html,
			final boolean buildOnly) {

		mLastShowView = idPage;

		// A bundle is cut down to its first sub-page, header plus fulld[1] plus footer, because
		// fulld[0] is that page's name.
		int idx = html.indexOf(MULTIPLE_PAGES);
		if (idx != -1) {
			String header = html.substring(0, idx);
			html = html.substring(idx + MULTIPLE_PAGES.length());
			int last = html.lastIndexOf(MULTIPLE_PAGES);
			String footer = html.substring(last + MULTIPLE_PAGES.length());
			String[] fulld = html.split(MULTIPLE_PAGES);
			html = header + fulld[1] + footer;
		}
		final String htmlData = html;

		mHandler.post(new Runnable() {
			public void run() {
				boolean skipAnim = false;
				// Flip animations are never set or reset on ICE_CREAM_SANDWICH and above.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					skipAnim = true;
				// The first page actually shown swaps the splash layout for the main layout and
				// takes its flipper.
				if (!buildOnly && mVFlipper == null) {
					setContentView(R.layout.main);
					mVFlipper = (ViewFlipper) findViewById(R.id.flipper);
					if (!skipAnim) {
						mVFlipper.setInAnimation(AnimationUtils
								.loadAnimation(getApplicationContext(),
										R.anim.fade_in));
						mVFlipper.setOutAnimation(AnimationUtils
								.loadAnimation(getApplicationContext(),
										R.anim.fade_out));
					}
				}
				if (!buildOnly && mVFlipper != null) {
					if (!skipAnim) {
						mVFlipper.getInAnimation().reset();
						mVFlipper.getOutAnimation().reset();
					}
					mVFlipper.setFocusable(true);
				}

				// page in memory?
				if (buildOnly || !mViews.containsKey(idPage)) {
					WebAppClient wapp = new WebAppClient(
							getApplicationContext(), idPage, htmlData);
					String[] nocache = NOCACHE_PAGE_NAME.split("\\|");
					boolean noc = false;
					for (int i = 0; i < nocache.length; i++) {
						if (idPage.startsWith(nocache[i])) {
							noc = true;
							break;
						}
					}
					// Prebuilding only stores the view and never touches the flipper; no-cache
					// pages are not stored, so that view is dropped.
					if (buildOnly && !noc) {
						// store in memory
						if (!mViews.containsKey(idPage))
							mViews.put(idPage, wapp);
					} else {
						wapp.setFocusableInTouchMode(true);
						wapp.showWebPage(false);
						mVFlipper.addView(wapp);
						mVFlipper.showNext();
						// In flat mode the child just before the new one, at count minus 2 after
						// the add, is removed.
						if (mFlatMode) {
							mVFlipper.removeViewAt(mVFlipper.getChildCount() - 2);
						}
						// store in memory
						if (!idPage.contains(",") && !noc) {
							if (!mViews.containsKey(idPage))
								mViews.put(idPage, wapp);
						}
					}
				} else {
					// get from memory
					WebAppClient webview = mViews.get(idPage);
					webview.setFocusableInTouchMode(true);
					webview.showWebPage(true);
					mVFlipper.addView(webview);
					mVFlipper.showNext();
					if (mFlatMode) {
						mVFlipper.removeViewAt(mVFlipper.getChildCount() - 2);
					}
					notifyWebPageReady(idPage);
				}
			}
		});
	}

	/**
	 * Request 2; the chosen number is delivered to the current page in onActivityResult.
	 */
	public void openPickerNumber() {
		Intent i = new Intent(this, NumberPickerActivity.class);
		startActivityForResult(i, 2);
	}

	/**
	 * The given code becomes the request code; 3, 5 and 6 each lead to a different follow-up in
	 * sendAddress.
	 */
	public void openAddressActivity(int ret) {
		Intent i = new Intent(this, AddressActivity.class);
		startActivityForResult(i, ret);
	}

	/**
	 * Opens the URL in another app, then finishes; failures are ignored and the activity stays.
	 */
	public void exitAndOpenUrl(String url) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(Uri.parse(url));
			this.startActivity(i);
			cleanAndExit();
		} catch (Exception e) {
		}
	}

	/**
	 * Back is consumed and routed to goBackView; other keys get default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			goBackView();
			b = true;
		} else
			b = super.onKeyDown(keyCode, event);
		return b;
	}

	/**
	 * Facebook login result: an empty bundle is ignored. Without a post id, an editor opens with
	 * the share text cut to 420 characters and limited to 420 characters. The post goes to the
	 * user's feed with the access token on a background runner.
	 */
	@Override
	public void onComplete(Bundle values) {
		if (values.isEmpty())
			return;

		if (!values.containsKey("post_id")) {
			try {

				final EditText input = new EditText(this);
				String text = (String) this.getText(mSharePromoText ? R.string.SHARE_TEXT_PROMO : R.string.SHARE_TEXT);
				if (text.length() > 420)
					text = text.substring(0, 420);
				input.setText(text);

				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(420);
				input.setFilters(FilterArray);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(input);
				builder.setIcon(R.drawable.icon);
				builder.setTitle(R.string.FB_POST_TITLE);
				builder.setPositiveButton(this.getString(R.string.FB_POST),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String value = input.getText().toString()
										.trim();
								Bundle params = new Bundle();
								params.putString("access_token", facebookClient
										.getAccessToken());
								params.putString("message", value);
								AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(
										facebookClient);
								asyncRunner.request("/me/feed", params, "POST",
										new MyAsyncFbListener(), null);

							}
						});
				builder.setNegativeButton(this.getString(R.string.CANCEL), null);
				builder.show();

			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
	}

	/**
	 * Each runner callback reports through showMessage, which posts to mHandler, so the toast is
	 * shown on the UI thread.
	 */
	final class MyAsyncFbListener implements AsyncFacebookRunner.RequestListener {

		@Override
		public void onComplete(String response, Object state) {
			showMessage(getString(R.string.FB_POST_OK));
		}

		@Override
		public void onIOException(IOException e, Object state) {
			showMessage("facebook error:" + e.getMessage());
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			showMessage("facebook error:" + e.getMessage());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			showMessage("facebook error:" + e.getMessage());
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			showMessage("facebook error:" + e.getMessage());
		}
	}

	@Override
	public void onFacebookError(FacebookError e) {
		showMessage("facebook error:" + e.getMessage());
	}

	@Override
	public void onError(DialogError e) {
		showMessage("facebook error:" + e.getMessage());
	}

	@Override
	public void onCancel() {

	}

	/**
	 * Set from field 3 of the login reply; false until login parses it.
	 */
	public static boolean mustShowAds() {
		return mShowAds;
	}

	public static void setDonType(int type) {
		mDonType = type;
	}

	/**
	 * Chooses the SMS sender by the platform's SDK string, so only level "3" gets the older
	 * sender.
	 */
	public static VersionedSmsSender newInstanceSmsSender() {
		VersionedSmsSender sender;

		if (Build.VERSION.SDK.equals("3")) {
			/* Android 1.5 (API level 3) */
			sender = new SmsSenderCupcake();
		} else {
			/* newer Android versions */
			sender = new SmsSenderDonut();
		}

		return sender;
	}
}

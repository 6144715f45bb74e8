/*
 * A WebView shows an HTML page built from a data string, routes its custom "mogo:" and "mogodon"
 * links to the SwissCharity activity, and runs a donation flow that sends an SMS. When the data
 * holds a mogo:donation link, the constructor first starts a background token request. A waiting
 * thread then polls mTokenProcess for up to 8 seconds before showing the page on the UI thread.
 * The images cache calls notifyDownloadInProgress and notifyFinished, which can hold back loading:
 * while a download is flagged, showPage parks the HTML in mPendingHtml and notifyFinished posts
 * the load. The token from the request is appended to the donation SMS and sent with the tracking
 * request.
 */
package com.ixdalio.charity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdalio.common.utils.AppUtils;
import com.ixdalio.common.webapp.ImagesCache;
import com.ixdalio.common.webapp.WebAppLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WebAppClient extends WebView implements ImagesCache.IImagesCacheNotify {

	/**
	 * Set by notifyDownloadInProgress and cleared by notifyFinished; it is read and written under
	 * the instance lock together with mPendingHtml.
	 */
	private boolean mWaitDownload;
	private String mPageName;
	private String mDataPage;
	/**
	 * Fields of the last mogo:donation link, kept so that setPickerCallBack can send the SMS once
	 * the number picker returns a sum.
	 */
	private String mSmsNumber, mSmsCode, mUrlNext;
	/**
	 * Static, so it is shared by every instance; mogodon1 and mogodon2 links set it, and it picks
	 * the dialog title and the tracking type.
	 */
	private static int mDonType;
	/**
	 * Static as well; it holds the source field of the last mogo:donation link and is sent to the
	 * tracking request.
	 */
	private static String mSource;
	/**
	 * Stays null until the token thread reads a reply line starting with "OK:"; sendDonationSMS
	 * refuses to send while it is null.
	 */
	private String mToken;
	/**
	 * Text of the exception from the token request, appended to the error message shown when no
	 * token is available.
	 */
	private String mTokenError;
	/**
	 * True while the token request runs; the waiting thread in the constructor polls it.
	 */
	private boolean mTokenProcess;
	/**
	 * HTML held back while images download, loaded and cleared by notifyFinished.
	 */
	private String mPendingHtml;

	public WebAppClient(Context context, String pageName, String data) {
		super(context);
		mPageName = pageName;
		mDataPage = data;
		getSettings().setJavaScriptEnabled(true);
		String token = "mogo:donation:";
		// récupération du numero de service dans les variables passées du webview
		if (data.contains(token)) {
			int start = data.indexOf(token);
			int end = data.indexOf(">", start);
			// mogo:donation:<sum>:<source>:<smsnumber>:<smscode>:<urlnext>
			String tmp = data.substring(start, end);
			// The text from the prefix up to the next ">" is split on ":" into sum, source,
			// smsnumber, smscode and urlnext, so strs[3] is the SMS code.
			String strs[] = tmp.substring(token.length()).split(":");
			try {
				mToken = null;
				mTokenProcess = true;
				// Example: "start%20don%23" decodes and upper-cases to "START DON#", and removing
				// "START " and "#" leaves "DON". If this throws, no request starts and the wait
				// below runs its full 8 seconds.
				String service = (URLDecoder.decode(strs[3]).toUpperCase().replaceAll("START ", "")).replaceAll("#", "").trim();
				getTokenDoubleOptin(service);
			} catch (Exception e) {}
		}
		if (mTokenProcess) {
			// demarrage du thread
			final Thread t = new Thread() {
				@Override
				public void run() {
					// attente de la reponse du webservice dans un thread 
					long time = System.currentTimeMillis();
					// Polls every 200 ms until the token thread clears the flag or 8000 ms pass;
					// the page is shown either way, so mToken can still be null after a timeout.
					while (mTokenProcess && (System.currentTimeMillis() - time) < 8000) {
						try {
							Thread.sleep(200);
						} catch (Exception e) {}
					}
					// WebView calls have to run on the UI thread, so showPage is posted rather
					// than called from this worker thread.
					post(new Runnable() {
						@Override
						public void run() {
							showPage(context, pageName, data);
						}
					});
				}
			};
			t.start();
		}
		else
			showPage(context, pageName, data);
		// Gives the view focus on press and release when it lacks it; returning false leaves the
		// event to the WebView's own handling.
		setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (v != null && !v.hasFocus()) v.requestFocus();
					break;
				}
				return false;
			}
		});
	}
	
	public void destroy() {
		// With mDataPage null, a later callJS finds no hooks to run.
		mDataPage = null;
		super.destroy();
	}

	public void setPhone(String phone) {
		// The argument is inserted as raw text into the script call.
		loadUrl("javascript:setPhone(" + phone + ")");
	}

	public void setOrientationChanged(String deg) {
		loadUrl("javascript:_mogoPageRotate(" + deg + ")");
	}

	// permet de s'appeler dans le thread UI
	public void reloadPage(final Context context, final String pageName, final String data) {
		post(new Runnable() {
			@Override
			public void run() {
				showPage(context, pageName, data);
			}
		});
	}

	private void showPage(final Context context, final String pageName, final String data) {
		if (data != null) {
			try {
				// The data holds the HTML up to "</html>", followed by fields separated by "§";
				// data without "</html>" shows nothing, and exceptions are only printed.
				int endTag = data.indexOf("</html>");
				if (endTag != -1) {
					String token[] = data.substring(endTag + "</html>".length()).split("§");
					String s = data.substring(0, endTag);
					// token[2] is the third piece after "</html>", since the first piece is
					// whatever lies between "</html>" and the first "§".
					String tmphtml = ImagesCache.getInstance().checkImages(token[2], s, this);
					String html = tmphtml.replace("**sessname=sessid**", WebAppLoader.getSessionString());

					getSettings().setJavaScriptEnabled(true);
					setBackgroundColor(Color.WHITE);
					setVerticalScrollbarOverlay(true);
					setWebViewClient(new WebViewClient() {
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// Links are matched by substring in this order, so the first branch
							// that matches wins.
							if (url.contains("mogo:extlink:")) {
								// liens vers une url externe
								String nurl = url.substring("mogo:extlink:".length());
								SwissCharity.getInstance().exitAndOpenUrl(nurl);
							} else if (url.contains("mogo:down") || url.contains("mogo:flat")) {
								// Example: "mogo:down:page2" splits into [mogo, down, page2], so
								// strs[2] names the view; a mogo:flat link sets the flat flag. The
								// page's _mogoPageStop hook runs first, but only if the HTML
								// defines it.
								String strs[] = url.split(":");
								if (html.contains("_mogoPageStop()"))
									loadUrl("javascript:_mogoPageStop()");
								SwissCharity.getInstance().showView(strs[2], url.contains("mogo:flat"));
							} else if (url.contains("mogo:videoext:")) {
								// lecture d'une video externe la page en cours peut etre quittée
								SwissCharity.getInstance().playVideo(url.substring("mogo:videoext:".length()), true);
							} else if (url.contains("mogo:videoint:")) {
								// lecture d'une video dans l'application
								SwissCharity.getInstance().playVideo(url.substring("mogo:videoint:".length()), false);
							} else if (url.contains("mogo:pickphone")) {
								// pas dispo!
							} else if (url.contains("mogo:alert")) {
								//mogo:alert:<title>:<messbody>
								// afficher une alerte
								String strs[] = url.split(":");
								// The title and message come from the third and fourth fields,
								// URL-decoded.
								AlertDialog ad = new AlertDialog.Builder(SwissCharity.getInstance()).setTitle(AppUtils.URLDecode(strs[2]))
								.setMessage(AppUtils.URLDecode(strs[3])).setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// OK
									}
								}).create();
								ad.show();
							} else if (url.contains("mogodon1:") || url.contains("mogodon2:")) {
								String myurl;
								// change page et replace le type par la mini page suivante
								if (url.contains("mogodon1:")) {
									// The donation type is stored here and on the activity, then
									// the prefix is rewritten so that "mogodon2:flat:p" becomes
									// "mogo:flat:p" and is shown like a mogo:flat link.
									mDonType = 1;
									myurl = url.replace("mogodon1:", "mogo:");
								} else {
									mDonType = 2;
									myurl = url.replace("mogodon2:", "mogo:");
								}
								SwissCharity.setDonType(mDonType);
								String strs[] = myurl.split(":");
								if (html.contains("_mogoPageStop()"))
									loadUrl("javascript:_mogoPageStop()");
								SwissCharity.getInstance().showView(strs[2], myurl.contains("mogo:flat"));
							} else if (url.contains("mogo:donation:")) {
								//mogo:donation:<sum>:<source>:<smsnumber>:<smscode>:<urlnext>
								// ou
								//mogo:donation:-1:<source>:<smsnumber>:<smscode>:<urlnext>:<minpicker>:<maxpicker>:<steppicker>
								String strs[] = url.substring("mogo:donation:".length()).split(":");
								try {
									// A sum of -1 opens the number picker with the given bounds,
									// and setPickerCallBack later uses the stored fields. mUrlNext
									// is always given the "mogo:down:" prefix. A parse error is
									// printed and the link is ignored.
									int sum = Integer.parseInt(strs[0]);
									mSource = strs[1];
									mSmsNumber = strs[2];
									mSmsCode = strs[3];
									mUrlNext = "mogo:down:" + strs[4];
									if (sum == -1) {
										// ouverture du picker number
										int min = Integer.parseInt(strs[5]);
										int max = Integer.parseInt(strs[6]);
										int step = Integer.parseInt(strs[7]);
										NumberPicker.setMinMax(min, max, step);
										SwissCharity.getInstance().openPickerNumber();
									} else
										sendDonationSMS(sum, mSmsNumber, mSmsCode, mUrlNext);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if (url.contains("mogo:address:") || url.contains("mogo:saveaddress:") || url.contains("mogo:invoice:")) {
								// Codes 3, 5 and 6 are passed to the activity; if a URL contains
								// more than one marker, the later check overrides the earlier one.
								int type = 0;
								if (url.contains("mogo:address:")) {
									type = 3;
								}
								if (url.contains("mogo:saveaddress:")) {
									type = 5;
								}
								if (url.contains("mogo:invoice:")) {
									type = 6;
								}
								// ouverture de l'activité appel à la page WEB pour l'adresse, la pref, l'invoice
								SwissCharity.getInstance().openAddressActivity(type);
							} else if (url.contains("mogo:home")) {
								// retour home standard
								SwissCharity.getInstance().showHomePage();
							} else if (url.contains("mogo:share")) {
								SwissCharity.getInstance().shareDonation(false);
							} else if (url.contains("mogo:promoshare")) {
								SwissCharity.getInstance().shareDonation(true);
							} else if (url.contains("mogo:")) {
								//divers autres
							}
							// Every link is consumed here, so the WebView never navigates on its
							// own.
							return true;
						}

						public void onPageFinished(WebView view, String url) {
							// Tells the activity the page is ready, then runs the page's own
							// hooks.
							SwissCharity.getInstance().notifyWebPageReady(mPageName);
							// appel de la fp de notification de la fin de la page et mise place reader
							callJS();
						}
					});
					// while its images download, the page is loaded by notifyFinished: the UI thread never waits
					synchronized (this) {
						// The check and the parking share the lock used by notifyFinished, so a
						// finish notice cannot slip in between them and leave the page unloaded.
						if (mWaitDownload) {
							mPendingHtml = html;
							return;
						}
					}
					// MAIN_URL is the base, so relative links and images resolve against it.
					loadDataWithBaseURL(WebAppLoader.MAIN_URL, html, "text/html", "UTF-8", null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void sendDonationSMS(final int sum, final String smsNumber, final String smsCode, final String urlNext) {
		// Every "#" becomes the sum: with sum 10, "DON%20#" becomes "DON%2010", which is decoded
		// on sending to "DON 10" and followed by a space and the token.
		final String smsmess = smsCode.replace("#", "" + sum);
		AlertDialog ad = new AlertDialog.Builder(SwissCharity.getInstance()).setTitle(getResources().getString(
				mDonType == 2 ? R.string.DONTYPE2 : R.string.DONTYPE1)).setMessage(
						getResources().getString(R.string.DONATION_CONFIRM) + " " + getResources().getString(R.string.COST) + " " + sum)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								try {
									if (mToken == null)
										throw new Exception("Double opt-in token not valid" + (mTokenError == null ? "" : " (" + mTokenError + ")"));
									VersionedSmsSender smsSender = SwissCharity.newInstanceSmsSender();
									smsSender.sendTextMessage(smsNumber, null, URLDecoder.decode(smsmess).trim() + " " + mToken, null, null);
									// appel du service de tracking
									AppUtils appUtils = AppUtils.getInstance();
									WebAppLoader app = new WebAppLoader(SwissCharity.getInstance());
									// Tracking request sent after the SMS, carrying the SIM
									// serial, source, donation type, sum, number, encoded message,
									// token and session string.
									app.fetchUrl(3, WebAppLoader.MAIN_URL + "cmd-donatedone.php" + "?uid="
											+ appUtils.getSimSerialNumber() + "&src=" + mSource + "&type=" + mDonType + "&sum=" + sum
											+ "&num=" + smsNumber + "&mes=" + URLEncoder.encode(smsmess, "UTF-8") + "&tok=" + mToken + "&"
											+ WebAppLoader.getSessionString());
									AlertDialog ad = new AlertDialog.Builder(SwissCharity.getInstance()).setTitle(
											getResources().getString(R.string.DONATION_SUCCESS)).setPositiveButton("OK",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													// urlNext has the form "mogo:down:X", so strs[2] is
													// the next view X.
													String strs[] = urlNext.split(":");
													SwissCharity.getInstance().showView(strs[2], urlNext.contains("mogo:flat"));
												}
											}).create();
									ad.show();
								} catch (Exception e) {
									SwissCharity.getInstance().showErrorMessage(getResources().getString(R.string.ERROR),
											getResources().getString(R.string.ERROR_SEND_SMS) + ":" + e.getMessage());
								}
							}
						}).setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Cancel
							}
						}).create();
		ad.show();
	}

	private void callJS() {
		// Each hook runs only if the page source contains its name; the rotate hook receives the
		// current orientation in degrees.
		if (mDataPage != null && mDataPage.contains("_mogoPageReady()"))
			loadUrl("javascript:_mogoPageReady()");
		if (mDataPage != null && mDataPage.contains("_mogoPageRotate"))
			loadUrl("javascript:_mogoPageRotate(" + SwissCharity.getInstance().getCurrentOrientationDeg() + ")");
	}

	public void showWebPage(boolean startJS) {
		// With false, nothing happens.
		if (startJS) {
			callJS();
			requestFocus();
		}
	}

	public synchronized void notifyFinished() {
		// May be called from the download thread; clearing mPendingHtml before posting loads a
		// parked page only once.
		mWaitDownload = false;
		if (mPendingHtml != null) {
			final String html = mPendingHtml;
			mPendingHtml = null;
			post(new Runnable() {
				public void run() {
					loadDataWithBaseURL(WebAppLoader.MAIN_URL, html, "text/html", "UTF-8", null);
				}
			});
		}
	}

	public synchronized void notifyDownloadInProgress() {
		mWaitDownload = true;
	}

	public void setPickerCallBack(int sum) {
		// Called after the picker returns a chosen sum; it reuses the fields stored from the last
		// mogo:donation link.
		sendDonationSMS(sum, mSmsNumber, mSmsCode, mUrlNext);
	}
	
	private void getTokenDoubleOptin(final String service) {
		// demarrage du thread
		final Thread t = new Thread() {
			BufferedReader in = null;
			HttpEntity entity = null;
			// Read when the thread object is created, on the calling thread, not inside run.
			final String uid = AppUtils.getInstance().getSimSerialNumber();
			@Override
			public void run() {
				try {
					// The service is URL-encoded; the uid is appended as it is.
					HttpGet get = new HttpGet("https://webapps.donations.example/app/cmd-gettoken.php?service=" + URLEncoder.encode(service, "UTF-8") + "&uid=" + uid);
					HttpParams my_httpParams = new BasicHttpParams();
					// Ten-second connect and read timeouts outlast the constructor's 8-second
					// wait, so a late reply can still set mToken before the user confirms.
					HttpConnectionParams.setConnectionTimeout(my_httpParams, 10000);
					HttpConnectionParams.setSoTimeout(my_httpParams, 10000);
					final HttpClient httpClient = new DefaultHttpClient(my_httpParams);
					final HttpResponse response = httpClient.execute(get);
					final int response_status = response.getStatusLine().getStatusCode();
					if (response_status == HttpStatus.SC_OK) {
						entity = response.getEntity();
						in = new BufferedReader(new InputStreamReader(entity.getContent(), "utf-8"));
						// Only the first line is read: "OK:abc " gives the token "abc". A non-200
						// status or any other line leaves mToken null without setting mTokenError.
						String read = in.readLine();
						if (read != null && read.startsWith("OK:"))
							mToken = read.substring(3).trim();
					}
				} catch (Exception e) {
					mTokenError = e.toString();
				} finally {
					if (entity != null) {
						try {
							entity.consumeContent();
						} catch (Exception e) {
						}
					}
					// Cleared in finally, so the waiting thread is released on success, failure or
					// exception.
					mTokenProcess = false;
				}
			}
		};
		t.start();
	}
}

package com.ixdalio.charity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the phone's part in the tests: data on, the main thread run while the app's threads
 * talk to the stub backend, and the backend read directly.
 */
public class Phone {

	public static final String MAIN = "https://service.donate-app.example/webapp/";
	public static final String APP = "https://webapps.donations.example/app/";

	/** A phone with a device id and, when asked, data switched on. */
	public static void setUp(boolean data) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(data);
	}

	private static ActivityController<SwissCharity> sApp;
	private static final java.util.List<ActivityController<?>> sOpened = new java.util.ArrayList<>();

	/** Launches the app and runs it until it has started the home screen. */
	public static SwissCharity start(boolean data) {
		setUp(data);
		Application a = RuntimeEnvironment.getApplication();
		Intent launch = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
		assertEquals(SwissCharity.class.getName(), launch.getComponent().getClassName());
		sApp = Robolectric.buildActivity(SwissCharity.class, launch).setup();
		SwissCharity app = sApp.get();
		waitFor(() -> started(app, SwissCharityHome.class));
		return app;
	}

	/** Opens the home screen that the app started and waits for its campaigns. */
	public static SwissCharityHome home(SwissCharity app) {
		SwissCharityHome home = next(app, SwissCharityHome.class).get();
		CoverFlow flow = home.findViewById(R.id.coverflow);
		TextView title = home.findViewById(R.id.textTitle);
		waitFor(() -> flow.getAdapter() != null && title.getText().length() > 0);
		return home;
	}

	/** Closes the app, as leaving it on a phone does (its onDestroy clears the shared state). */
	public static void end() {
		if (sApp != null)
			sOpened.add(0, sApp);
		for (ActivityController<?> c : sOpened)
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
		sOpened.clear();
		sApp = null;
	}

	/** Hands a finished screen's result back to the screen that started it. */
	public static void result(Activity caller, Activity callee) {
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(callee.isFinishing());
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
				shadowOf(callee).getResultIntent());
	}

	/** Hands the app a page from its home screen, as tapping a campaign there does. */
	public static void open(SwissCharity app, String page) {
		Intent home = shadowOf(app).getNextStartedActivity();
		shadowOf(app).receiveResult(home, Activity.RESULT_OK, new Intent().putExtra("page", page));
	}

	/** The page the app's flipper shows, or null. */
	public static WebAppClient page(SwissCharity app) {
		android.widget.ViewFlipper f = app.findViewById(R.id.flipper);
		return f == null ? null : (WebAppClient) f.getCurrentView();
	}

	public static String html(SwissCharity app) {
		WebAppClient wv = page(app);
		return wv == null || shadowOf(wv).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}

	public static void waitShown(SwissCharity app, String text) {
		waitFor(() -> html(app).contains(text));
	}

	/** Presses a button of the newest alert, as the user does, and returns that alert. */
	public static android.app.AlertDialog press(int button) {
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/** Taps a link on the page on top, as the phone's WebView hands it on. */
	public static void tap(SwissCharity app, String url) {
		WebAppClient wv = page(app);
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that the given one started last, as the phone would. */
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> c) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(c, i).setup();
		sOpened.add(0, controller);
		return controller;
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static long total() throws Exception {
		return Long.parseLong(get(MAIN + "cmd-sum-donation.php").substring(3).trim());
	}

	public static boolean started(Activity a, Class<?> c) {
		Intent i = shadowOf(a).peekNextStartedActivity();
		return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(c.getName());
	}
}

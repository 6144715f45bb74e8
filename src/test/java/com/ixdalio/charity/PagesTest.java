/*
 * Robolectric tests of the page stack in SwissCharity. They cover how mogo: links push, replace
 * and clear pages in the ViewFlipper, plus the back key, alerts, videos and outside links. Further
 * tests cover image and page storage, calls into the page's JavaScript, connection errors and the
 * removal of old files at start. Each test starts the app through Phone, and the @After method
 * ends it.
 */
package com.ixdalio.charity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.Surface;
import android.widget.ViewFlipper;

import com.ixdalio.common.utils.AppUtils;
import com.ixdalio.common.webapp.ImagesCache;
import com.ixdalio.common.webapp.WebAppLoader;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	@After
	public void end() {
		Phone.end();
	}

	/**
	 * Opens campaign 1 and waits for its text, leaving one page in the flipper.
	 */
	private static SwissCharity campaign() {
		SwissCharity app = Phone.start(true);
		Phone.open(app, "showpages,1,1,0");
		Phone.waitShown(app, "A well gives a village");
		return app;
	}

	/**
	 * The flipper's child count is the depth of the page stack.
	 */
	private static int pages(SwissCharity app) {
		return ((ViewFlipper) app.findViewById(R.id.flipper)).getChildCount();
	}

	private static void back(SwissCharity app) {
		// Sends the back key through onKeyDown as a device would, then lets queued work run.
		app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Phone.idle(0);
	}

	@Test
	public void linksStackReplaceAndGoHome() {
		SwissCharity app = campaign();
		Phone.tap(app, "mogo:down:about");
		Phone.waitShown(app, "<h1>About</h1>");
		assertEquals(2, pages(app));
		// down puts a page on top, and flat replaces the top page, so the count stays at 2. home
		// clears the stack and starts SwissCharityHome.
		Phone.tap(app, "mogo:flat:c1b");
		Phone.waitShown(app, "Give for clean water");
		assertEquals(2, pages(app));
		back(app);
		assertEquals(1, pages(app));
		assertTrue(Phone.html(app).contains("A well gives a village"));
		Phone.tap(app, "mogo:home");
		assertTrue(Phone.started(app, SwissCharityHome.class));
		assertEquals(0, pages(app));
	}

	@Test
	public void backGoesToPreviousPageThenHomeThenExits() {
		SwissCharity app = campaign();
		Phone.tap(app, "mogo:down:c1b");
		Phone.waitShown(app, "Give for clean water");
		back(app);
		assertEquals(1, pages(app));
		assertTrue(Phone.html(app).contains("A well gives a village"));
		// With one page left, back opens home; back on home then finishes the app.
		back(app);
		SwissCharityHome home = Phone.next(app, SwissCharityHome.class).get();
		home.onBackPressed();
		Phone.result(app, home);
		assertTrue(app.isFinishing());
	}

	@Test
	public void alertExtlinkAndVideos() {
		SwissCharity app = campaign();
		// An alert link carries a URL-encoded title and message.
		Phone.tap(app, "mogo:alert:Clean%20water:Thank%20you%20for%20reading");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Clean water", shadowOf(alert).getTitle());
		assertEquals("Thank you for reading", shadowOf(alert).getMessage());
		// videoext opens the video outside with a view intent; videoint plays it in VideoActivity.
		Phone.tap(app, "mogo:videoext:http://video.example/well.mp4");
		Intent ext = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, ext.getAction());
		assertEquals("http://video.example/well.mp4", ext.getDataString());
		Phone.tap(app, "mogo:videoint:http://video.example/well.mp4");
		VideoActivity video = Phone.next(app, VideoActivity.class).get();
		android.widget.VideoView vv = (android.widget.VideoView) ((android.view.ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://video.example/well.mp4", shadowOf(vv).getVideoURIString());
		// An extlink to a web address opens it outside and finishes the app.
		Phone.tap(app, "mogo:extlink:http://www.water.example/");
		assertEquals("http://www.water.example/", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(app.isFinishing());
	}

	@Test
	public void imagesAreDownloadedOnceAndAssetsUsed() throws Exception {
		SwissCharity app = Phone.start(true);
		// the page is built while its image waits behind another download: the screen stays free
		CountDownLatch hold = new CountDownLatch(1);
		// A task waiting on the latch holds the serial executor, so the image download queued
		// behind it waits for countDown. Meanwhile the page already exists and the image file does
		// not.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});
		Phone.open(app, "showpages,1,1,0");
		Phone.waitFor(() -> Phone.page(app) != null);
		// Page images are stored under the absolute hash of "campaign" followed by the image name.
		File well = new File(app.getFilesDir(), Math.abs("campaign".hashCode()) + "-well.png");
		assertFalse(well.exists());
		hold.countDown();
		Phone.waitShown(app, "A well gives a village");
		assertEquals(745, well.length());
		String html = Phone.html(app);
		// Downloaded images are referenced as file URLs, and images shipped with the app as asset
		// URLs.
		assertTrue(html.contains("src='file://" + well.getPath() + "'"));
		assertTrue(html.contains("src='file:///android_asset/img/logo.png'"));
		// After the one-byte overwrite, a length of 1 on the next start shows the file was reused,
		// not fetched again.
		Files.write(well.toPath(), new byte[] { 1 });
		Phone.end();
		campaign();
		assertEquals(1, well.length());
	}

	@Test
	public void eachCallIsToldWhenAllItsOwnImagesAreStored() {
		File dir = Phone.start(true).getFilesDir();
		List<Boolean> first = new CopyOnWriteArrayList<>();
		List<Boolean> second = new CopyOnWriteArrayList<>();
		// Two checkImages calls run at once, each with its own list and listener. Each listener
		// must hear notifyFinished only once, and only when all of its own images exist.
		ImagesCache.getInstance().checkImages("school.png:water.png:food.png", "", notify(first, dir, "school.png", "water.png", "food.png"));
		ImagesCache.getInstance().checkImages("bank.png", "", notify(second, dir, "bank.png"));
		Phone.waitFor(() -> !second.isEmpty());
		assertEquals(List.of(true), first);
		assertEquals(List.of(true), second);
	}

	/** Notes, at each notifyFinished, whether all the given images are stored. */
	private static ImagesCache.IImagesCacheNotify notify(List<Boolean> finished, File dir, String... images) {
		return new ImagesCache.IImagesCacheNotify() {
			public void notifyFinished() {
				finished.add(java.util.Arrays.stream(images).allMatch(i -> new File(dir, i).exists()));
			}

			public void notifyDownloadInProgress() {
			}
		};
	}

	@Test
	public void storedPageShownWhenServerSaysUnchanged() throws Exception {
		SwissCharity app = campaign();
		Phone.tap(app, "mogo:down:about");
		Phone.waitShown(app, "<h1>About</h1>");
		File stored = new File(app.getFilesDir(), "about");
		String copy = new String(Files.readAllBytes(stored.toPath()), "UTF-8");
		// The stored copy is edited, so seeing the edit after a restart shows that the stored file
		// was used.
		Files.write(stored.toPath(), copy.replace("Swiss charities, one app.", "Stored copy").getBytes("UTF-8"));
		Phone.end();
		SwissCharity app2 = campaign();
		Phone.tap(app2, "mogo:down:about");
		Phone.waitShown(app2, "Stored copy");
		// pages that must stay fresh are neither kept in memory nor stored
		Phone.tap(app2, "mogo:down:options");
		Phone.waitShown(app2, "<h1>Options</h1>");
		assertNull(AppUtils.loadFile("options"));
	}

	@Test
	public void rotationAndPageReadyAreToldToThePage() {
		SwissCharity app = campaign();
		Phone.tap(app, "mogo:down:about");
		Phone.waitShown(app, "<h1>About</h1>");
		WebAppClient wv = Phone.page(app);
		// onPageFinished is called by hand; the client answers by calling the page's
		// _mogoPageReady.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, WebAppLoader.MAIN_URL);
		assertEquals("javascript:_mogoPageReady()", shadowOf(wv).getLastLoadedUrl());
		// A 90-degree rotation reaches the page as _mogoPageRotate(90).
		shadowOf(app.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		app.onConfigurationChanged(new Configuration());
		assertEquals("javascript:_mogoPageRotate(90)", shadowOf(wv).getLastLoadedUrl());
		// the home page, once ready, is shown once
		Phone.tap(app, "mogo:down:home");
		Phone.waitShown(app, "<h1>Home</h1>");
		WebAppClient home = Phone.page(app);
		shadowOf(home).getWebViewClient().onPageFinished(home, WebAppLoader.MAIN_URL);
		Phone.idle(0);
		// Campaign, about and home make three pages; the ready home page adds no further one.
		assertEquals(3, pages(app));
	}

	@Test
	public void connectionErrorRetriesOrExits() {
		SwissCharity app = campaign();
		String url = WebAppLoader.MAIN_URL;
		// Pointing the web app at an address that cannot be reached makes the next load raise the
		// connection alert. The main address is restored before the positive button retries, so
		// the retry shows the page.
		WebAppLoader.setWebAppURL("https://service.donate-app.example:1/webapp/");
		Phone.tap(app, "mogo:down:about");
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.CONNEC_ERROR), shadowOf(error).getMessage());
		WebAppLoader.setWebAppURL(url);
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.waitShown(app, "<h1>About</h1>");
		WebAppLoader.setWebAppURL("https://service.donate-app.example:1/webapp/");
		Phone.tap(app, "mogo:down:thanks");
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != error);
		// On the second failure the negative button exits the app. The address is then restored
		// for later tests.
		Phone.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(app.isFinishing());
		WebAppLoader.setWebAppURL(url);
	}

	@Test
	public void oldFilesAreRemovedAtStart() throws Exception {
		File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "old-page");
		File recent = new File(RuntimeEnvironment.getApplication().getFilesDir(), "recent-page");
		Files.write(old.toPath(), new byte[] { 1 });
		Files.write(recent.toPath(), new byte[] { 1 });
		// At start, a file 100 days old is removed and one a day old is kept.
		old.setLastModified(System.currentTimeMillis() - 100L * 86400000);
		recent.setLastModified(System.currentTimeMillis() - 86400000);
		Phone.start(true);
		Phone.waitFor(() -> !old.exists());
		assertTrue(recent.exists());
	}
}

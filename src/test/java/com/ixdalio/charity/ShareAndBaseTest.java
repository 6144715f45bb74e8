/*
 * Tests sharing and the behaviour common to the app's screens. The share test taps links on a page
 * through Phone, opens the Launcher the app started, presses one of its buttons and hands its
 * result back to the app. It then checks which alert or toast follows. The base test drives a
 * VideoActivity directly: it fires its VideoView callbacks by hand and checks loading, toasts and
 * alerts, including alerts sent by a screen that was already destroyed.
 */
package com.ixdalio.charity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareAndBaseTest {

	/**
	 * Runs after each test, so screens opened in one test cannot carry over into the next.
	 */
	@After
	public void end() {
		Phone.end();
	}

	/**
	 * Taps a share link, opens the Launcher the app then started, and checks that it got the share
	 * title and the text resource that belongs to that link.
	 */
	private static Launcher share(SwissCharity app, String link, int text) {
		Phone.tap(app, link);
		Launcher launcher = Phone.next(app, Launcher.class).get();
		assertEquals(app.getString(R.string.SHARE_TITLE), launcher.getIntent().getStringExtra("title"));
		assertEquals(app.getString(text), launcher.getIntent().getStringExtra("text"));
		return launcher;
	}

	private static void choose(SwissCharity app, Launcher launcher, int button) {
		// The Launcher's buttons are the children of its content view's first child, so button is
		// a child index.
		ViewGroup layout = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		layout.getChildAt(button).performClick();
		Phone.result(app, launcher);
	}

	@Test
	public void shareSignsInAndPostsOnFacebook() {
		SwissCharity app = Phone.start(true);
		Phone.open(app, "about");
		Phone.waitShown(app, "<h1>About</h1>");
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// Button 2 on the promo share must not raise any new alert.
		choose(app, share(app, "mogo:promoshare", R.string.SHARE_TEXT_PROMO), 2);
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
		// Button 1 on the plain share leads to an alert whose EditText holds the share text. Its
		// positive button posts it, and waitFor runs the looper until the success toast appears.
		choose(app, share(app, "mogo:share", R.string.SHARE_TEXT), 1);
		AlertDialog post = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.SHARE_TEXT), ((EditText) shadowOf(post).getView()).getText().toString());
		post.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.waitFor(() -> app.getString(R.string.FB_POST_OK).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void baseScreenShowsLoadingAlertsAndToasts() {
		Intent play = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("URL", "http://video.example/well.mp4");
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
		VideoView view = (VideoView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(video.isLoadingVisible());
		// Calling the prepared listener by hand stands for the video becoming ready, which must
		// hide the loading indicator.
		shadowOf(view).getOnPreparedListener().onPrepared(null);
		Phone.idle(0);
		assertFalse(video.isLoadingVisible());
		video.showMessage("hello");
		Phone.idle(0);
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		video.showAlert("first", "one");
		Phone.idle(0);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		video.showAlert("second", "two");
		Phone.idle(0);
		// While the first alert is still open, a second one does not replace it.
		assertSame(first, ShadowAlertDialog.getLatestAlertDialog());
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		// a second loading dialog replaces the first
		video.showLoading();
		Dialog loading = ShadowDialog.getLatestDialog();
		video.showLoading();
		video.removeLoading();
		Phone.idle(0);
		assertFalse(loading.isShowing());
		// a closed screen's alerts do not block the next screen's
		ActivityController<VideoActivity> gone = Robolectric.buildActivity(VideoActivity.class, play).setup();
		gone.pause().stop().destroy();
		gone.get().showAlert("late", "gone");
		gone.get().showAlertAndExit("gone");
		video.showAlert("third", "three");
		Phone.idle(0);
		assertEquals("three", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		// An error callback leads to an alert that shows the video's URL, and pressing OK finishes
		// the screen.
		shadowOf(view).getOnErrorListener().onError(null, 1, 0);
		Phone.idle(0);
		assertEquals("http://video.example/well.mp4", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(video.isFinishing());
	}
}

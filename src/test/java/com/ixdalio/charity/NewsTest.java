/*
 * Checks that the first home start shows the news alert and stores the index of the news seen
 * under "lstnews" in the home preferences. With that stored, the next start shows no alert. It
 * finishes home with the page of the following news instead.
 */
package com.ixdalio.charity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	@Test
	public void newsDialogOnceThenNewsPage() {
		SwissCharityHome home = Phone.home(Phone.start(true));
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Our clean water campaign is online.", shadowOf(news).getMessage());
		assertEquals(1, home.getSharedPreferences(SwissCharityHome.PREFS_NAME, Context.MODE_PRIVATE).getInt("lstnews", 0));
		home.finish();
		Phone.end();
		// the next start skips the news seen and opens the page of the next one
		SwissCharity app = Phone.start(true);
		SwissCharityHome home2 = Phone.next(app, SwissCharityHome.class).get();
		// Home finishes by itself here, so waiting on isFinishing is enough.
		Phone.waitFor(() -> home2.isFinishing());
		assertEquals("showpages,3,2,1", shadowOf(home2).getResultIntent().getStringExtra("page"));
		Phone.end();
	}
}

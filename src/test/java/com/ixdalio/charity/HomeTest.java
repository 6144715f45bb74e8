/*
 * Robolectric tests of the home screen: the campaign carousel and its stored images, switching
 * sections, opening a campaign, the options and other-apps buttons, and the ad banner. They also
 * cover a failed gallery fetch and leaving the screen while it loads. Results from home are passed
 * back to the app with Phone.result, after which the app shows the requested page or finishes.
 */
package com.ixdalio.charity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdalio.common.webapp.WebAppLoader;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@After
	public void end() {
		Phone.end();
	}

	private static String text(SwissCharityHome home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	@Test
	public void galleryShowsCampaignsAndStoresReflectedImages() throws Exception {
		SwissCharity app = Phone.start(true);
		SwissCharityHome home = Phone.home(app);
		CoverFlow flow = home.findViewById(R.id.coverflow);
		assertEquals(3, flow.getAdapter().getCount());
		assertEquals("Clean water", text(home, R.id.textTitle));
		assertEquals("Wells for villages in Niger", text(home, R.id.textViewDescription));
		String url = "http://webapps.donations.example/app/img/water.png";
		// The stored file's name is rebuilt here from the absolute hash of the image URL, so the
		// test finds it without the app.
		File stored = new File(home.getFilesDir(), "1-" + Math.abs(url.hashCode()) + "_2089");
		android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeFile(stored.getPath());
		// The stored bitmap is 90 tall plus a reflection a third as tall: 90 + 30 = 120.
		assertEquals(90 + 90 / 3, bm.getHeight());
		// a second start takes the stored image, not a new download
		Files.write(stored.toPath(), new byte[] { 1 });
		home.finish();
		Phone.end();
		Phone.home(Phone.start(true));
		assertEquals(1, stored.length());
	}

	@Test
	public void sectionSwitchShowsSponsorsAndBack() {
		SwissCharityHome home = Phone.home(Phone.start(true));
		ImageView selector = home.findViewById(R.id.imageSelector);
		// Each click switches the section. The title is polled because the switch completes after
		// the click returns.
		selector.performClick();
		Phone.waitFor(() -> text(home, R.id.textTitle).equals("Swiss Bank"));
		assertEquals(2, ((CoverFlow) home.findViewById(R.id.coverflow)).getAdapter().getCount());
		// The selector image changes with the section and goes back on the second click.
		assertEquals(R.drawable.btpar_en, shadowOf(selector.getDrawable()).getCreatedFromResId());
		selector.performClick();
		Phone.waitFor(() -> text(home, R.id.textTitle).equals("Clean water"));
		assertEquals(R.drawable.btorg_en, shadowOf(selector.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void tappedCampaignOpensItsPagesInTheApp() {
		SwissCharity app = Phone.start(true);
		SwissCharityHome home = Phone.home(app);
		CoverFlow flow = home.findViewById(R.id.coverflow);
		// the tapped item beside the selected one is opened
		flow.performItemClick(flow.getSelectedView(), 1, 1);
		// Tapping position 1 asks for "showpages,1,2,0" through the "page" extra of home's result.
		assertEquals("showpages,1,2,0", shadowOf(home).getResultIntent().getStringExtra("page"));
		Phone.result(app, home);
		Phone.waitShown(app, "School for all");
		assertTrue(WebAppLoader.checkExists("c2b"));
	}

	@Test
	public void optionsButtonOpensOptionsPage() {
		SwissCharity app = Phone.start(true);
		SwissCharityHome home = Phone.home(app);
		home.findViewById(R.id.options).performClick();
		Phone.result(app, home);
		Phone.waitShown(app, "<h1>Options</h1>");
	}

	@Test
	public void choosingAnotherAppClosesHomeAndApp() {
		SwissCharity app = Phone.start(true);
		SwissCharityHome home = Phone.home(app);
		home.findViewById(R.id.moreapps).performClick();
		// The more-apps button starts OthersApps from home.
		OthersApps others = Phone.next(home, OthersApps.class).get();
		WebView wv = (WebView) ((android.view.ViewGroup) others.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(WebAppLoader.MAIN_URL + "otherapps.php", shadowOf(wv).getLastLoadedUrl());
		assertTrue(others.isLoadingVisible());
		// The WebViewClient callbacks are called by hand, since the shadow WebView loads no pages.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
		Phone.waitFor(() -> !others.isLoadingVisible());
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://apps.example/swiss-trains");
		assertEquals(Intent.ACTION_VIEW, shadowOf(others).getNextStartedActivity().getAction());
		// The RESULT_OK from choosing an app travels from OthersApps to home, then from home to
		// the app, which finishes.
		Phone.result(home, others);
		Phone.result(app, home);
		assertTrue(app.isFinishing());
	}

	@Test
	@Config(qualifiers = "de")
	public void adBannerOpensPageOrLeavesApp() {
		SwissCharity app = Phone.start(true);
		SwissCharityHome home = Phone.home(app);
		WebView ads = home.findViewById(R.id.ads);
		assertTrue(shadowOf(ads).getLastLoadedUrl().contains("webapps_ads.php"));
		assertEquals(R.drawable.btorg_de,
				shadowOf(((ImageView) home.findViewById(R.id.imageSelector)).getDrawable()).getCreatedFromResId());
		shadowOf(ads).getWebViewClient().onPageFinished(ads, "");
		Phone.idle(0);
		// Once the banner's page has finished, the banner is visible.
		assertEquals(WebView.VISIBLE, ads.getVisibility());
		// An extlink naming charity:about stays in the app as a request for the "about" page.
		shadowOf(ads).getWebViewClient().shouldOverrideUrlLoading(ads, "mogo:extlink:charity:about");
		assertEquals("about", shadowOf(home).getResultIntent().getStringExtra("page"));
		Phone.end();
		SwissCharityHome home2 = Phone.home(Phone.start(true));
		WebView ads2 = home2.findViewById(R.id.ads);
		// A web address opens outside instead, and both home and the app finish.
		shadowOf(ads2).getWebViewClient().shouldOverrideUrlLoading(ads2, "mogo:extlink:http://www.sponsor.example/");
		assertEquals("http://www.sponsor.example/", shadowOf(SwissCharity.getInstance()).getNextStartedActivity().getDataString());
		assertTrue(home2.isFinishing());
		assertTrue(SwissCharity.getInstance().isFinishing());
	}

	/**
	 * Starting without a connection makes the gallery fetch fail. With the connection back, a trip
	 * through options and the home link fetches it again, and all three campaigns appear.
	 */
	@Test
	public void galleryFetchedAgainAfterAFailure() {
		SwissCharity app = Phone.start(false);
		SwissCharityHome home = Phone.next(app, SwissCharityHome.class).get();
		Phone.waitFor(() -> app.getString(R.string.CONNEC_ERROR).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		Phone.setUp(true);
		home.findViewById(R.id.options).performClick();
		Phone.result(app, home);
		Phone.waitShown(app, "<h1>Options</h1>");
		Phone.tap(app, "mogo:home");
		assertEquals(3, ((CoverFlow) Phone.home(app).findViewById(R.id.coverflow)).getAdapter().getCount());
	}

	/**
	 * Destroying home while its loading alert is up must keep the finishing fetch from showing any
	 * new dialog. The last image file marks the end of the fetch, and the extra idle gives late
	 * callbacks time to run.
	 */
	@Test
	public void screenLeftWhileLoadingShowsNothingAfter() {
		SwissCharity app = Phone.start(true);
		ActivityController<SwissCharityHome> home = Phone.next(app, SwissCharityHome.class);
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		home.pause().stop().destroy();
		File last = new File(app.getFilesDir(), "1-" + Math.abs("http://webapps.donations.example/app/img/food.png".hashCode()) + "_1182");
		Phone.waitFor(last::exists);
		Phone.idle(1500);
		assertSame(wait, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Without a connection, OK on the error alert closes home and then the app.
	 */
	@Test
	public void noConnectionShowsErrorAndOkGoesBack() {
		SwissCharity app = Phone.start(false);
		SwissCharityHome home = Phone.next(app, SwissCharityHome.class).get();
		Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.CONNEC_ERROR), shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.result(app, home);
		assertTrue(app.isFinishing());
	}
}

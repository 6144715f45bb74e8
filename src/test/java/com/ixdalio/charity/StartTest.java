/*
 * Checks start-up: the splash shows the donation total the backend reports, and login leaves a
 * session in WebAppLoader. It also checks that a push registration id is stored and that an
 * analytics session starts and ends with the app. A second test checks the language code under a
 * Spanish locale.
 */
package com.ixdalio.charity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.ixdalio.common.utils.AppUtils;
import com.ixdalio.common.webapp.WebAppLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashShowsTotalThenLoginOpensHome() throws Exception {
		// The total is read from the backend before launch, so the splash's sum can be compared
		// with it.
		long total = Phone.total();
		SwissCharity app = Phone.start(true);
		TextView sum = app.findViewById(R.id.textViewSum);
		assertEquals(String.valueOf(total), sum.getText().toString());
		assertEquals("SCSESSID", WebAppLoader.mSessionName);
		assertNotNull(WebAppLoader.mSessionID);
		assertFalse(GCMRegistrar.getRegistrationId(app).isEmpty());
		// Entry 0 is the start logged at launch, and entry 1 is the end logged when Phone.end
		// destroys the app.
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").get(0).msg.contains("started"));
		Phone.end();
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").get(1).msg.contains("ended"));
	}

	@Test
	@Config(qualifiers = "es")
	public void languageIsTheTwoLetterCode() {
		AppUtils.setContext(RuntimeEnvironment.getApplication());
		assertEquals("es", AppUtils.getInstance().getIsoLanguage());
	}
}

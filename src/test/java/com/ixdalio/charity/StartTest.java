package com.ixdalio.charity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.ixdalio.common.webapp.WebAppLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashShowsTotalThenLoginOpensHome() throws Exception {
		Phone.setUp(true);
		long total = Phone.total();
		ActivityController<SwissCharity> c = Robolectric.buildActivity(SwissCharity.class).setup();
		SwissCharity app = c.get();
		TextView sum = app.findViewById(R.id.textViewSum);
		Phone.waitFor(() -> Phone.started(app, SwissCharityHome.class));
		assertEquals(String.valueOf(total), sum.getText().toString());
		assertEquals("SCSESSID", WebAppLoader.mSessionName);
		assertNotNull(WebAppLoader.mSessionID);
		assertFalse(GCMRegistrar.getRegistrationId(app).isEmpty());
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").get(0).msg.contains("started"));
		c.pause().stop();
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").get(1).msg.contains("ended"));
		c.destroy();
	}
}

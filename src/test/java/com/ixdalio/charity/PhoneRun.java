/*
 * Starts the app with data on, then opens the home screen from the splash's last started intent
 * and runs the main looper until the campaign list and title are filled, since the app's own
 * threads load them.
 */
package com.ixdalio.charity;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the app as a phone would and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRun {

	@Test
	public void run() {
		SwissCharity app = Phone.start(true);
		TextView sum = app.findViewById(R.id.textViewSum);
		System.out.println("Splash, donation total: " + sum.getText());
		SwissCharityHome home = Phone.next(app, SwissCharityHome.class).get();
		CoverFlow flow = home.findViewById(R.id.coverflow);
		TextView title = home.findViewById(R.id.textTitle);
		Phone.waitFor(() -> flow.getAdapter() != null && title.getText().length() > 0);
		System.out.println("Home, " + flow.getAdapter().getCount() + " campaigns; selected: "
				+ title.getText() + " - " + ((TextView) home.findViewById(R.id.textViewDescription)).getText());
	}
}

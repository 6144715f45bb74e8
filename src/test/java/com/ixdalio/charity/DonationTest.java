/*
 * Robolectric tests of the donation flow driven by in-app links. They cover confirming or
 * declining, the SMS number and text, the recorded total, the amount picker, an unknown keyword
 * and the address forms. Each test opens a campaign page through Phone, taps a link, answers the
 * dialogs and checks the shadow SmsManager's last message. The @After method ends the app after
 * every test.
 */
package com.ixdalio.charity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixdalio.common.utils.AppUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class DonationTest {

	@After
	public void end() {
		Phone.end();
	}

	/**
	 * Clears the last sent message first, so a message left by an earlier test cannot spoil the
	 * assertNull checks.
	 */
	private static SwissCharity open(String campaign, String shown) {
		sms().clearLastSentTextMessageParams();
		SwissCharity app = Phone.start(true);
		Phone.open(app, campaign);
		Phone.waitShown(app, shown);
		return app;
	}

	/**
	 * Uses the donation-type-1 link to reach the giving page; type 1 is the title the first test
	 * expects on the confirmation.
	 */
	private static SwissCharity give() {
		SwissCharity app = open("showpages,1,1,0", "A well gives a village");
		Phone.tap(app, "mogodon1:down:c1b");
		Phone.waitShown(app, "Give for clean water");
		return app;
	}

	private static ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	/**
	 * Asks the server for the keyword's token for this SIM's serial number. The first three
	 * characters of the reply are dropped and the rest trimmed.
	 */
	private static String token(String keyword) throws Exception {
		return Phone.get(Phone.APP + "cmd-gettoken.php?service=" + keyword + "&uid="
				+ AppUtils.getInstance().getSimSerialNumber()).substring(3).trim();
	}

	@Test
	public void smsDonationIsConfirmedSentRecordedAndThanked() throws Exception {
		SwissCharity app = give();
		long total = Phone.total();
		Phone.tap(app, "mogo:donation:10:app:339:DON%20#:thanks");
		// Declining the confirmation must send nothing.
		Phone.press(DialogInterface.BUTTON_NEGATIVE);
		assertNull(sms().getLastSentTextMessageParams());
		Phone.tap(app, "mogo:donation:10:app:339:DON%20#:thanks");
		AlertDialog confirm = Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.DONTYPE1), shadowOf(confirm).getTitle());
		assertTrue(shadowOf(confirm).getMessage().toString().endsWith(" 10"));
		assertEquals("339", sms().getLastSentTextMessageParams().getDestinationAddress());
		// The # in the link's text is replaced by the amount, and the token follows: "DON 10 "
		// then the token.
		assertEquals("DON 10 " + token("DON"), sms().getLastSentTextMessageParams().getText());
		// The total is polled because it is recorded after the send; a failed request counts as
		// not yet.
		Phone.waitFor(() -> {
			try {
				return Phone.total() == total + 10;
			} catch (Exception e) {
				return false;
			}
		});
		// After recording, a success alert appears, and its OK leads to the page named last in the
		// link.
		assertEquals(app.getString(R.string.DONATION_SUCCESS), shadowOf(Phone.press(DialogInterface.BUTTON_POSITIVE)).getTitle());
		Phone.waitShown(app, "<h1>Thank you</h1>");
	}

	@Test
	public void startKeywordIsLeftOutOfTheTokenRequest() throws Exception {
		SwissCharity app = open("showpages,1,3,0", "Food aid");
		// Only the word after "start" is used for the token request, while the whole "start AIDE"
		// prefix stays in the text.
		Phone.tap(app, "mogo:donation:5:app:339:start%20AIDE%20#:thanks");
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("start AIDE 5 " + token("AIDE"), sms().getLastSentTextMessageParams().getText());
	}

	@Test
	public void donationTypeTwoSetsTheConfirmTitle() {
		SwissCharity app = open("showpages,1,1,0", "A well gives a village");
		Phone.tap(app, "mogodon2:down:c1b");
		Phone.waitShown(app, "Give for clean water");
		Phone.tap(app, "mogo:donation:10:app:339:DON%20#:thanks");
		assertEquals(app.getString(R.string.DONTYPE2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void pickedAmountIsSent() throws Exception {
		SwissCharity app = give();
		// An amount of -1 asks for the picker; the last three numbers set it to 5 through 50 by 5.
		Phone.tap(app, "mogo:donation:-1:app:339:DON%20#:thanks:5:50:5");
		NumberPickerActivity picker = Phone.next(app, NumberPickerActivity.class).get();
		ViewGroup form = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		NumberPicker amounts = (NumberPicker) form.getChildAt(0);
		assertArrayEquals(new String[] { "5", "10", "15", "20", "25", "30", "35", "40", "45", "50" }, amounts.getDisplayedValues());
		// Index 3 of 5, 10, 15 ... is 20, the amount the text must carry.
		amounts.setValue(3);
		form.getChildAt(1).performClick();
		Phone.result(app, picker);
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("DON 20 " + token("DON"), sms().getLastSentTextMessageParams().getText());
	}

	@Test
	public void unknownKeywordGetsNoTokenAndSendsNothing() throws Exception {
		SwissCharity app = open("showpages,1,2,0", "School for all");
		long total = Phone.total();
		// The server has no token for NOPE, so the error alert appears instead of a send.
		Phone.tap(app, "mogo:donation:20:app:339:NOPE%20#:thanks");
		Phone.press(DialogInterface.BUTTON_POSITIVE);
		Phone.idle(0);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith(app.getString(R.string.ERROR_SEND_SMS)));
		assertNull(sms().getLastSentTextMessageParams());
		// The total is also unchanged.
		assertEquals(total, Phone.total());
	}

	/**
	 * Opens AddressActivity through the link and fills the fields in form order. It presses the
	 * view after them, which is OK, and passes the result back to the app.
	 */
	private static void fillAddress(SwissCharity app, String link, String... fields) {
		Phone.tap(app, link);
		AddressActivity form = Phone.next(app, AddressActivity.class).get();
		ViewGroup group = (ViewGroup) ((ViewGroup) form.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < fields.length; i++)
			((EditText) group.getChildAt(i)).setText(fields[i]);
		group.getChildAt(fields.length).performClick();
		Phone.result(app, form);
	}

	@Test
	public void addressInvoiceAndPreferencesAreSaved() {
		SwissCharity app = give();
		// The address link echoes the entries with the attestation label; the invoice link adds
		// the invoice label and the donation type.
		fillAddress(app, "mogo:address:", "Anna Muster", "Bahnhofstrasse 1", "8001", "Zurich");
		Phone.waitShown(app, "The receipt goes to: Anna Muster, Bahnhofstrasse 1, 8001, Zurich (attestation)");
		Phone.end();
		app = give();
		fillAddress(app, "mogo:invoice:", "Anna Muster", "Seeweg 2", "6000", "Luzern");
		Phone.waitShown(app, "Seeweg 2, 6000, Luzern (invoice, type 1)");
		Phone.end();
		// The options page starts with no address saved.
		app = open("options", "Address: -");
		fillAddress(app, "mogo:saveaddress:", "Anna Muster", "Quai 3", "1200", "Geneve");
		Phone.waitShown(app, "Address: Anna Muster, Quai 3, 1200, Geneve</p>");
		// Back on the form sends nothing
		Phone.tap(app, "mogo:saveaddress:");
		AddressActivity form = Phone.next(app, AddressActivity.class).get();
		form.onBackPressed();
		Phone.result(app, form);
		// After a short wait the saved address is still shown, so the cancelled form changed
		// nothing.
		Phone.idle(200);
		assertTrue(Phone.html(app).contains("Quai 3, 1200, Geneve</p>"));
	}
}

/*
 * Builds a form in code, with one single-line field per entry of FIELDS, each showing that entry
 * as its hint, and an OK button below them. OK trims each field, returns the values with RESULT_OK
 * and closes the screen. Leaving by Back sets no result here, so the caller gets the platform's
 * default cancelled result with no data.
 */
package com.ixdalio.charity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The postal address form. OK returns the fields, in form order, as the String[] extra "adr".
 */
public class AddressActivity extends Activity {

	/**
	 * The order of this array fixes both the on-screen order and each value's index in the
	 * returned array.
	 */
	private final String[] FIELDS = { "Name", "Street", "Postcode", "City" };
	private EditText[] mFields;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mFields = new EditText[FIELDS.length];
		for (int i = 0; i < FIELDS.length; i++) {
			mFields[i] = new EditText(this);
			mFields[i].setHint(FIELDS[i]);
			mFields[i].setSingleLine(true);
			layout.addView(mFields[i]);
		}
		Button ok = new Button(this);
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String[] adr = new String[mFields.length];
				// Trimming drops surrounding spaces. A field left blank comes back as an empty
				// string in its slot, so the array always has FIELDS.length entries.
				for (int i = 0; i < mFields.length; i++)
					adr[i] = mFields[i].getText().toString().trim();
				Intent data = new Intent();
				data.putExtra("adr", adr);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}
}

/*
 * Shows a NumberPicker above OK and cancel buttons. OK returns the chosen amount, not the picker
 * index, as the int extra "picker" with RESULT_OK; cancel returns RESULT_CANCELED with no data.
 * The amounts come from the last NumberPicker.setMinMax call, so that call must come before this
 * screen starts.
 */
package com.ixdalio.charity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class NumberPickerActivity extends Activity {

	private NumberPicker mPicker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mPicker = new NumberPicker(this);
		layout.addView(mPicker);
		Button ok = new Button(this);
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("picker", mPicker.getAmount());
				setResult(RESULT_OK, data);
				finish();
			}
		});
		layout.addView(ok);
		Button cancel = new Button(this);
		cancel.setText(R.string.CANCEL);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		layout.addView(cancel);
		setContentView(layout);
	}
}

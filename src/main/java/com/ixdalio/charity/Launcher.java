/*
 * Takes its title and body from the starting intent's "title" and "text" extras and adds two
 * buttons, each of which closes the screen. The first button ends with RESULT_OK and cancel ends
 * with RESULT_CANCELED; neither attaches data.
 */
package com.ixdalio.charity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the text to share; "Facebook" ends with RESULT_OK, which starts the Facebook sign-in.
 */
public class Launcher extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getCharSequenceExtra("title"));
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText(getIntent().getCharSequenceExtra("text"));
		layout.addView(text);
		Button facebook = new Button(this);
		facebook.setText("Facebook");
		facebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No intent is attached, so the caller can tell the buttons apart only by the
				// result code.
				setResult(RESULT_OK);
				finish();
			}
		});
		layout.addView(facebook);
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

/*
 * Builds a progress dialog and sets its title, message and indeterminate flag before showing it.
 * It returns the shown dialog so the caller can dismiss it.
 */
package com.ixdalio.charity;

import android.app.ProgressDialog;
import android.content.Context;

public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context) {
		super(context);
	}

	public static MyProgressDialog show(Context context, CharSequence title,
			CharSequence message, boolean indeterminate) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.show();
		return dialog;
	}
}

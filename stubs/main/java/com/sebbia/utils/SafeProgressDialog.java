package com.sebbia.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Stand-in for the outside library com.sebbia.utils: ProgressDialog.show that does not show the
 * dialog (and so cannot crash) when the activity is finishing.
 */
public class SafeProgressDialog {
	public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		if (!(context instanceof Activity) || !((Activity) context).isFinishing())
			dialog.show();
		return dialog;
	}
}

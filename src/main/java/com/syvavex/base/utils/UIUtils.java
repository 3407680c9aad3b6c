package com.syvavex.base.utils;

import android.app.Activity;
import android.app.ProgressDialog;

import com.sebbia.utils.SafeProgressDialog;

/**
 * The app-wide progress dialog: one at a time, shown over an activity, hidden when the server
 * answers.
 */
public class UIUtils {

	private static ProgressDialog progressDialog;

	public static void showProgressDialog(Activity activity, String message) {
		// Hiding first means a second call never leaves the earlier dialog on screen with no
		// reference to it.
		hideProgressDialog();
		progressDialog = SafeProgressDialog.show(activity, null, message, true, true);
	}

	public static void hideProgressDialog() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// The activity may be gone already.
			}
			// Cleared even when dismiss throws, so later calls do not retry a dead dialog.
			progressDialog = null;
		}
	}
}

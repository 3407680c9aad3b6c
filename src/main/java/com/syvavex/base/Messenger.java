/*
 * Posts every message to the main looper, then shows it as an alert on the current BaseActivity.
 * When there is none, or it is finishing, only the text is shown as a long toast.
 */
package com.syvavex.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a message (title and text) as an alert on the current screen; callable from any thread.
 */
public class Messenger {
	private static final Messenger instance = new Messenger();
	/**
	 * Bound to the main looper, so postMessage works from network threads while dialogs are built
	 * on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static Messenger getInstance() {
		return instance;
	}

	public void postMessage(final String title, final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Activity activity = BaseActivity.getCurrentActivity();
				if (activity == null || activity.isFinishing())
					Toast.makeText(BaseApplication.getInstance(), message, Toast.LENGTH_LONG).show();
				else
					new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
							.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}
}

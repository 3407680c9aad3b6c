package com.syvavex.base;

import android.app.Activity;
import android.content.Intent;

import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen: keeps the foreground activity and tells listeners (TCPClient's idle timer)
 * when one appears or the app leaves the foreground.
 */
public abstract class BaseActivity extends Activity {

	public interface OnCurrentActivityChangedListener {
		public void onActivityDidAppear(Activity activity);
		public void onActivityDidDisappear();
	}

	private static BaseActivity currentActivity;
	private static int startedCount;
	private static List<OnCurrentActivityChangedListener> listeners = new ArrayList<OnCurrentActivityChangedListener>();

	public static BaseActivity getCurrentActivity() {
		return currentActivity;
	}

	public static void addOnCurrentActivityChangedListener(OnCurrentActivityChangedListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Opens the login screen from any context, closing the screens above it in its task.
	 */
	public static void switchToLoginScreen() {
		Intent intent = new Intent(BaseApplication.getInstance(), LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		BaseApplication.getInstance().startActivity(intent);
	}

	/**
	 * True for screens that need a logged-in player; they go to the login screen otherwise.
	 */
	public boolean isAuthorizationRequires() {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
		// Listeners are called from a copy, so one may add or remove listeners while it is being
		// told.
		for (OnCurrentActivityChangedListener l : new ArrayList<OnCurrentActivityChangedListener>(listeners))
			l.onActivityDidAppear(this);
		// The screen gives way to login only when the client is disconnected and has no current
		// player; a dropped connection with a known player keeps the screen.
		if (isAuthorizationRequires()) {
			TCPClient client = TCPClientHolder.getTCPClient(0);
			if (!client.isConnected() && client.getDataProvider().getCurrentPlayer() == null)
				switchToLoginScreen();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Counts started screens of every subclass together. When one screen opens another, the
		// new one starts before the old one stops, so the count stays above zero.
		startedCount++;
	}

	/**
	 * The app left the foreground when none of its screens is started any more.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Only the step from one to zero counts as leaving the foreground.
		if (--startedCount == 0)
			for (OnCurrentActivityChangedListener l : new ArrayList<OnCurrentActivityChangedListener>(listeners))
				l.onActivityDidDisappear();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only if no newer screen has taken over in onResume.
		if (currentActivity == this)
			currentActivity = null;
	}
}

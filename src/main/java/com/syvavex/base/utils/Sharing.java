package com.syvavex.base.utils;

import android.app.Activity;
import android.content.Intent;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;

/**
 * Invites friends with the system share sheet (stand-in for the social network's invite dialog).
 */
public class Sharing {
	/**
	 * Needs a current activity for both the strings and the chooser. The text is plain, so any app
	 * that takes text/plain can send it.
	 */
	public static void inviteFacebookFriends() {
		Activity activity = BaseActivity.getCurrentActivity();
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.invite_friends_text));
		activity.startActivity(Intent.createChooser(send, activity.getString(R.string.invite_facebook_friends)));
	}
}

package com.sebbia.utils;

import android.content.res.Resources;

/**
 * Stand-in for the outside library com.sebbia.utils: dp/px conversion by the display density,
 * usable from static initialisers (no Context needed).
 */
public class DIPConvertor {
	private static float density() {
		return Resources.getSystem().getDisplayMetrics().density;
	}

	public static int dptopx(int dp) {
		return Math.round(dp * density());
	}

	public static int pxtodp(int px) {
		return Math.round(px / density());
	}
}

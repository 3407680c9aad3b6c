package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric SDK (crash reporting service, not available here): with() keeps the
 * kits it is given and reports nothing.
 */
public class Fabric {
	private static Fabric singleton;

	private final Kit[] kits;

	private Fabric(Kit[] kits) {
		this.kits = kits;
	}

	/**
	 * Each call replaces singleton; Fabric keeps its first instance.
	 */
	public static Fabric with(Context context, Kit... kits) {
		singleton = new Fabric(kits);
		return singleton;
	}
}

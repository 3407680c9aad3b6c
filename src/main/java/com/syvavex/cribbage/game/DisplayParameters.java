/*
 * Computes, once at class load, a UI scale from the screen density multiplied by a boost chosen by
 * the screen's size in dp, and offers helpers that multiply values by it.
 */
package com.syvavex.cribbage.game;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.syvavex.cribbage.CribbageApplication;
import com.sebbia.utils.DIPConvertor;
import com.sebbia.utils.Log;

public class DisplayParameters {
	public static final float DEFAULT_SCALE;

	static {
		// Needs the application instance to exist before this class is first used.
		WindowManager wm = (WindowManager) CribbageApplication.getInstance().getSystemService(Context.WINDOW_SERVICE); 
		Display display = wm.getDefaultDisplay(); 
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		int totalWidth = display.getWidth();
		int totalHeight = display.getHeight();
		totalWidth = DIPConvertor.pxtodp(totalWidth);
		totalHeight = DIPConvertor.pxtodp(totalHeight);
		// пусть всегда width < height
		if (totalWidth > totalHeight) {
			int t = totalWidth;
			totalWidth = totalHeight;
			totalHeight = t;
		}
		// scale зависит не только от density, но и от размеров экрана в dp
		float scale = metrics.density;
		// Example: 600 x 960 dp at density 2.0 gives 2.6, 400 x 640 dp gives 2.2, and 320 x 480 dp
		// keeps 2.0.
		if (totalHeight >= 900 && totalWidth >= 580) {
			scale *= 1.3f;
		} else if (totalHeight >= 780 && totalWidth >= 580) {
			scale *= 1.2f;
		} else if (totalHeight >= 590 && totalWidth >= 350) {
			scale *= 1.1f;
		}
		DEFAULT_SCALE = scale;
		Log.i("UI scale is set to " + scale + " (" + totalHeight + "x" + totalWidth + ")");
	}

	private DisplayParameters() {
		// A static holder; any attempt to instantiate it throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * Rounds half up, e.g. 10 at scale 1.65 gives 16.5, then 17.
	 */
	public static int scale(int value) {
	    return Math.round(value * DEFAULT_SCALE);
	}

    public static float scale(float value) {
        return value * DEFAULT_SCALE;
    }
}

/*
 * Builds GameActivity with no server and taps the sound item once, expecting music off and the off
 * icon. It then replays the help intent in a WebViewActivity under a French default locale and
 * expects the English asset URL.
 */
package com.syvavex.base.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.syvavex.base.R;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.support.WebViewActivity;
import com.syvavex.cribbage.game.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** The game screen's menu: the sound item swaps its icon; help opens the help page (English for a language without one). */
@RunWith(RobolectricTestRunner.class)
public class MenuViewTest {

	@Test
	public void soundSwapsIconAndHelpLoads() {
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		game.onMenuItemClick(GameActivity.MENU_SOUND);
		assertFalse(SoundEngine.getInstance().isMusicOn());
		assertEquals(R.drawable.img_sound_off, game.menu.getItemById(GameActivity.MENU_SOUND).imageRes);

		while (shadowOf(game).getNextStartedActivity() != null) ; // the login screen: no table here
		game.onMenuItemClick(GameActivity.MENU_HELP);
		Intent help = shadowOf(game).getNextStartedActivity();
		Locale locale = Locale.getDefault();
		// WebViewActivity fills {lang} from Locale.getDefault() in onCreate, so the locale is
		// switched before the page is built.
		Locale.setDefault(Locale.FRENCH);
		try {
			WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
			assertEquals("file:///android_asset/help/en/help.html",
					shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		} finally {
			// Restores the locale so later tests in the same JVM do not run in French.
			Locale.setDefault(locale);
		}
	}
}

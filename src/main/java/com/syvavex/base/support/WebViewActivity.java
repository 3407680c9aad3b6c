package com.syvavex.base.support;

import android.os.Bundle;
import android.webkit.WebView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;

import java.io.IOException;
import java.util.Locale;

/**
 * Shows the page whose URL is the intent extra's key; {lang} becomes the device language, or
 * English when the app has no asset page in that language.
 */
public class WebViewActivity extends BaseActivity {
	private static final String ASSET_PREFIX = "file:///android_asset/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view);
		// The URL is the first extra's key, not its value.
		String url = getIntent().getExtras().keySet().iterator().next();
		String page = url.replace("{lang}", Locale.getDefault().getLanguage());
		// Only asset pages are checked; other URLs keep the device language. The fallback is built
		// from the original URL, so help/{lang}/help.html becomes help/en/help.html.
		if (page.startsWith(ASSET_PREFIX) && !assetExists(page.substring(ASSET_PREFIX.length())))
			page = url.replace("{lang}", "en");
		((WebView) findViewById(R.id.webView)).loadUrl(page);
	}

	private boolean assetExists(String path) {
		try {
			// Opening the stream is the existence test, and it is closed at once.
			getAssets().open(path).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}

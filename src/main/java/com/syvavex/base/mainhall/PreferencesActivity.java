/*
 * Shows the settings: the activity places a PreferencesFragment, which loads R.xml.preferences,
 * into its content view.
 */
package com.syvavex.base.mainhall;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;

/**
 * The settings (res/xml/preferences.xml): undo of crib discards and sound on/off.
 */
public class PreferencesActivity extends BaseActivity {

	public static class PreferencesFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation; after a recreation the fragment manager restores the fragment,
		// and adding it again would stack a second copy.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesFragment()).commit();
	}
}

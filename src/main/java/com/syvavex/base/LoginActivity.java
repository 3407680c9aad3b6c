/*
 * Collects user, password and server address, saves host and port to the default shared
 * preferences, and drives the shared TCPClient at index 0 to connect. While the screen is resumed
 * it listens to that client's DataProvider. Once a current player appears, it stops listening and
 * starts the main hall. Errors thrown while setting up the connection are shown through Messenger.
 */
package com.syvavex.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;

/**
 * The launcher: name, password and server address; connects the TCPClient and opens the main hall
 * once the server has told who I am.
 */
public class LoginActivity extends BaseActivity implements DataProvider.OnDataChangedListener {
	/**
	 * Preference keys shared by onCreate, which reads them back, and onLoginButtonClick, which
	 * writes them.
	 */
	public static final String PREF_HOST = "server_host";
	public static final String PREF_PORT = "server_port";

	private EditText userField;
	private EditText passwordField;
	private EditText hostField;
	private EditText portField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		userField = (EditText) findViewById(R.id.userField);
		passwordField = (EditText) findViewById(R.id.passwordField);
		hostField = (EditText) findViewById(R.id.hostField);
		portField = (EditText) findViewById(R.id.portField);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The last saved address wins; on first run the string resources supply the defaults.
		hostField.setText(prefs.getString(PREF_HOST, getString(R.string.default_server_host)));
		portField.setText(prefs.getString(PREF_PORT, getString(R.string.default_server_port)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the removal in onPause, so a paused login screen does not react to data
		// changes.
		TCPClientHolder.getTCPClient(0).getDataProvider().addOnDataChangedListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCPClientHolder.getTCPClient(0).getDataProvider().removeOnDataChangedListener(this);
	}

	public void onLoginButtonClick(View v) {
		String host = hostField.getText().toString().trim();
		String port = portField.getText().toString().trim();
		// Saved before connecting, so the typed address is kept even when the connect fails; apply
		// writes in the background.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PREF_HOST, host).putString(PREF_PORT, port).apply();
		TCPClient client = TCPClientHolder.getTCPClient(0);
		try {
			// An open connection is logged out first, so the new user, session and host take
			// effect on a fresh connect.
			if (client.isConnected())
				client.logout();
			client.setUser(userField.getText().toString().trim());
			client.setSession(passwordField.getText().toString());
			// A port that is not a number makes parseInt throw NumberFormatException, which is
			// caught below and shown as an error.
			client.setHost(host, Integer.parseInt(port));
			client.connect();
		} catch (Exception e) {
			Messenger.getInstance().postMessage(getString(R.string.error), e.getMessage());
		}
	}

	/**
	 * The you-are packet makes me the current player: the main hall opens.
	 */
	@Override
	public void onDataChanged() {
		DataProvider dataProvider = TCPClientHolder.getTCPClient(0).getDataProvider();
		if (dataProvider.getCurrentPlayer() != null) {
			// Removed before starting, so further data changes while the player is still set do
			// not start the main hall again.
			dataProvider.removeOnDataChangedListener(this);
			startActivity(new Intent(this, MainHallActivity.class));
		}
	}
}

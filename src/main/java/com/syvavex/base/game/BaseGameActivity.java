/*
 * The common part of every game screen reads which TCPClient index to use, inflates the subclass
 * layout and looks up the shared views by id. The subclass sets table and state in its own
 * onResume, and onPostResume runs after that, so the seat buttons see them already set. While the
 * screen is resumed, every DataProvider change re-checks the join and invite buttons. The exit
 * dialog leaves the table and returns to the main hall.
 */
package com.syvavex.base.game;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.syvavex.base.R;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.menu.BaseMenuActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.sebbia.utils.Log;

/**
 * Base of a game screen for my table: shows getLayout() and finds its common views; the game
 * screen sets table and state on resume. The join and invite buttons show while a seat
 * is free (join for a watcher, invite for the player).
 */
public abstract class BaseGameActivity extends BaseMenuActivity implements OnGameStateChangedListener {

	/**
	 * Intent extra holding the index passed to TCPClientHolder; it defaults to 0.
	 */
	public static final String EXTRA_TCP_CLIENT = "tcp_client";

	protected int currentTcpClient;
	protected BaseTable table;
	protected BaseGameState state;
	protected StatusLine statusLine;
	protected ClockView clockView;
	protected ViewGroup rightColumn;
	protected View banButton;
	protected ReconnectionView reconnectionView;
	protected MiniChatView miniChat;
	protected View connectionProblemsIndicator;
	private View joinButton;
	private View inviteButtons;

	/**
	 * Kept in a field, so that onPause removes the same object that onResume added.
	 */
	private final DataProvider.OnDataChangedListener dataListener = new DataProvider.OnDataChangedListener() {
		@Override
		public void onDataChanged() {
			refreshSeatButtons();
		}
	};

	protected abstract int getLayout();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, so superclass code that calls getCurrentTcpClient during
		// creation already gets the intent's value.
		currentTcpClient = getIntent().getIntExtra(EXTRA_TCP_CLIENT, 0);
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
		statusLine = (StatusLine) findViewById(R.id.statusLine);
		clockView = (ClockView) findViewById(R.id.clockView);
		rightColumn = (ViewGroup) findViewById(R.id.rightColumn);
		banButton = findViewById(R.id.banButton);
		reconnectionView = (ReconnectionView) findViewById(R.id.reconnectionView);
		miniChat = (MiniChatView) findViewById(R.id.miniChat);
		connectionProblemsIndicator = findViewById(R.id.connectionProblemsIndicator);
		joinButton = findViewById(R.id.joinButton);
		inviteButtons = findViewById(R.id.inviteButtons);
		findViewById(R.id.chatButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BaseGameActivity.this, ChatActivity.class);
				// Passes this table's id, so the chat screen opens the table chat rather than the
				// hall's.
				intent.putExtra(ChatActivity.EXTRA_TABLE_ID, table.getTid());
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		getDataProvider().addOnDataChangedListener(dataListener);
	}

	/** After the game screen's onResume has set table and state. */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		refreshSeatButtons();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getDataProvider().removeOnDataChangedListener(dataListener);
	}

	public int getCurrentTcpClient() {
		return currentTcpClient;
	}

	@Override
	public void onMenuItemClick(int menuItemId) {
		// The default for menu items a subclass does not handle; it only logs.
		Log.w("Unhandled menu item " + menuItemId);
	}

	protected void reconnect() {
		try {
			// A failed reconnect is logged and not shown to the user.
			TCPClientHolder.getTCPClient(currentTcpClient).reconnect();
		} catch (Exception e) {
			Log.e("Reconnect failed", e);
		}
	}

	/** Asks, then leaves the table and goes to the main hall. */
	protected void showExitDialog() {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle(R.string.MB_CONFIRM);
		alertbox.setMessage(R.string.TABLE_ASK_CLOSE);
		alertbox.setNegativeButton(R.string.no, null);
		alertbox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// With no table set, the dialog only navigates.
				if (table != null)
					getDataProvider().joinTable(BaseGameActivity.this, table.getTid(), TCPClient.JoinMode.LEAVE, false);
				Intent intent = new Intent(BaseGameActivity.this, MainHallActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses a main hall already in the task and removes the
				// screens above it, rather than creating a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
		alertbox.create().show();
	}

	private DataProvider getDataProvider() {
		// Uses this screen's client index, so each game screen talks to the connection it was
		// opened for.
		return TCPClientHolder.getTCPClient(currentTcpClient).getDataProvider();
	}

	private void refreshSeatButtons() {
		boolean seatFree = table != null && state != null && !table.isAllPlaying();
		joinButton.setVisibility(seatFree && state.imWatching() ? View.VISIBLE : View.GONE);
		inviteButtons.setVisibility(seatFree && state.imPlaying() ? View.VISIBLE : View.GONE);
	}
}

/*
 * Shows one chat, chosen by the table id extra; -1 means the hall chat, which the DataProvider
 * itself serves. While resumed it listens to client 0's DataProvider. On each change it rebuilds
 * both lists from the chosen ChatDataSource: the chat lines as strings and a copy of the players.
 * Sending clears the field at once; the line list changes only through a later onDataChanged.
 */
package com.syvavex.base.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.R;
import com.syvavex.base.model.ChatDataSource;
import com.syvavex.base.model.ChatLine;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat of a table (or of the hall, table id -1): its lines, a field to send one, and its players,
 * each with an invite button when invites are allowed. "Players only" hides the chat part.
 */
public class ChatActivity extends BaseActivity implements DataProvider.OnDataChangedListener {
	/**
	 * Intent extra keys. When they are absent, the screen shows the hall chat, with no invite
	 * buttons and the chat part visible.
	 */
	public static final String EXTRA_TABLE_ID = "intent_extra_table_id";
	public static final String EXTRA_ALLOW_INVITES = "intent_extra_allow_invites_button";
	public static final String EXTRA_PLAYERS_ONLY = "intent_extra_players_only";

	private int tid;
	private boolean allowInvites;
	private ArrayAdapter<String> linesAdapter;
	/**
	 * Replaced, not changed in place, on each refresh; the players adapter reads whichever list is
	 * current.
	 */
	private List<Player> players = new ArrayList<Player>();
	private EditText chatField;

	private final BaseAdapter playersAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return players.size();
		}

		@Override
		public Player getItem(int position) {
			return players.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The player's pid serves as the row id.
			return players.get(position).getPid();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row gets its click listener set again each time, so its button always
			// invites the player now at that position.
			View view = convertView != null ? convertView : LayoutInflater.from(ChatActivity.this).inflate(R.layout.chat_player_row, parent, false);
			final Player player = getItem(position);
			((TextView) view.findViewById(R.id.playerName)).setText(player.getName() + " (" + player.getRating() + ")");
			View invite = view.findViewById(R.id.inviteButton);
			invite.setVisibility(allowInvites && !Player.equal(player, getDataProvider().getCurrentPlayer()) ? View.VISIBLE : View.GONE);
			invite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					invite(player);
				}
			});
			return view;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		// The -1 default selects the hall branch in onDataChanged.
		tid = getIntent().getIntExtra(EXTRA_TABLE_ID, -1);
		allowInvites = getIntent().getBooleanExtra(EXTRA_ALLOW_INVITES, false);
		if (getIntent().getBooleanExtra(EXTRA_PLAYERS_ONLY, false)) {
			// Only the views are hidden; onDataChanged still fills the line list.
			findViewById(R.id.chatLines).setVisibility(View.GONE);
			findViewById(R.id.chatInput).setVisibility(View.GONE);
		}
		chatField = (EditText) findViewById(R.id.chatField);
		linesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		((ListView) findViewById(R.id.chatLines)).setAdapter(linesAdapter);
		((ListView) findViewById(R.id.chatPlayers)).setAdapter(playersAdapter);
	}

	private DataProvider getDataProvider() {
		return TCPClientHolder.getTCPClient(0).getDataProvider();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getDataProvider().addOnDataChangedListener(this);
		// Called once directly, so the screen shows the current data without waiting for the next
		// change.
		onDataChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getDataProvider().removeOnDataChangedListener(this);
	}

	/**
	 * The hall's chat comes from the DataProvider, a table's from the table; a closed table ends the screen.
	 */
	@Override
	public void onDataChanged() {
		// Example: with tid 5 and no table 5 known any more, dataSource is null and the screen
		// closes.
		ChatDataSource dataSource = tid < 0 ? getDataProvider() : getDataProvider().getTable(tid);
		if (dataSource == null) {
			finish();
			return;
		}
		setTitle(dataSource.getChatTitle());
		// A full rebuild on each change: all lines are cleared and added again.
		linesAdapter.clear();
		for (ChatLine line : dataSource.getMessages())
			linesAdapter.add(line.toString());
		// Copied, so later changes to the source's list reach the screen only at the next
		// onDataChanged.
		players = new ArrayList<Player>(dataSource.getPlayersList());
		playersAdapter.notifyDataSetChanged();
	}

	public void onSendClick(View v) {
		String text = chatField.getText().toString().trim();
		// Text that is only whitespace trims to empty and is not sent.
		if (text.length() > 0) {
			TCPClientHolder.getTCPClient(0).sendMessage(tid, text, -1);
			chatField.setText("");
		}
	}

	private void invite(Player player) {
		TCPClient client = TCPClientHolder.getTCPClient(0);
		client.sendInvite(tid, player.getPid(), InviteType.PERSONAL);
		// Adds a line, prefixed with "> ", to this chat through the DataProvider to confirm that
		// the invite went out.
		client.getDataProvider().showMessage("> " + getString(R.string.TABLE_INVITATION_SENT), tid, 0);
	}
}

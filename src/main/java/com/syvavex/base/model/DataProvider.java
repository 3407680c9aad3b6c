package com.syvavex.base.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.listeners.TCPClientActionProvider;
import com.syvavex.base.utils.UIUtils;
import com.sebbia.utils.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Client-side model of the room: players, tables, my player and table, hall chat. TCPClient hands
 * each parsed packet to one method here, on the main thread; the game packets of my table go on to
 * its game state. Packets back to the server go through the TCPClientActionProvider.
 */
public class DataProvider implements ChatDataSource {

	public interface OnDataChangedListener {
		void onDataChanged();
	}

	/** Table id in showMessage meaning my table. */
	public static final int MY_TABLE = -2;
	/** Table id of the hall chat. */
	private static final int HALL = -1;

	private final TCPClient tcpClient;
	private final TCPClientActionProvider actionProvider;
	private final Decoder decoder = new Decoder();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Insertion order, so the player list shows players in the order they joined.
	 */
	private final Map<Integer, Player> players = new LinkedHashMap<Integer, Player>();
	/**
	 * Sorted map: tables iterate in ascending tid.
	 */
	private final Map<Integer, BaseTable> tables = new TreeMap<Integer, BaseTable>();
	private final List<ChatLine> hallLines = new ArrayList<ChatLine>();
	private final List<OnDataChangedListener> listeners = new ArrayList<OnDataChangedListener>();
	/**
	 * -1 until packet 127 arrives, and getCurrentPlayer returns null meanwhile.
	 */
	private int myPid = -1;
	private BaseTable myTable;
	private Tournament tournament;
	private int playersListVersion;
	private int messagesVersion;

	public DataProvider(TCPClient tcpClient, TCPClientActionProvider actionProvider) {
		this.tcpClient = tcpClient;
		this.actionProvider = actionProvider;
	}

	public void addOnDataChangedListener(OnDataChangedListener l) {
		// A second add of the same listener is ignored, so it hears each change once.
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeOnDataChangedListener(OnDataChangedListener l) {
		listeners.remove(l);
	}

	private void dataChanged() {
		// Iterates over a copy, so a listener may remove itself during the call.
		for (OnDataChangedListener l : new ArrayList<OnDataChangedListener>(listeners))
			l.onDataChanged();
	}

	Decoder getDecoder() {
		return decoder;
	}

	public Tournament getTournament() {
		return tournament;
	}

	public void setTournament(Tournament tournament) {
		this.tournament = tournament;
	}

	public Player getCurrentPlayer() {
		return players.get(myPid);
	}

	public BaseTable getMyTable() {
		return myTable;
	}

	public Player getPlayer(int pid) {
		return players.get(pid);
	}

	public BaseTable getTable(int tid) {
		return tables.get(tid);
	}

	public List<BaseTable> getTables() {
		// A copy, so callers may sort or change it freely.
		return new ArrayList<BaseTable>(tables.values());
	}

	@Override
	public List<Player> getPlayersList() {
		return new ArrayList<Player>(players.values());
	}

	@Override
	public int getPlayersListVersion() {
		return playersListVersion;
	}

	@Override
	public int getMessagesListVersion() {
		return messagesVersion;
	}

	@Override
	public List<ChatLine> getMessages() {
		return new ArrayList<ChatLine>(hallLines);
	}

	@Override
	public String getChatTitle() {
		return BaseApplication.getInstance().getString(R.string.chat_title_hall);
	}

	@Override
	public int getChatTableId() {
		return HALL;
	}

	/** Forgets the room (the tournament stays: reconnects keep it). */
	public void resetState() {
		// The game state is reset while the table reference still exists.
		if (myTable != null)
			myTable.resetGameState();
		myTable = null;
		myPid = -1;
		players.clear();
		tables.clear();
		hallLines.clear();
		decoder.clear();
		// The versions are bumped, not zeroed, so chat screens see the cleared lists as a change.
		playersListVersion++;
		messagesVersion++;
		dataChanged();
	}

	/** Sends the join (client packet 2); with showProgress a progress dialog waits for the answer. */
	public void joinTable(Activity activity, int tid, TCPClient.JoinMode mode, boolean showProgress) {
		if (showProgress)
			UIUtils.showProgressDialog(activity, activity.getString(R.string.VARI_PLEASE_WAIT));
		// The progress dialog closes when my seat arrives (packet 5) or the join fails (packet 1).
		actionProvider.sendJoinTable(tid, mode);
	}

	/** A system line in a table's chat: tid -2 is my table, -1 (or no such table) the hall. */
	public void showMessage(String text, int tid, int mode) {
		addChatLine(tid == MY_TABLE ? myTable : tables.get(tid), new ChatLine(null, text));
	}

	private void addChatLine(BaseTable table, ChatLine line) {
		if (table != null) {
			table.chatLineRecieved(line);
		} else {
			hallLines.add(line);
			// Only the hall chat is versioned here; table lines are handed to their table.
			messagesVersion++;
		}
		dataChanged();
	}

	/** The game state of my table if tid is my table's, else null. */
	private BaseGameState stateOf(int tid) {
		// Game packets for any table other than mine are dropped.
		return myTable != null && myTable.getTid() == tid ? myTable.getGameState() : null;
	}

	private BaseGameState myState() {
		return myTable != null ? myTable.getGameState() : null;
	}

	// Packet 127.
	void setIAm(int pid, int oid) {
		Log.d("I am " + pid + ", oid " + oid);
		myPid = pid;
		dataChanged();
	}

	// Packet 34: action 0 carries the move key.
	void gotStringCommand(int action, String text) {
		if (action == 0)
			decoder.setStringBase(text);
	}

	// Packet 1, table category, non-zero number.
	void onJoinError() {
		UIUtils.hideProgressDialog();
	}

	// Packet 2.
	void joinPlayer(Player player) {
		Player old = players.get(player.getPid());
		// A known player keeps its object: tables and game states compare players by reference.
		if (old != null)
			old.update(player);
		else
			players.put(player.getPid(), player);
		playersListVersion++;
		dataChanged();
	}

	// Packet 3.
	void leavePlayer(int pid, int mode) {
		Player p = players.get(pid);
		if (p == null)
			return;
		// The seat is vacated quietly; a single notification follows below.
		BaseTable table = p.getTable();
		if (table != null)
			tablePlayerLeft(table.getTid(), pid, p.getSeat(table), true);
		players.remove(pid);
		playersListVersion++;
		dataChanged();
	}

	// Packet 32.
	void updatePlayerAvatar(int pid, int avatarType, byte[] data) {
		Player p = players.get(pid);
		if (p != null) {
			p.setAvatarData(data);
			dataChanged();
		}
	}

	// Packet 9.
	void updatePlayerStat(int pid, Player.Stat stat) {
		Player p = players.get(pid);
		if (p != null) {
			p.setStat(stat);
			dataChanged();
		}
	}

	// Packet 31.
	void gotMoney(float money, int pid, int tableId) {
		Player p = players.get(pid);
		if (p != null) {
			p.setAccount(money);
			dataChanged();
		}
	}

	// Packet 21: the answer to sendFingerPid.
	void goFingerPlayer(int pid, String about, String rating) {
		Player p = players.get(pid);
		Messenger.getInstance().postMessage(p != null ? p.getName() : Integer.toString(pid), rating + "\n" + about);
	}

	// Packet 4: creates the table or changes its options.
	void joinTable(int tid, TableOptions options) {
		if (options == null)
			options = new TableOptions();
		BaseTable table = tables.get(tid);
		if (table == null)
			tables.put(tid, AbstractModelFactory.getInstance().createTable(tcpClient.getId(), tid, options));
		else
			table.setOpt(options);
		dataChanged();
	}

	// Packet 5: mode is the seat (0, 1 playing; 2.. watching).
	void tablePlayerJoined(int tid, int pid, int mode) {
		BaseTable table = tables.get(tid);
		Player p = players.get(pid);
		// An unknown table or player, or a seat outside 0..MAX_PLAYERS-1, changes nothing.
		if (table == null || p == null || mode < 0 || mode >= BaseTable.MAX_PLAYERS) {
			Log.w("Table player ignored: tid " + tid + ", pid " + pid + ", seat " + mode);
			return;
		}
		BaseTable previous = p.getTable();
		int seat = p.getSeat(previous);
		// A move within the same table only clears the old seat; leaving another table goes
		// through tablePlayerLeft, which may drop that table once it is empty.
		if (previous == table && seat >= 0 && seat != mode)
			table.setPlayer(seat, null);
		else if (previous != table && seat >= 0)
			tablePlayerLeft(previous.getTid(), pid, seat, true);
		p.setTid(tid);
		table.setPlayer(mode, p);
		playersListVersion++;
		// The screen opens only when my table changes, so a repeated seat packet for the same
		// table opens no second screen.
		if (pid == myPid && myTable != table) {
			myTable = table;
			UIUtils.hideProgressDialog();
			openGameScreen();
		}
		dataChanged();
	}

	private void openGameScreen() {
		Context context = BaseActivity.getCurrentActivity();
		// With no current activity the application context is used, and it needs
		// FLAG_ACTIVITY_NEW_TASK.
		Intent intent = new Intent(context != null ? context : BaseApplication.getInstance(),
				AbstractGameFactory.getInstance().getGameActivityClass());
		intent.putExtra(BaseGameActivity.EXTRA_TCP_CLIENT, tcpClient.getId());
		// A game screen of an earlier seat (e.g. while watching) is replaced, not stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (context == null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context = BaseApplication.getInstance();
		}
		context.startActivity(intent);
	}

	// Packet 11 (quiet: called from here, the caller tells the listeners).
	void tablePlayerLeft(int tid, int pid, int mode, boolean quiet) {
		BaseTable table = tables.get(tid);
		Player p = players.get(pid);
		if (table == null || p == null)
			return;
		// A seat that does not hold this player is replaced by the seat the player actually has;
		// that is -1 when there is none.
		if (mode < 0 || mode >= BaseTable.MAX_PLAYERS || !Player.equal(table.players[mode], p))
			mode = p.getSeat(table);
		if (mode >= 0)
			table.setPlayer(mode, null);
		// The player's tid is cleared only if it still names this table, so a newer table is kept.
		if (p.getTid() == tid)
			p.setTid(Player.NO_TABLE);
		if (table == myTable && pid == myPid) {
			myTable = null;
			table.resetGameState();
		}
		// An empty table disappears from the hall.
		if (!table.hasPlayers())
			tables.remove(tid);
		playersListVersion++;
		if (!quiet)
			dataChanged();
	}

	// Packet 25.
	void tableOwnerChanged(int tid, int pid) {
		BaseTable table = tables.get(tid);
		if (table != null) {
			table.setOwner(pid);
			dataChanged();
		}
	}

	// Packet 26: pids[0] takes seat 0, pids[1] seat 1 (the dealer).
	void gotPlayersSwap(int tid, int[] pids) {
		BaseTable table = tables.get(tid);
		// Fewer than two pids: ignored.
		if (table != null && pids.length >= 2) {
			table.swapPlayers(players.get(pids[0]), players.get(pids[1]));
			dataChanged();
		}
	}

	// Packet 6.
	void gotChatMessage(int mode, int senderPid, int opponentPid, int tid, String msg, String color) {
		Player sender = players.get(senderPid);
		String name = sender != null ? sender.getName() : null;
		Player receiver = players.get(opponentPid);
		// A message with a receiver shows as "sender > receiver"; an unknown sender gives a line
		// with no sender.
		if (name != null && receiver != null)
			name = name + " > " + receiver.getName();
		// A negative tid, or an unknown table, puts the line in the hall chat.
		addChatLine(tid >= 0 ? tables.get(tid) : null, new ChatLine(name, msg));
	}

	// Packet 23.
	void gotInvite(final int pid, InviteType type) {
		Player p = players.get(pid);
		final BaseTable table = p != null ? p.getTable() : null;
		// A decline is reported before the checks below, so it shows even when the inviter is
		// unknown.
		if (type == InviteType.DECLINED) {
			showMessage(BaseApplication.getInstance().getString(R.string.TABLE_INVITE_DECL), MY_TABLE, 0);
			return;
		}
		final Activity activity = BaseActivity.getCurrentActivity();
		// An unknown type, an inviter at no table, or no activity on screen drops the invite
		// silently.
		if (type == null || table == null || activity == null)
			return;
		// Table numbers are shown one-based: tid 4 appears as 5.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.invite_title)
				.setMessage(activity.getString(R.string.invite_text_s_d, p.getName(), table.getTid() + 1))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						joinTable(activity, table.getTid(), TCPClient.JoinMode.PLAY, true);
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						actionProvider.sendInvite(table.getTid(), pid, InviteType.DECLINED);
					}
				})
				.show();
	}

	// Packet 27: mode 0 away/lost, 1 back. The server calling me away is answered with "back".
	void gotAliveMode(int pid, int mode) {
		Player p = players.get(pid);
		if (p == null)
			return;
		if (pid == myPid) {
			// Only "away" about myself needs an answer; "back" is ignored.
			if (mode == 0)
				actionProvider.sendAlive((byte) 1);
		} else if (myTable != null && p.isPlaying(myTable)) {
			myTable.getGameState().onPlayerAlive(p, mode == 1);
		}
	}

	// Packet 10: a request is answered with the same pid, tid and timestamp.
	void gotLagMode(byte mode, int pid, int tid, long timestamp) {
		// A response logs the round trip, e.g. a timestamp from 120 ms ago logs "120 ms"; this
		// holds only if the timestamp came from this device's clock.
		if (mode == TCPClient.LagMode.LAG_REQ.value)
			actionProvider.sendLagMode(TCPClient.LagMode.LAG_RES, pid, tid, timestamp);
		else
			Log.d("Lag response: " + (System.currentTimeMillis() - timestamp) + " ms");
	}

	// Packet 7: gameId is the Action value, data its payload (SCORE: "a:b:c").
	void gotGame(int pid, int tid, int gameId, byte[] data) {
		BaseGameState state = stateOf(tid);
		// An unknown action value yields null and the packet is dropped.
		BaseGameState.Action action = BaseGameState.Action.fromValue(gameId);
		if (state != null && action != null)
			state.onActionRecieved(players.get(pid), action, data);
	}

	// Packet 8, XOR-encoded.
	void gotMove(int pid, int tid, int time, byte[] data) {
		BaseGameState state = stateOf(tid);
		if (state != null)
			state.onMoveRecieved(players.get(pid), decoder.decode(data));
	}

	// Packet 8, extended form (carries no player).
	void gotMove(int tid, String data) {
		BaseGameState state = stateOf(tid);
		if (state != null)
			state.onMoveRecieved(null, data);
	}

	// Packet 24: the game-progress snapshot of my table.
	void gotGameProgress(int cmd, int pid, int mode, int[] progress, String text) {
		// Not filtered by tid: the snapshot always goes to my table.
		BaseGameState state = myState();
		if (state != null)
			state.loadGame((byte) cmd, (byte) mode, progress, text);
	}

	// Packet 29: "type:cards".
	void gotDeal(int pid, int tid, String data) {
		BaseGameState state = stateOf(tid);
		// "1:abc" gives type 1 and cards "abc"; no colon, or a colon at index 0, drops the packet.
		int colon = data.indexOf(':');
		if (state != null && colon > 0)
			state.onDealRecieved(Integer.parseInt(data.substring(0, colon)), data.substring(colon + 1));
	}

	// Packet 30.
	void gotScore(int pid, int tid, int[] data) {
		BaseGameState state = stateOf(tid);
		if (state != null)
			state.onScoresRecieved(0, data);
	}

	// Packet 28.
	void gotCommand(int action, int time, int pid, int score) {
		// Not filtered by tid: the command always goes to my table.
		BaseGameState state = myState();
		if (state != null)
			state.onCommand(players.get(pid), action, score);
	}

	// Packet 15: the game ends.
	void gotWin(int tid, int pid, int kind, int points) {
		BaseGameState state = stateOf(tid);
		if (state != null)
			state.onWin(players.get(pid), kind, points);
	}

	// Packet 35: the first pid wins.
	void gotWin2(int tid, byte kind, short[] pids, int points) {
		BaseGameState state = stateOf(tid);
		// With no pids the win is reported with a null player.
		if (state != null)
			state.onWin(pids.length > 0 ? players.get((int) pids[0]) : null, kind, points);
	}

	// Packet 36; also called from a timer thread.
	void gotNetDelay(final int tid, final boolean delayed) {
		// Posted to the main looper because a timer thread may call this; the table is looked up
		// when the runnable runs, so a table left in the meantime gets nothing.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				BaseGameState state = stateOf(tid);
				if (state != null)
					state.onNetDelay(delayed);
			}
		});
	}
}

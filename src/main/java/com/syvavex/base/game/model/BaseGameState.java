package com.syvavex.base.game.model;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClientHolder;
import com.sebbia.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Game model of one table: who I am, whose turn it is and for how long, whether a game and a
 * round are running, and the status text. DataProvider feeds it the server's packets (entry
 * points below, all on the main thread); the game subclass reacts through the hooks.
 */
public abstract class BaseGameState {

	/** A turn longer than this runs the player's time out (onMyTimeExpired or an urge). */
	private static final long TURN_LIMIT_MS = 60 * 1000;

	/** The two playing sides: seat 1 sits SOUTH, seat 0 NORTH. */
	public enum TableSide {
		SOUTH, NORTH;

		public TableSide reverse() {
			return this == SOUTH ? NORTH : SOUTH;
		}

		/** "S"/"SOUTH" or "N"/"NORTH" (any case); null for anything else, e.g. nobody. */
		public static TableSide fromString(String s) {
			// null counts as empty and gives null, not an exception. Case and surrounding spaces
			// are ignored, so " s " is SOUTH.
			s = s == null ? "" : s.trim().toUpperCase();
			if (s.equals("S") || s.equals("SOUTH"))
				return SOUTH;
			if (s.equals("N") || s.equals("NORTH"))
				return NORTH;
			return null;
		}
	}

	/** Game actions: packet 7's game id and packet 16's mcode. */
	public enum Action {
		TRNID(1), START(2), START_PRESSED(3), SKIP(4), NEXT(5), SCORE(6), BOGUS(7);

		public final int value;

		private Action(int value) {
			this.value = value;
		}

		/**
		 * Unknown values give null.
		 */
		public static Action fromValue(int value) {
			for (Action a : values())
				if (a.value == value)
					return a;
			return null;
		}
	}

	/** The TCPClient.PlayCommand values (packet 28) a table's state reacts to. */
	public enum Command {
		START(9), ACTION_REFUSED(12), ABORT(15), ABORT_OK(16), RESTART_OK(19);

		public final int value;

		private Command(int value) {
			this.value = value;
		}

		/**
		 * Unknown values give null, which onCommand drops.
		 */
		public static Command fromValue(int value) {
			for (Command c : values())
				if (c.value == value)
					return c;
			return null;
		}
	}

	/** The button the status line offers. */
	public enum StatusButton {
		NONE, START, NEW_GAME, CONTINUE, CONFIRM, SCORE, INVITE
	}

	/** Each colour's thinking time; it runs for one colour at a time. */
	public static class Clock {
		/**
		 * One slot per colour, indexed by ordinal.
		 */
		private final long[] elapsed = new long[Color.values().length];
		private Color running;
		private long since;

		void start(Color color) {
			// The previous colour's running time is banked before switching.
			stop();
			running = color;
			// uptimeMillis ignores changes to the wall clock but does not count deep sleep.
			since = SystemClock.uptimeMillis();
		}

		void stop() {
			if (running != null)
				elapsed[running.ordinal()] += SystemClock.uptimeMillis() - since;
			running = null;
		}

		void reset() {
			// Running time not yet banked is discarded.
			running = null;
			elapsed[0] = elapsed[1] = 0;
		}

		/** Seconds used by this colour in this game. */
		public int getElapsedTime(Color color) {
			long ms = elapsed[color.ordinal()];
			if (color == running)
				ms += SystemClock.uptimeMillis() - since;
			// Truncated to whole seconds: 1999 ms counts as 1.
			return (int) (ms / 1000);
		}
	}

	protected BaseTable table;
	protected int currentTcpConnection;
	protected Player me;
	protected TableSide mySide;
	protected TableSide myOp;
	protected TableSide currentTurn;
	protected final Clock clock = new Clock();
	protected List<OnGameStateChangedListener> listeners = new ArrayList<OnGameStateChangedListener>();
	protected boolean waitingForOpponentToStart;

	private boolean gameInProgress;
	private boolean roundInProgress;
	private boolean roundFinished;
	private boolean gameFinished;
	private boolean abortOffered;
	private String statusMessage = "";
	private Runnable onStatusChangedListener;
	/**
	 * Bound to the main looper, so the turn timeout runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable turnTimeout = new Runnable() {
		@Override
		public void run() {
			if (colorForSide(currentTurn) == getMyColor() && imPlaying())
				onMyTimeExpired();
			else if (imPlaying() && shouldUrgeOtherPlayer())
				setStatusMessage(BaseApplication.getInstance().getString(R.string.urge_opponent));
		}
	};

	private final BaseTable.OnTableChangedListener tableListener = new BaseTable.OnTableChangedListener() {
		@Override
		public void onPlayersChanged() {
			notifyStatusChanged();
		}

		@Override
		public void onPlayersSwap() {
			notifyStatusChanged();
		}

		@Override
		public void onOptionsChanged() {
			// The subclass updates first, so the status line then reads the new options.
			onTableOptionsChanged();
			notifyStatusChanged();
		}
	};

	public BaseGameState(BaseTable table) {
		this.table = table;
		// The state belongs to the table's connection.
		currentTcpConnection = table.getTcpConnection();
		// Read only once here: with no current player yet, me stays null and imPlaying() is always
		// false.
		me = TCPClientHolder.getTCPClient(currentTcpConnection).getDataProvider().getCurrentPlayer();
		table.addOnTableChangedListener(tableListener);
	}

	// ---- hooks

	/** Builds the status text and ends in setStatusMessage. */
	protected abstract void refreshStatusMessage();

	protected abstract Color colorForSide(TableSide side);

	public abstract Color getMyColor();

	public abstract Player getPlayer(Color color);

	/** Whether I pressed Continue at the end of this round. */
	protected abstract boolean isContinuePressed();

	/** True if an abort offer lapses at each new round, not only with the game. */
	protected abstract boolean resetAbortFlagEveryRound();

	protected abstract void onTableOptionsChanged();

	protected abstract void onRestartAccepted();

	/** Returns true if the command was handled; otherwise the base's default runs. */
	protected abstract boolean onCommandRecieved(Command command, TableSide side, Object payload);

	/** Whether the opponent, out of time, is to be urged. */
	protected abstract boolean shouldUrgeOtherPlayer();

	/** My turn ran past the limit. */
	protected void onMyTimeExpired() {
		Log.d("My time expired");
	}

	// ---- entry points (DataProvider)

	public void onMoveRecieved(Player p, String rawMove) {
	}

	public void onActionRecieved(Player p, Action action, byte[] payload) {
		// action must not be null: a switch on a null enum throws NullPointerException.
		switch (action) {
		case TRNID:
			// TRNID starts the game but no round.
			startGame();
			break;
		case START:
			startGame();
			// The abort flag is cleared before the round starts, so the status built from it has
			// no abort notice.
			if (resetAbortFlagEveryRound())
				abortOffered = false;
			setRoundInProgress(true);
			break;
		case START_PRESSED:
			// Only my own press waits for the opponent; another player's press changes nothing
			// here.
			if (Player.equal(p, me))
				waitingForOpponentToStart = true;
			break;
		default:
			break;
		}
	}

	public void onDealRecieved(int type, String rawCards) {
	}

	public void loadGame(byte status, byte whoseTurn, int[] scores, String stage) {
	}

	public void onScoresRecieved(int round, int[] scores) {
	}

	/** Packet 28: playCommand is a TCPClient.PlayCommand value, p the player it concerns. */
	public void onCommand(Player p, int playCommand, int score) {
		Command command = Command.fromValue(playCommand);
		// Unknown commands are dropped. The subclass goes first and skips the defaults by
		// returning true. The side is null for a player without a seat, and score is passed as the
		// payload.
		if (command == null || onCommandRecieved(command, sideOf(p), score))
			return;
		switch (command) {
		case START:
			startGame();
			break;
		case RESTART_OK:
			// With gameFinished cleared the status button offers START again, not NEW_GAME.
			gameFinished = false;
			onRestartAccepted();
			break;
		case ACTION_REFUSED:
			for (OnGameStateChangedListener l : listeners())
				l.onReject();
			break;
		case ABORT:
			// Only an abort offer from someone other than me stands and shows in the status text.
			if (!Player.equal(p, me)) {
				abortOffered = true;
				refreshStatusMessage();
			}
			break;
		case ABORT_OK:
			finishGame();
			break;
		}
	}

	/** Packet 15: the game is over (winner null for none). */
	public void onWin(Player winner, int kind, int points) {
		// finishGame writes the usual end status first; the winner text then replaces it.
		finishGame();
		if (winner != null)
			setStatusMessage(String.format(BaseApplication.getInstance().getString(R.string.game_won_by_s), winner.getName()));
	}

	/** Packet 36: the server is late (true) or answering again (false). */
	public void onNetDelay(boolean delayed) {
		for (OnGameStateChangedListener l : listeners()) {
			if (delayed)
				l.onConnectionProblemsStart();
			else
				l.onConnectionProblemsEnd();
		}
	}

	/** Packet 27 for a player at this table. */
	public void onPlayerAlive(Player p, boolean alive) {
		// My own state and watchers are ignored; only a player in a playing seat counts as the
		// opponent.
		if (Player.equal(p, me) || !p.isPlaying(table))
			return;
		for (OnGameStateChangedListener l : listeners()) {
			if (alive)
				l.onOpponentReconnected();
			else
				l.onOpponentLostConnection();
		}
	}

	/** BaseTable: a player took a playing seat. */
	public void onPlayerJoined(Player player) {
	}

	/** BaseTable: a player left a playing seat. */
	public void onPlayerLeft(Player player) {
	}

	/** BaseTable: the table's state is dropped. */
	public void onShutdown() {
		// After this no timeout fires and no listener or status line is told anything.
		handler.removeCallbacks(turnTimeout);
		clock.stop();
		table.removeOnTableChangedListener(tableListener);
		listeners.clear();
		onStatusChangedListener = null;
	}

	// ---- state

	public boolean imPlaying() {
		return me != null && me.isPlaying(table);
	}

	public boolean imWatching() {
		return !imPlaying();
	}

	public boolean isGameInProgress() {
		return gameInProgress;
	}

	protected void setGameInProgress(boolean inProgress) {
		gameInProgress = inProgress;
	}

	/** A round that starts or ends tells the listeners; one that ends calls for Continue. */
	protected void setRoundInProgress(boolean inProgress) {
		// roundFinished is set on every call, but listeners hear only a real change.
		roundFinished = !inProgress;
		if (roundInProgress == inProgress)
			return;
		roundInProgress = inProgress;
		for (OnGameStateChangedListener l : listeners()) {
			if (inProgress)
				l.onRoundStarted();
			else
				l.onRoundFinished();
		}
	}

	private void startGame() {
		// Cleared even when the game is already running; a repeated start does nothing else.
		waitingForOpponentToStart = false;
		if (gameInProgress)
			return;
		gameInProgress = true;
		gameFinished = false;
		roundFinished = false;
		abortOffered = false;
		// Thinking time counts per game.
		clock.reset();
		for (OnGameStateChangedListener l : listeners())
			l.onGameStarted();
		refreshStatusMessage();
	}

	private void finishGame() {
		// Cancelled so no timeout fires after the game is over.
		handler.removeCallbacks(turnTimeout);
		clock.stop();
		// Ends a running round first, so listeners hear onRoundFinished before onGameFinished.
		setRoundInProgress(false);
		gameInProgress = false;
		gameFinished = true;
		abortOffered = false;
		for (OnGameStateChangedListener l : listeners())
			l.onGameFinished();
		refreshStatusMessage();
	}

	protected void setCurrentTurn(TableSide side) {
		setCurrentTurn(side, false);
	}

	/**
	 * Gives the turn to side: its colour's clock runs and the turn limit starts again. Without
	 * force an unchanged turn is left alone.
	 */
	protected void setCurrentTurn(TableSide side, boolean force) {
		// The same side without force keeps its clock and timer. With force the turn limit starts
		// over for the same side.
		if (side == currentTurn && !force)
			return;
		currentTurn = side;
		Color color = colorForSide(side);
		clock.start(color);
		// Removed before posting, so at most one timeout is pending.
		handler.removeCallbacks(turnTimeout);
		handler.postDelayed(turnTimeout, TURN_LIMIT_MS);
		for (OnGameStateChangedListener l : listeners())
			l.onTurnChanged(color);
	}

	public Clock getClock() {
		return clock;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	/** The status line shows msg (with the opponent's abort offer while it stands). */
	protected void setStatusMessage(String msg) {
		// The notice is added on each call while the offer stands. It lapses when a game starts or
		// finishes, on an ABORT_OK, and at each round if resetAbortFlagEveryRound().
		statusMessage = abortOffered ? msg + " " + BaseApplication.getInstance().getString(R.string.abort_offered) : msg;
		notifyStatusChanged();
	}

	/** The button the status line offers now; a game adds its own in-game buttons. */
	public StatusButton getStatusButton() {
		// Checked in order. A watcher gets nothing. Before a game there is nothing while waiting
		// for the opponent, NEW_GAME after a finished game, and otherwise START. During a game a
		// free seat gives INVITE, and a finished round not yet continued gives CONTINUE.
		if (!imPlaying())
			return StatusButton.NONE;
		if (!gameInProgress)
			return waitingForOpponentToStart ? StatusButton.NONE : gameFinished ? StatusButton.NEW_GAME : StatusButton.START;
		if (!table.isAllPlaying())
			return StatusButton.INVITE;
		if (roundFinished && !isContinuePressed())
			return StatusButton.CONTINUE;
		return StatusButton.NONE;
	}

	/** The one status line hears the text and button change (null to stop). */
	public void setOnStatusChangedListener(Runnable listener) {
		onStatusChangedListener = listener;
	}

	private void notifyStatusChanged() {
		if (onStatusChangedListener != null)
			onStatusChangedListener.run();
	}

	public void addOnGameStateChangedListener(OnGameStateChangedListener listener) {
		// A listener added twice is heard once.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeOnGameStateChangedListener(OnGameStateChangedListener listener) {
		listeners.remove(listener);
	}

	/** A copy, so a listener may remove itself while hearing. */
	private List<OnGameStateChangedListener> listeners() {
		return new ArrayList<OnGameStateChangedListener>(listeners);
	}

	/** Seat 1 is SOUTH, seat 0 NORTH, anyone else null. */
	private TableSide sideOf(Player p) {
		int seat = p == null ? -1 : p.getSeat(table);
		return seat == 1 ? TableSide.SOUTH : seat == 0 ? TableSide.NORTH : null;
	}
}

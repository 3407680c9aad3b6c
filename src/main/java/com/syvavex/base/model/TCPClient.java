/*
 * Keeps one TCP connection to the game server. connect() starts a SocketThread that opens the
 * socket and runs its own Looper; once ready, the main thread sends the locale, login and
 * identification packets and starts the read and ping timers. Each outgoing packet is built on the
 * calling thread as a type byte plus big-endian fields and handed to the socket thread's handler,
 * where writePacket adds the version byte and, when configured, a length. ReadTimer polls the
 * socket every 500 ms, and readPacket posts each frame to the main thread, where its type byte
 * picks the onRecieve method that decodes it for the DataProvider. PingTimer and socket errors
 * drive reconnects or give-ups, reported through a progress dialog, Messenger posts and static
 * OnServerIssuesListeners shared by all instances.
 */
package com.syvavex.base.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Game;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.game.model.NotificationService;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.listeners.OnServerIssuesListener;
import com.syvavex.base.listeners.TCPClientActionProvider;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.utils.UIUtils;
import com.sebbia.utils.Log;
import com.sebbia.utils.SafeProgressDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TCPClient implements BaseActivity.OnCurrentActivityChangedListener {
	
	/**
	 * 5 * 60 * 1000 = 300 000 ms of background time before disconnectRunnable sends QUIT;
	 * onActivityDidDisappear restarts this countdown each time a screen goes away.
	 */
	private static final int IDLE_TIMEOUT_MS = 5 * 60 * 1000;

	/**
	 * Disconnects after the application has stayed in background for
	 * {@code IDLE_TIMEOUT_MS}; postponed while the current player is in a
	 * running game.
	 */
	private Runnable disconnectRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (dataProvider != null) {
				BaseTable table = dataProvider.getMyTable();
				Player player = dataProvider.getCurrentPlayer();
				if (table != null && player != null && player.isPlaying(table) && table.getGameState().isGameInProgress()) {
					// Retries every 300 000 / 10 = 30 000 ms, so once the game stops running the
					// disconnect follows within about 30 s of the next check, not another full
					// five minutes.
					mainLoopHandler.postDelayed(disconnectRunnable, IDLE_TIMEOUT_MS / 10);
					return;
				}
			}
			Log.i("Application was in background for " + IDLE_TIMEOUT_MS / 1000 + " seconds, disconnecting tcp...");
			// disconnect only queues QUIT; the socket thread writes it and then posts
			// shutdownConnection back to the main thread.
			disconnect();
		}
		
	};

	/**
	 * The value of each mode is written as one byte by sendJoinTable; negative values go out in
	 * two's complement, so LEAVE (-2) is sent as 0xFE.
	 */
	public static enum JoinMode {
		LEAVE_S(-3), LEAVE(-2), PLAY(0), WATCH(1), INVITED(2), WPLAY(3), RE_PLAY(4);
		public final int value;

		private JoinMode(int value) {
			this.value = value;
		}
	}

	/**
	 * Each value is the second byte of a type-4 packet built by sendPlay or sendDice; GET_DICE is
	 * reserved for sendDice, which sendPlay enforces.
	 */
	public static enum PlayCommand {
		OK(0), //
		RESIGN(1), //
		DRAW(2), //
		TAKEBACK(3), //
		STALEMATE(4), //
		REPEAT(5), //
		WIN(6), //
		RESIGN_CUR(7), //
		RESIGN_DBL(8), //
		START(9), //
		DRAW_OK(10), //
		TAKEBACK_OK(11),//
		ACTION_REFUSED(12), //
		CHECK_TIME(13), //
		LOST(14), //
		ABORT(15), //
		ABORT_OK(16), //
		LEAVE_S(17), //
		RESTART(18), //
		RESTART_OK(19), //
		LEAVE(20), //
		REVIEW_ABORT(21), //
		KNOCK(22), //
		CONTINUE(23), //
		GET_DICE(24), //
		TAKEBACK_NOK(25), //
		CHECK_TIME_DR(26), //
		RESCUR_OK(27), //
		RESDBL_OK(28), //
		ABORT_PM(29),//
		SKIP(50);
		
		public final int value;

		private PlayCommand (int value) {
			this.value = value;
		}
	}

	/**
	 * Written as the byte after type 7 in sendLagMode; PingTimer sends LAG_REQ when incoming
	 * traffic has paused for a while.
	 */
	public enum LagMode {
		LAG_REQ(1), LAG_RES(2);
		public final int value;

		private LagMode(int value) {
			this.value = value;
		}
	}
	
	/**
	 * Its value is the byte after type 10 in sendService, followed by the table id and then the
	 * player id.
	 */
	public enum ServiceType {
		EMAIL(1), R_TIMO(2), R_WAIT(3), PM_WAIT(4), AVATAR(5), ALERT(6), AVATAR_IMG(7);
		
		public final int value;

		private ServiceType(int value) {
			this.value = value;
		}
	}
	
	/**
	 * Its value is the byte after type 15 in sendTableOp, followed by the player id and then the
	 * table id.
	 */
	public enum TableOpMode {
		BAR(7), ABORT_R(8), WIN_R(9), ABORT_PM(10), WIN_PM(11);
		public final int value;

		private TableOpMode(int value) {
			this.value = value;
		}
	}
	
	/**
	 * Lookup table for bytesToHex: index 0..15 gives the upper-case hex digit of one nibble.
	 */
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Bound to the main looper, so everything posted here, such as packet dispatch, timer runs and
	 * error handling, runs on the UI thread in posting order.
	 */
	private static Handler mainLoopHandler = new Handler(Looper.getMainLooper());
	/**
	 * Static, so setPingInterval changes the period for every client; a running PingTimer picks up
	 * the new value when it schedules its next run.
	 */
	private static long pingInterval = 12*1000;
	/**
	 * Static list shared by all TCPClient instances; registering the same listener twice makes it
	 * receive each notification twice.
	 */
	private static List<OnServerIssuesListener> onServerIssuesListeners = new ArrayList<OnServerIssuesListener>();
	/**
	 * The anonymous provider only forwards four send calls back to this client, giving the
	 * DataProvider a way to emit alive, invite, lag and join packets.
	 */
	private DataProvider dataProvider = new DataProvider(this, new TCPClientActionProvider() {
		
		@Override
		public void sendAlive(byte mode) {
			TCPClient.this.sendAlive(mode);
		}

		@Override
		public void sendInvite(int tid, int pid, InviteType type) {
			TCPClient.this.sendInvite(tid, pid, type);
		}

		@Override
		public void sendLagMode(LagMode mode, int pid, int tid,
				long timestamp) {
			TCPClient.this.sendLagMode(mode, pid, tid, timestamp);
		}

		@Override
		public void sendJoinTable(int tid, JoinMode mode) {
			TCPClient.this.sendJoinTable(tid, mode);
		}
		
	});
	
	/**
	 * Created in onConnectionReady and cleared by shutdownConnection or by the socket thread's
	 * connect-failure path.
	 */
	private PingTimer pingTimer;
	private ReadTimer readTimer;
	/**
	 * Created and connected on the socket thread, closed from the main thread by
	 * shutdownConnection.
	 */
	private Socket socket;
	/**
	 * Non-null from connect() until shutdown; the send methods use its loopHandler, and while the
	 * field or the handler is null they throw inside their try and the packet is dropped.
	 */
	private SocketThread socketThread;
	private String sessionHost;
	private int sessionPort;
	private String session;
	private String usr;
	/**
	 * Set by reconnect; PingTimer only starts a new reconnect when this is more than 120 s in the
	 * past.
	 */
	private long lastReconnectionAttempt;
	/**
	 * Set by connect and by every frame readPacket parses; PingTimer measures silence from it.
	 */
	private long lastReceivedPacketTimestamp;
	private long lastLagCheckTimestamp;
	/**
	 * At most one delayed dice request is pending; a new sendDice call cancels the previous one
	 * before doing anything else.
	 */
	private SendDiceRunnable delayedDice;
	private ProgressDialog connectionProblemsDialog;
	/**
	 * Holds the single java.util.Timer armed by onReceiveTimeout; each new timeout packet cancels
	 * and replaces it.
	 */
	private Timer serverTimeoutTimer;
	private int id;
	/**
	 * Times of the last three socket failures, oldest first; addShutdown shifts them and
	 * cannotReconnect reads them.
	 */
	private long[] shutdowns = new long[3];
	
	/**
	 * Registers for activity changes at once, so the idle-disconnect countdown follows the app's
	 * screens for the lifetime of this client.
	 */
	public TCPClient(int id) {
		this.id = id;
		BaseActivity.addOnCurrentActivityChangedListener(this);
	}
	
	/**
	 * The id is also passed into every Player built by onRecieveJoin.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Each byte becomes two upper-case hex digits, high nibble first: 0x0A gives "0A" and -1 (0xFF
	 * after masking) gives "FF".
	 */
	private static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Only formats the hex string when logging is enabled, so packet dumps cost nothing otherwise.
	 */
	private void printData(boolean recieved, byte[] data) {
		if (Log.LOG_ENABLED) {
			if (recieved) {
				Log.v("packet recieved: " + bytesToHex(data));
			} else {
				Log.v("packet sent: " + bytesToHex(data));
			}
		}
	}
	
	/**
	 * Drops the oldest entry and appends now, e.g. [a, b, c] becomes [b, c, now].
	 */
	private void addShutdown() {
		long time = System.currentTimeMillis();
		shutdowns[0] = shutdowns[1];
		shutdowns[1] = shutdowns[2];
		shutdowns[2] = time;
	}
	
	/**
	 * True only when all three recorded failures happened within the last 30 000 ms; with failures
	 * 5 s, 12 s and 40 s ago the oldest fails the test and a reconnect is still allowed.
	 */
	private boolean cannotReconnect() {
		long time = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			if (time - shutdowns[i] > 30 * 1000) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Adds to the static list, so the listener hears about issues from every client until it is
	 * unregistered.
	 */
	public void registerOnErrorListener(OnServerIssuesListener listener) {
		onServerIssuesListeners.add(listener);
	}
	
	public void unregisterOnErrorListener(OnServerIssuesListener listener) {
		onServerIssuesListeners.remove(listener);
	}
	
	/**
	 * Called only when the client gives up after an error, after the connection has been shut
	 * down.
	 */
	private void serverErrorOccurred() {
		if (onServerIssuesListeners != null) {
			for (OnServerIssuesListener listener : onServerIssuesListeners) {
				listener.onErrorOccurred();
			}
		}
	}
	
	/**
	 * Runs on the main thread in every caller shown, after the connection is already torn down.
	 */
	private void serverConnectionLost() {
		if (onServerIssuesListeners != null) {
			for (OnServerIssuesListener listener : onServerIssuesListeners) {
				listener.onConnectionLost();
			}
		}
	}
	
	/**
	 * Only stores the value; connect() is where an empty user is rejected.
	 */
	public void setUser(String user) throws IllegalStateException {
		this.usr = user;
	}

	public void setSession(String session) throws IllegalStateException {
		this.session = session;
	}

	/**
	 * The host and port take effect on the next connect, and only when the DataProvider has no
	 * tournament set.
	 */
	public void setHost(String host, int port) throws IllegalStateException {
		this.sessionHost = host;
		this.sessionPort = port;
	}

	public DataProvider getDataProvider() {
		return dataProvider;
	}

	/**
	 * Returns the thread only while it is alive, so the timers skip their work once the thread's
	 * run() has ended.
	 */
	private SocketThread getSocketThread() {
		if (socketThread != null && socketThread.isAlive()) {
			return socketThread;
		}
		return null;
	}
	
	/**
	 * True from connect() until shutdownConnection or a failed connect clears the field, whether
	 * or not the socket has finished connecting.
	 */
	public boolean isConnected(){
		return socketThread != null;
	}

	/**
	 * Returns as soon as the thread starts; the socket connects on that thread, and success is
	 * reported by onConnectionReady being posted to the main thread.
	 */
	public void connect() throws IllegalStateException, UnknownHostException, IOException {
		if (TextUtils.isEmpty(usr)) {
			throw new IllegalStateException("User must be set before connecting tcp client");
		}
		if (TextUtils.isEmpty(session)) {
			throw new IllegalStateException("Session must be set before connecting tcp client");
		}
		Log.d("Starting tcp client");
		// Resetting the silence clock here keeps PingTimer from judging the new connection by the
		// old one's last packet.
		lastReceivedPacketTimestamp = System.currentTimeMillis();
		socketThread = new SocketThread();
		socketThread.start();
	}
	
	/**
	 * The socket thread reads the tournament at connect time to pick the room host and port, so it
	 * must be set before forceReconnect.
	 */
	public void connectToTournament(Tournament tournament) {
		// After connection dataProvider must identify tournament 
		dataProvider.setTournament(tournament);
		forceReconnect();
	}
	
	/**
	 * Clearing the tournament makes the next connect use sessionHost and sessionPort again.
	 */
	public void leaveTournamentRoom() {
		// After connection dataProvider must identify no tournament 
		dataProvider.setTournament(null);
		forceReconnect();
	}
	
	/**
	 * Clears the host and tournament before shutdown so a later connect does not return to the old
	 * server without a new setHost.
	 */
	public void logout() {
		sessionHost = null;
		sessionPort = 0;
		dataProvider.setTournament(null);
		shutdownConnection();
	}

	/**
	 * The packets are queued on the socket thread's handler in call order, so locale (when needed)
	 * goes before login and identification; the timers start only after the thread is ready.
	 */
	public void onConnectionReady() {
		if (BaseApplication.getInstance().isNeedSendLocaleToSerever()) {
			sendLocale();
		}
		sendLogin();
		sendIdentification();
		pingTimer = new PingTimer();
		pingTimer.start(mainLoopHandler);
		readTimer = new ReadTimer();
		readTimer.start(mainLoopHandler);
	}

	/**
	 * Queues QUIT and resets the DataProvider right away; the socket itself closes later when the
	 * socket thread posts shutdownConnection.
	 */
	public void disconnect() {
		sendQuit();
		dataProvider.resetState();
	}
	
	/**
	 * The order matters here: the timers stop before STOP is posted and the socket is closed. Timers,
	 * thread or socket that are already gone (given up, or not yet connected) are skipped. The
	 * thread is marked stopped first, so a read or connect that the close breaks ends quietly
	 * instead of reporting a failure.
	 */
	private void shutdownConnection() {
		Log.d("Shutting down tcp client");
		// Resetting the DataProvider first means the state is cleared even if a later step throws
		// into the catch below.
		dataProvider.resetState();
		try {
			if (pingTimer != null)
				pingTimer.stop();
			if (readTimer != null)
				readTimer.stop();
			pingTimer = null;
			readTimer = null;
			if (socketThread != null) {
				socketThread.stopped = true;
				if (socketThread.loopHandler != null) {
					Message msg = Message.obtain(socketThread.loopHandler, SocketThread.STOP);
					socketThread.loopHandler.sendMessage(msg);
				}
			}
			if (socket != null)
				socket.close();
			socketThread = null;
			socket = null;
		} catch (Exception e) {
			if (Log.LOG_ENABLED) {
				Log.e("Cannot shutdown connection");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Throws IllegalStateException or an I/O exception from connect(); onConnectionError catches
	 * these and gives up.
	 */
	public void reconnect() throws IllegalStateException, UnknownHostException, IOException {
		Player myPlayer = dataProvider.getCurrentPlayer();
		if (myPlayer != null) {
			BaseTable table = myPlayer.getTable();
			if (table != null) {
				// The notification is only stopped when the player was watching the table.
				if (table.getGameState().imWatching()) {
					hideNotification();
				}
				table.resetGameState();
				// With no screen left (all closed in the background) there is none to take there.
				if (BaseActivity.getCurrentActivity() != null) {
					Intent i = new Intent(BaseActivity.getCurrentActivity(), MainHallActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					BaseActivity.getCurrentActivity().startActivity(i);
				}
			}
		}
		// Recording the attempt time here is what limits PingTimer to one reconnect per 120 s.
		lastReconnectionAttempt = System.currentTimeMillis();
		shutdownConnection();
		connect();
	}
	
	/**
	 * Unlike reconnect, this neither resets the table nor records an attempt time, and any failure
	 * is only logged.
	 */
	private void forceReconnect() {
		try {
			shutdownConnection();
			connect();
		} catch (Exception e) {
			if (Log.LOG_ENABLED) {
				Log.e("Force reconnect failed!");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Goes through the same path as a real socket error: dialog, reconnect, and give-up handling
	 * if that fails.
	 */
	public void testConnectionError() {
		onConnectionError(new Exception("test"));
	}
	
	/**
	 * Also used by the socket thread when cannotReconnect is true: it stops the timers inside
	 * shutdownConnection, notifies listeners and posts the lost-connection message.
	 */
	public void testConnectionFailure() {
		shutdownConnection();
		serverConnectionLost();
		Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error),
				BaseApplication.getInstance().getString(R.string.lost_connection));
		hideNotification();
	}

	/**
	 * Any earlier dialog is dismissed first so only one is shown; without a current activity
	 * nothing is shown and no cancel timer is armed.
	 */
	private void showConnectionProblemsDialog() {
		hideConnectionProblemsDialog();
		BaseActivity currentAct = BaseActivity.getCurrentActivity();
		if (currentAct != null) {
			connectionProblemsDialog = SafeProgressDialog.show(currentAct,
					BaseApplication.getInstance().getString(R.string.error),
					BaseApplication.getInstance().getString(R.string.lost_connection), true, false);
			// The dialog cannot be cancelled for the first 30 000 ms;
			// allowConnectionProblemsCancel then lets the user close it.
			mainLoopHandler.postDelayed(allowConnectionProblemsCancel, 30 * 1000);
		}
	}

	/**
	 * Removing the pending callback keeps a later allowConnectionProblemsCancel from acting on a
	 * dialog that is already gone.
	 */
	private void hideConnectionProblemsDialog() {
		mainLoopHandler.removeCallbacks(allowConnectionProblemsCancel);
		if (connectionProblemsDialog != null) {
			try {
				connectionProblemsDialog.dismiss();
			} catch (Exception e) {
				//If dialog has been mistakingly dismissed we receiwe Exception that should be ignored
				Log.e("Connection problems dialog was mistakingly dismissed before.");
			} finally {
				connectionProblemsDialog = null;
			}
		}
	}

	/**
	 * The dialog stays up while reconnecting; onRecieveYouAre hides it after a successful login,
	 * and the catch below hides it on failure.
	 */
	private void onConnectionError(Exception e) {
		Log.w("Connection error, attempting reconnect. " + e.getMessage());
		showConnectionProblemsDialog();
		try {
			reconnect();
		} catch (Exception e1) {
			if (Log.LOG_ENABLED) {
				Log.e("Cannot reconnect!");
				e1.printStackTrace();
			}
			hideConnectionProblemsDialog();
			shutdownConnection();
			serverConnectionLost();
			Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error),
					BaseApplication.getInstance().getString(R.string.broken_connection));
			hideNotification();
			serverErrorOccurred();
		}
	}

	/**
	 * After cancellation the field is cleared, so hideConnectionProblemsDialog does not try to
	 * dismiss it again.
	 */
	private Runnable allowConnectionProblemsCancel = new Runnable() {

		@Override
		public void run() {
			if (connectionProblemsDialog != null) {
				connectionProblemsDialog.setCancelable(true);
				connectionProblemsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						connectionProblemsDialog = null;
					}
				});
			}
		}
	};
	/**
	 * Entries added by sendMessage for private messages and removed by onRecieveMessage when the
	 * server echoes the text back.
	 */
	private LinkedList<OutgoingMessage> outgoingMessages = new LinkedList<TCPClient.OutgoingMessage>();

	/**
	 * Type 19 followed by one UTF string; the value sent is the locale string resource, and the
	 * configuration locale only feeds the log line.
	 */
	private void sendLocale() {
		try {
			Context app = BaseApplication.getInstance();
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ostream);
			dos.writeByte(19);
			Locale locale = app.getResources().getConfiguration().locale;
			dos.writeUTF(app.getString(R.string.locale));
			Log.d("Sending locale: " + locale.getLanguage());
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, ostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dos.close();
		} catch (Exception e) {
			// Locale cannot be sent
		}
	}

	/**
	 * Type 127 with a zero byte, then user and session as length-prefixed UTF strings; connect()
	 * guarantees both are non-empty.
	 */
	private void sendLogin() {
		try {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ostream);
			dos.writeByte(127);
			dos.writeByte(0);
			dos.writeUTF(usr);
			dos.writeUTF(session);
			Log.d("Sending login: " + usr);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, ostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dos.close();
		} catch (Exception e) {
			// Login cannot be sent
		}
	}

	/**
	 * Type 18 with a zero byte and the text "android " plus the installed version name; a failed
	 * package lookup drops the packet silently.
	 */
	private void sendIdentification() {
		try {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ostream);
			dos.writeByte(18);
			dos.writeByte(0);
			Context app = BaseApplication.getInstance();
			dos.writeUTF("android " + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, ostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dos.close();
		} catch (Exception e) {
			// Identification cannot be sent
		}
	}

	/**
	 * Type 2, table id as a short, then the join mode byte; reached directly or through the
	 * DataProvider's action provider.
	 */
	void sendJoinTable(int tid, JoinMode mode) {
		try {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ostream);
			dos.writeByte(2);
			dos.writeShort(tid);
			dos.writeByte(mode.value);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, ostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dos.close();
		} catch (Exception e) {
			// Join table mode cannot be sent
		}
	}

	/**
	 * With delay > 0 the request is stored and sent later by SendDiceRunnable with delay 0; e.g.
	 * sendDice(p, t, 500) followed by sendDice(p, t, 0) cancels the pending one and sends at once.
	 */
	public void sendDice(int pid, int tid, int delay) {
		if (delayedDice != null) {
			mainLoopHandler.removeCallbacks(delayedDice);
		}
		if (delay > 0) {
			delayedDice = new SendDiceRunnable();
			delayedDice.pid = pid;
			delayedDice.tid = tid;
			mainLoopHandler.postDelayed(delayedDice, delay);
		} else {
			try {
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(ostream);
				dos.writeByte(4);
				dos.writeByte(PlayCommand.GET_DICE.value);
				dos.writeShort(pid);
				dos.writeShort(tid);
				Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, ostream.toByteArray());
				socketThread.loopHandler.sendMessage(msg);
				dos.close();
			} catch (Exception e) {
				// Dices cannot be sent
			}
		}
	}

	/**
	 * Captures pid and tid for a postponed sendDice; runs on the main thread through
	 * mainLoopHandler.
	 */
	private class SendDiceRunnable implements Runnable {
		private int pid;
		private int tid;

		@Override
		public void run() {
			sendDice(pid, tid, 0);
		}
	};

	/**
	 * Type 16, table id, player id and code as shorts, then the text as a one-byte length followed
	 * by its bytes in the platform default charset.
	 */
	public void sendCommand(int tid, int pid, int mcode, String text) {
		try {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ostream);
			dos.writeByte(16);
			dos.writeShort(tid);
			dos.writeShort(pid);
			dos.writeShort(mcode);
			dos.writeByte(text.getBytes().length);
			dos.write(text.getBytes());

			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, ostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dos.close();
		} catch (Exception e) {
			// Command cannot be sent
		}
	}

	/**
	 * Type 4, the command byte, then player id and table id as shorts, the same layout sendDice
	 * uses for GET_DICE.
	 */
	public void sendPlay(PlayCommand command, int pid, int tid) {
		if (command == PlayCommand.GET_DICE) {
			throw new RuntimeException("Use sendDice method to send GET_DICE command.");
		}
		try {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ostream);
			dos.writeByte(4);
			dos.writeByte(command.value);
			dos.writeShort(pid);
			dos.writeShort(tid);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, ostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dos.close();
		} catch (Exception e) {
			// Action cannot be sent
		}
	}

	/**
	 * Type 20 with the player id as a short; the server's reply is decoded by
	 * onRecieveGameProgress.
	 */
	public void sendGetGameProgress(int pid) {
		try {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ostream);
			dos.writeByte(20);
			dos.writeShort(pid);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, ostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dos.close();
		} catch (Exception e) {
			// Action cannot be sent
		}
	}

	/**
	 * The only send that uses the QUIT message, which makes the socket thread write the single
	 * type-5 byte and then post shutdownConnection.
	 */
	void sendQuit() {
		try {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ostream);
			dos.writeByte(5);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.QUIT, ostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dos.close();
		} catch (Exception e) {
			// Quit cannot be sent
		}
	}

	/**
	 * Type 14 with the mode byte; reached through the DataProvider's action provider.
	 */
	void sendAlive(byte mode) {
		try {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ostream);
			dos.writeByte(14);
			dos.writeByte(mode);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, ostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dos.close();
		} catch (Exception e) {
			// Alive mode cannot be sent
		}
	}

	/**
	 * Both branches write type 13, table id and progress; the layout of the move itself depends on
	 * isExtendedMoveCommand and must match what onRecieveMove expects.
	 */
	public void sendMove(String gameMove, int tableId, int progress) {
		try {
			Log.d("Sending move to server: " + gameMove + ", tid = " + tableId + ", time = " + progress);
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ostream);
			// Compact form: the move length as one byte, then the bytes produced by the
			// DataProvider's decoder.
			if (!BaseApplication.getInstance().isExtendedMoveCommand()) {
				dos.writeByte(13);
				dos.writeShort(tableId);
				dos.writeInt(progress);
				dos.writeByte(gameMove.length());
				dos.write(dataProvider.getDecoder().encode(gameMove));
			} else {
				dos.writeByte(13);
				dos.writeShort(tableId);
				dos.writeInt(progress);
				dos.writeUTF(gameMove);
			}
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, ostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dos.close();
		} catch (Exception e) {
			// Move cannot be sent
		}
	}

	/**
	 * Type 3 and the table id, then whatever TableOptions.writeToStream appends; onRecieveTableOpt
	 * reads options back through the configured TableOptions class.
	 */
	public void sendTable(int tid, TableOptions options) {
		try {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ostream);
			dos.writeByte(3);
			dos.writeShort(tid);
			options.writeToStream(dos);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, ostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dos.close();
			Log.d("TCPClient.sendTable; tid = " + tid);
		} catch (Exception e) {
			// Table cannot be sent
		}
	}

	/**
	 * Type 15, the mode byte, then player id before table id, the reverse of sendJoinTable's
	 * order.
	 */
	public void sendTableOp(int tid, int pid, TableOpMode mode) {
		try {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ostream);
			dos.writeByte(15);
			dos.writeByte(mode.value);
			dos.writeShort(pid);
			dos.writeShort(tid);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, ostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dos.close();
		} catch (Exception e) {
			// Table op cannot be sent
		}
	}

	/**
	 * Type 9 with the player id; the answer arrives as packet type 21 and is handled by
	 * onRecieveFinger.
	 */
	public void sendFingerPid(int pid) {
		try {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ostream);
			dos.writeByte(9);
			dos.writeShort(pid);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, ostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dos.close();
		} catch (Exception e) {
			// Finger Pid cannot be sent
		}
	}

	/**
	 * Type 7, the mode byte, player and table ids as shorts and an 8-byte timestamp; PingTimer
	 * passes tid -1 and timestamp 0.
	 */
	public void sendLagMode(LagMode lagMode, int pid, int tid, long timestamp) {
		try {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ostream);
			dos.writeByte(7);
			dos.writeByte(lagMode.value);
			dos.writeShort(pid);
			dos.writeShort(tid);
			dos.writeLong(timestamp);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, ostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dos.close();
		}catch (Exception e) {
			Log.e("Cannot send lag");
		}
	}

	/**
	 * Private messages are remembered so the echo from the server can be matched back to the
	 * recipient; the echo removes its entry.
	 */
	public void sendMessage(int tid, String msg, int recieverPid) {
		// Needs a current player to take the sender id from; a receiver id of 0 or less is not
		// remembered.
		if (recieverPid > 0) {
			outgoingMessages.add(new OutgoingMessage(dataProvider.getCurrentPlayer().getPid(), recieverPid, msg));
		}
		try {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ostream);
			dos.writeByte(1);
			dos.writeShort(recieverPid);
			dos.writeShort(tid);
			dos.writeUTF(msg);
			Message msgOut = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, ostream.toByteArray());
			socketThread.loopHandler.sendMessage(msgOut);
			dos.close();
		} catch (Exception e) {
			// Message cannot be sent
		}
	}

	/**
	 * Type 12, the invite type byte, then table id and player id as shorts.
	 */
	public void sendInvite(int tid, int pid, InviteType inviteType) {
		try {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ostream);
			dos.writeByte(12);
			dos.writeByte(inviteType.value);
			dos.writeShort(tid);
			dos.writeShort(pid);
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, ostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dos.close();
		} catch (Exception e) {
			// Invite cannot be sent
		}
	}
	
	/**
	 * Type 10, the service type byte, then table id before player id.
	 */
	public void sendService(ServiceType sType, int pid, int tid){
		try {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ostream);
			dos.writeByte(10);
			dos.writeByte(sType.value);
			dos.writeShort(tid);
			dos.writeShort(pid);
			
			Message msg = Message.obtain(socketThread.loopHandler, SocketThread.WRITE, ostream.toByteArray());
			socketThread.loopHandler.sendMessage(msg);
			dos.close();
		} catch (Exception e) {
			// Command can not be sent
		}
	}

	/**
	 * The payload is not read; only the arrival is logged.
	 */
	private void onRecieveProtocolVersion(DataInputStream dis) throws IOException {
		Log.d("Protocol version message recieved");
	}

	/**
	 * Reply to a successful login: stores the player and second id in the DataProvider and closes
	 * any connection-problems dialog left from a reconnect.
	 */
	private void onRecieveYouAre(DataInputStream dis) throws IOException {
		int pid = dis.readUnsignedShort();
		int oid = dis.readInt();
		HTTPClient.getInstance().setBalanceDidChange(false);
		dataProvider.setIAm(pid, oid);
		hideConnectionProblemsDialog();
	}

	/**
	 * write(int) keeps only the low 8 bits of each argument, so the two-byte stream matches what
	 * onRecieveError reads from the wire.
	 */
	public void emulateError(int cat, int num) {
		try {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(ostream);
			dos.write(cat);
			dos.write(num);
			onRecieveError(new DataInputStream(new ByteArrayInputStream(ostream.toByteArray())));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The category picks a group and the number a string within it; unlisted pairs post nothing.
	 * Most matched pairs, including number 0, post their string under the error title.
	 */
	private void onRecieveError(DataInputStream dis) throws IOException {
		int category = dis.readUnsignedByte();
		int number = dis.readUnsignedByte();
		Log.d("TCPClient.onRecieveError; category = " + category + " ; number = " + number);
		String errorMessage = null;
		String infoText = null;
		switch (category) {
		case 0:
			switch (number) {
			case 1:
				UIUtils.hideProgressDialog();
				break;
			case 2:
				errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_TWICE);
				break;
			case 3:
				errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_BADPASS);
				break;
			case 4:
				errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_EXIST);
				break;
			case 5:
				errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_NONEXIST);
				// Unlike the other login errors, this one tears the connection down and notifies
				// the issue listeners.
				hideConnectionProblemsDialog();
				shutdownConnection();
				hideNotification();
				serverErrorOccurred();
				break;
			case 6:
				errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_BANNED);
				break;
			case 7:
				errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_SERVER_FULL);
				break;
			case 8:
				errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_PLEASE);
				break;
			case 9:
				errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_SERVER_DOWN);
				break;
			case 10:
				errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_SERVER_SHUTDOWN_PROGRESS);
				break;
			case 11:
				errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_MONEY);
				break;
			case 12:
				errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_WRONG_PROTOCOL);
				break;
			case 13:
				errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_ENTER_ROOM);
				break;
			case 14:
				errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_RESERVED2);
				break;
			case 15:
				errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_NOT_PASSED);
				break;
			case 16:
				errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_CHECKING);
				break;
			case 17:
				errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_CONNECTED);
				break;
			case 18:
				errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_HOST_NOTFOUND);
				break;
			case 19:
				errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_CHECKING_PASSWORD);
				break;
			case 20:
				errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_RECONNECT);
				break;
			case 21:
				errorMessage = BaseApplication.getInstance().getString(R.string.LOGIN_RC_FORCE);
				break;
			}
			break;
		case 1:
			switch (number) {
			case 0:
				errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_OK);
				break;
			case 1:
				errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_ALREADY_ON);
				Log.d("TCPClient.onRecieveError = " + errorMessage);
				break;
			case 3:
				errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_UNINVITED);
				break;
			case 4:
				errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_REOPTION);
				break;
			case 5:
				errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_NOT_CREATOR);
				break;
			case 6:
				errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_FULL);
				break;
			case 7:
				errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_SERVER_FULL);
				break;
			case 8:
				errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_NOT_PLAYER);
				hideConnectionProblemsDialog();
				// Reconnects right away; an exception from reconnect propagates to the packet
				// dispatcher, which logs it.
				reconnect();
				break;
			case 9:
				errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_NONEXIST);
				break;
			case 10:
				errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_NO_INVITEE);
				break;
			case 11:
				errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_INVITE_DECL);
				break;
			case 12:
				errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_OPPONENT_LEFT);
				break;
			case 13:
				errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_ASK_CLOSE);
				break;
			case 14:
				errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_WAIT_OPPONENT);
				break;
			case 15:
				errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_INVITATION_SENT);
				break;
			case 16:
				errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_U_A_INVITED);
				break;
			case 17:
				errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_TOO_MANY);
				break;
			case 18:
				errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_YOU_LEFT);
				break;
			case 19:
				errorMessage = BaseApplication.getInstance().getString(R.string.TABLE_JOINED);
				break;
			case 20:
				infoText = BaseApplication.getInstance().getString(R.string.TABLE_BANNED);
				break;
			}
			// Any nonzero table number, listed or not, tells the DataProvider the join failed.
			if (number != 0) {
				dataProvider.onJoinError();
			}
			break;
		case 3:
			switch (number) {
			case 0:
				errorMessage = BaseApplication.getInstance().getString(R.string.PLAY_OK);
				break;
			case 1:
				errorMessage = BaseApplication.getInstance().getString(R.string.PLAY_NO_START);
				break;
			case 2:
				errorMessage = BaseApplication.getInstance().getString(R.string.PLAY_NO_TURN);
				break;
			case 3:
				errorMessage = BaseApplication.getInstance().getString(R.string.PLAY_ILLEGAL);
				break;
			case 4:
				errorMessage = BaseApplication.getInstance().getString(R.string.PLAY_WAIT_START);
				break;
			case 11:
				errorMessage = BaseApplication.getInstance().getString(R.string.PLAY_WAIT_CONFIRM);
				break;
			case 12:
				errorMessage = BaseApplication.getInstance().getString(R.string.PLAY_REFUSED);
				break;
			case 14:
				errorMessage = BaseApplication.getInstance().getString(R.string.PLAY_RESERVED1);
				break;
			case 20:
				errorMessage = BaseApplication.getInstance().getString(R.string.PLAY_REVIEW);
				break;
			}
			break;
		case 4:
			switch (number) {
			case 0:
				errorMessage = BaseApplication.getInstance().getString(R.string.COMMAND_OK);
				break;
			case 1:
				errorMessage = BaseApplication.getInstance().getString(R.string.COMMAND_UNKNOWN);
				break;
			case 2:
				errorMessage = BaseApplication.getInstance().getString(R.string.COMMAND_FORMAT);
				break;
			case 4:
				errorMessage = BaseApplication.getInstance().getString(R.string.COMMAND_NO_PLAYER);
				break;
			}
			break;
		case 7:
			switch (number) {
			case 0:
				errorMessage = BaseApplication.getInstance().getString(R.string.TOUR_ENTER);
				break;
			case 1:
				errorMessage = BaseApplication.getInstance().getString(R.string.TOUR_CANT_START);
				UIUtils.hideProgressDialog();
				break;
			case 2:
				errorMessage = BaseApplication.getInstance().getString(R.string.TOUR_NO_ACCOUNT);
				UIUtils.hideProgressDialog();
				break;
			case 3:
				errorMessage = BaseApplication.getInstance().getString(R.string.TOUR_CANT_WATCH);
				UIUtils.hideProgressDialog();
				break;
			case 4:
				errorMessage = BaseApplication.getInstance().getString(R.string.TOUR_DIF_OPPONENT);
				UIUtils.hideProgressDialog();
				break;
			}
			break;
		case 6:
			switch (number) {
			case 0:
				errorMessage = BaseApplication.getInstance().getString(R.string.NOT_IMPLEMENTED);
				break;
			case 1:
				errorMessage = BaseApplication.getInstance().getString(R.string.TOO_MANY_OFFERS);
				break;
			case 2:
				errorMessage = BaseApplication.getInstance().getString(R.string.VARI_TO_ALL_FREQUENT);
				break;
			case 3:
				errorMessage = BaseApplication.getInstance().getString(R.string.VARI_PLEASE_WAIT);
				break;
			case 4:
				errorMessage = BaseApplication.getInstance().getString(R.string.VARI_INCORRECT_TIME);
				break;
			case 5:
				errorMessage = BaseApplication.getInstance().getString(R.string.VARI_HELP_NOT_FOUND);
				break;
			case 6:
				errorMessage = BaseApplication.getInstance().getString(R.string.VARI_NOT_VIP);
				break;
			case 7:
				errorMessage = BaseApplication.getInstance().getString(R.string.VARI_VIPCASH);
				break;
			case 8:
				errorMessage = BaseApplication.getInstance().getString(R.string.VARI_SEND_DIRECT);
				break;
			case 9:
				errorMessage = BaseApplication.getInstance().getString(R.string.VARI_RC_OPPCONN);
				break;
			case 10:
				errorMessage = BaseApplication.getInstance().getString(R.string.VARI_TPM_EXP);
				break;
			case 11:
				errorMessage = BaseApplication.getInstance().getString(R.string.VARI_FOR_VIP_ONLY);
				break;
			case 12:
				errorMessage = BaseApplication.getInstance().getString(R.string.VARI_1_MINUTE);
				break;
			}
			break;
		}
		
		// At most two posts: one with the error title and one with the fixed title "Message" for
		// infoText, which only table number 20 sets.
		if (errorMessage != null) {
			Log.e(String.format("Tcp client error message:\n" + "\tcategory = %d\n" + "\tnumber = %d\n"
					+ "\tdescription = %s", category, number, errorMessage));
			Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error), errorMessage);
		}

		if (infoText != null) {
			Log.e(String.format("Tcp client message:\n" + "\tcategory = %d\n" + "\tnumber = %d\n"
					+ "\tdescription = %s", category, number, infoText));
			Messenger.getInstance().postMessage("Message", infoText);
		}
	}

	/**
	 * Fields in order: pid, name, table id, rating, VIP flag, bot flag and avatar; the Player also
	 * gets this client's id.
	 */
	private void onRecieveJoin(DataInputStream dis) throws IOException {
		int pid = dis.readUnsignedShort();
		String name = dis.readUTF();
		int tid = dis.readUnsignedShort();
		int rating = dis.readInt();
		boolean isVip = dis.readBoolean();
		boolean isBot = dis.readBoolean();
		int avatar = dis.readUnsignedShort();
		Player player;
		// Game 9 sends an extra avatar type byte
		if (Game.getInstance().getGameId() == 9) {
			byte avatarType = (byte) dis.readUnsignedByte();
			player = new Player(id, pid, name, tid, rating, isVip, isBot, avatar, avatarType);
		} else {
			player = new Player(id, pid, name, tid, rating, isVip, isBot, avatar);
		}
		dataProvider.joinPlayer(player);
	}

	/**
	 * The mode byte is passed through unchanged for the DataProvider to interpret.
	 */
	private void onRecieveLeave(DataInputStream dis) throws IOException {
		int pid = dis.readUnsignedShort();
		int mode = dis.readUnsignedByte();
		dataProvider.leavePlayer(pid, mode);
		Log.d("TCPClient.onRecieveLeave; leavePlayer");
	}
	
	/**
	 * A signed short pid, the avatar type byte and an unsigned short size of 0..65 535 bytes of
	 * image data.
	 */
	private void onRecieveAvatar(DataInputStream dis) throws IOException{
		int pid = dis.readShort();
		int avatarType = dis.readUnsignedByte();
		int packageSize = dis.readUnsignedShort();
		
		byte[] avatarData = new byte[packageSize];
		dis.read(avatarData, 0, packageSize);
		
		dataProvider.updatePlayerAvatar(pid, avatarType, avatarData);
	}
	
	/**
	 * The options are decoded by whichever TableOptions subclass the application configures,
	 * through its DataInputStream constructor.
	 */
	private void onRecieveTableOpt(DataInputStream dis) throws IOException {
		int tid = dis.readShort();
		TableOptions options = null;
		try {
			// Reflection failures are only printed, leaving options null; joinTable is still
			// called with null.
			Constructor cons = BaseApplication.getInstance().getTableOptionsClass()
					.getConstructor(DataInputStream.class);
			if (cons != null) {
				options = (TableOptions) cons.newInstance(dis);
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		dataProvider.joinTable(tid, options);
		Log.d("TCPClient.onRecieveTableOpt; joinTable");
	}

	/**
	 * The table id is read as a signed short and the player id as unsigned, matching the server
	 * layout of table, mode, player.
	 */
	private void onRecieveTablePlayer(DataInputStream dis) throws IOException {
		int tid = dis.readShort();
		int mode = dis.readUnsignedByte();
		int pid = dis.readUnsignedShort();
		dataProvider.tablePlayerJoined(tid, pid, mode);
	}

	/**
	 * Same layout as onRecieveTablePlayer; the false flag is passed through to tablePlayerLeft.
	 */
	private void onRecieveTableLeave(DataInputStream dis) throws IOException {
		int tid = dis.readShort();
		int mode = dis.readUnsignedByte();
		int pid = dis.readUnsignedShort();
		dataProvider.tablePlayerLeft(tid, pid, mode, false);
	}

	/**
	 * Table id then new owner's player id.
	 */
	private void onRecieveTableOwn(DataInputStream dis) throws IOException {
		int tid = dis.readShort();
		int pid = dis.readUnsignedShort();
		dataProvider.tableOwnerChanged(tid, pid);
	}

	private void onRecieveMessage(DataInputStream dis) throws IOException {
		int mode = dis.readByte();
		int senderPid = dis.readShort();
		int tid = dis.readShort();
		String msg = dis.readUTF();
		String color = dis.readUTF();
		Log.d("Message: " + msg + " color: " + color + " type: " + mode);
		int opponentPid = -1;
		
		// The echo is matched by text only, ignoring case. With duplicate texts, the first entry
		// in the list, the oldest message, wins and is removed.
		if (dataProvider.getCurrentPlayer() != null) {
			// If it is message I've sent:
			if (senderPid == dataProvider.getCurrentPlayer().getPid()) {
				OutgoingMessage outgoing = null;
				for (OutgoingMessage message : outgoingMessages) {
					if (message.text.equalsIgnoreCase(msg)) {
						outgoing = message;
						break;
					}
				}
				if (outgoing != null) {
					opponentPid = outgoing.recieverPid;
					outgoingMessages.remove(outgoing);
				}
			}
		}
				
		// opponentPid stays -1 unless the text matched a remembered private message of ours.
		dataProvider.gotChatMessage(mode, senderPid, opponentPid, tid, msg, color);
	}

	/**
	 * Player.Stat reads its own fields from the rest of the stream.
	 */
	private void onRecieveStat(DataInputStream dis) throws IOException {
		int pid = dis.readShort();
		Player.Stat stat = new Player.Stat(dis);
		dataProvider.updatePlayerStat(pid, stat);
	}

	private void onRecieveAlive(DataInputStream dis) throws IOException {
		int mode = dis.readByte();
		int pid = dis.readShort();
		dataProvider.gotAliveMode(pid, mode);
	}

	/**
	 * The mode byte is mapped through InviteType.fromVal before reaching the DataProvider.
	 */
	private void onRecieveInvite(DataInputStream dis) throws IOException {
		int mode = dis.readUnsignedByte();
		int pid = dis.readShort();
		dataProvider.gotInvite(pid, InviteType.fromVal(mode));
	}

	/**
	 * Field order on the wire is kind, pid, tid, points, while gotWin takes tid first.
	 */
	private void onRecieveWin(DataInputStream dis) throws IOException {
		int kind = dis.readByte();
		int pid = dis.readShort();
		int tid = dis.readShort();
		int points = dis.readShort();
		dataProvider.gotWin(tid, pid, kind, points);
	}

	/**
	 * An unsigned count byte allows 0..255 player ids before the table id and points.
	 */
	private void onRecieveWin2(DataInputStream dis) throws IOException {
		int kind = dis.readByte();
		int count = dis.readUnsignedByte();
		short[] pids = new short[count];
		for (int i = 0; i < count; i++) {
			pids[i] = dis.readShort();
		}
		int tid = dis.readShort();
		int points = dis.readShort();
		dataProvider.gotWin2(tid, (byte) kind, pids, points);
	}

	/**
	 * The payload length is one unsigned byte, so at most 255 bytes; readFully fails if the frame
	 * is shorter.
	 */
	private void onRecieveGame(DataInputStream dis) throws IOException {
		int pid = dis.readShort();
		int tid = dis.readShort();
		int gameId = dis.readShort();
		int length = dis.readUnsignedByte();
		byte[] data = new byte[length];
		dis.readFully(data, 0, length);
		dataProvider.gotGame(pid, tid, gameId, data);
	}

	/**
	 * The layout must match the isExtendedMoveCommand setting that sendMove uses: compact moves
	 * carry raw bytes with an unsigned short length.
	 */
	private void onRecieveMove(DataInputStream dis) throws IOException {
		if (!BaseApplication.getInstance().isExtendedMoveCommand()) {
			int pid = dis.readShort();
			int tid = dis.readShort();
			int time = dis.readInt();
			int length = dis.readUnsignedShort();
			byte[] data = new byte[length];
			dis.readFully(data);
			dataProvider.gotMove(pid, tid, time, data);
		} else {
			// In the extended form the player id and time are read only to reach the UTF move text
			// and then discarded.
			dis.readShort();
			int tid = dis.readShort();
			dis.readInt();
			String data = dis.readUTF();
			dataProvider.gotMove(tid, data);
		}
	}

	/**
	 * An unsigned count byte gives 0..255 ints, followed by a UTF text.
	 */
	private void onRecieveGameProgress(DataInputStream dis) throws IOException {
		int cmd = dis.readByte();
		int pid = dis.readShort();
		int mode = dis.readByte();
		int length = dis.readUnsignedByte();
		int[] progressData = new int[length];
		for (int i = 0; i < length; i++) {
			progressData[i] = dis.readInt();
		}
		String progressDatatext = dis.readUTF();
		dataProvider.gotGameProgress(cmd, pid, mode, progressData, progressDatatext);
	}

	/**
	 * The rating comes before the about text on the wire, but goFingerPlayer takes about first.
	 */
	private void onRecieveFinger(DataInputStream dis) throws IOException {
		int pid = dis.readShort();
		String rating = dis.readUTF();
		String about = dis.readUTF();
		dataProvider.goFingerPlayer(pid, about, rating);
	}

	/**
	 * Mirrors sendLagMode: mode byte, pid, tid and an 8-byte timestamp.
	 */
	private void onRecieveLag(DataInputStream dis) throws IOException {
		byte mode = dis.readByte();
		int pid = dis.readShort();
		int tid = dis.readShort();
		long timestamp = dis.readLong();
		dataProvider.gotLagMode(mode, pid, tid, timestamp);
	}

	/**
	 * The count is an unsigned byte, but each score value is a signed short widened to int.
	 */
	private void onRecieveScore(DataInputStream dis) throws IOException {
		int pid = dis.readShort();
		int tid = dis.readShort();
		int length = dis.readUnsignedByte();
		int[] data = new int[length];
		for (int i = 0; i < length; i++) {
			data[i] = dis.readShort();
		}
		dataProvider.gotScore(pid, tid, data);
	}

	private void onRecieveDeal(DataInputStream dis) throws IOException {
		int pid = dis.readShort();
		int tid = dis.readShort();
		String data = dis.readUTF();
		dataProvider.gotDeal(pid, tid, data);
	}
	
	/**
	 * A timeout of 0 or less only cancels the pending timer and reports that no delay applies.
	 */
	private void onReceiveTimeout(DataInputStream dis) throws IOException {
		int tid = dis.readShort();
		int timeout = dis.readInt();
		if (serverTimeoutTimer != null) {
			serverTimeoutTimer.cancel();
			serverTimeoutTimer = null;
		}
		// Clears any net-delay state before, if the timeout is positive, arming a new timer.
		dataProvider.gotNetDelay(tid, false);
		if (timeout > 0) {
			// 3000 ms of slack on top of the server value: a timeout of 15 000 arms the timer for
			// 18 000 ms.
			timeout += 3000;
			final Timer timer = new Timer();
			serverTimeoutTimer = timer;
			serverTimeoutTimer.scheduleAtFixedRate(new TimerTask() {
				
				@Override
				public void run() {
					// The timer cancels itself on its first run, so the fixed-rate schedule fires
					// at most once. The delay is reported on the main thread, unless a newer
					// timeout packet has replaced this timer by then.
					timer.cancel();
					mainLoopHandler.post(new Runnable() {

						@Override
						public void run() {
							if (serverTimeoutTimer == timer) {
								serverTimeoutTimer = null;
								dataProvider.gotNetDelay(tid, true);
							}
						}
					});
				}
			}, timeout, timeout);
		}
	}

	/**
	 * The time is a signed short and the score a 4-byte int; all four values go to gotCommand
	 * unchanged.
	 */
	private void onRecieveCommand(DataInputStream dis) throws IOException {
		int action = dis.readByte();
		int time = dis.readShort();
		int pid = dis.readShort();
		int score = dis.readInt();
		dataProvider.gotCommand(action, time, pid, score);
	}
	
	/**
	 * An action byte and a UTF text.
	 */
	private void onRecieveStringCommand(DataInputStream dis) throws IOException {
		int action = dis.readByte();
		String text = dis.readUTF();
		dataProvider.gotStringCommand(action, text);
	}

	/* Handles recieving money from the server */
	private void onMoneyRecieved(DataInputStream dis) throws IOException {
		// The amount is a 4-byte IEEE float between the player id and the table id.
		int pid = dis.readShort();
		float money = dis.readFloat();
		int tableId = dis.readShort();
		dataProvider.gotMoney(money, pid, tableId);
	}

	/**
	 * Unlike most packets, the player ids here are 4-byte ints, with an unsigned byte count of
	 * 0..255.
	 */
	private void onRecieveSwap(DataInputStream dis) throws IOException {
		int tid = dis.readShort();
		int count = dis.readUnsignedByte();
		int[] pids = new int[count];
		for (int i = 0; i < count; i++) {
			pids[i] = dis.readInt();
		}
		dataProvider.gotPlayersSwap(tid, pids);
	}

	/**
	 * Owns the socket I/O: connects, then runs a Looper whose handler performs reads and writes
	 * one message at a time so socket access never overlaps.
	 */
	private class SocketThread extends Thread {
		private DataOutputStream ostream;
		private DataInputStream istream;
		private Handler loopHandler;
		private volatile boolean stopped; // set by shutdownConnection
		/**
		 * Stays -1 until the first dominoes move, so that move is never delayed.
		 */
		private long lastMoveTimestamp = -1; // time when last move was received, used for delaying domino moves
		private static final int DOMINOES_MIN_DELAY_BETWEEN_MOVES = 1000;
		
		/**
		 * Message codes for loopHandler; WRITE and PING both just write their byte array, QUIT
		 * also ends the connection, STOP only quits the looper.
		 */
		public static final int READ = 1;
		public static final int WRITE = 2;
		public static final int PING = 3;
		public static final int QUIT = 4;
		public static final int STOP = 5;

		/**
		 * Connect errors end the thread after posting cleanup; errors while setting up the loop go
		 * to onConnectionError unless shutdownConnection already stopped the thread.
		 */
		@Override
		public void run() {
			Log.v("Starting socket thread");
			try {
				socket = new Socket();
				// Blocking reads give up after 20 000 ms, and the connect below waits at most 10
				// 000 ms.
				socket.setSoTimeout(20000);
				socket.setTcpNoDelay(true);
				// Read at connect time, so connectToTournament and leaveTournamentRoom take effect
				// only through the reconnect they trigger.
				Tournament tourObject = dataProvider.getTournament();
				//SOCKET of tournament room
				if(tourObject != null){
					socket.connect(new InetSocketAddress(tourObject.getRoomHost(), tourObject.getRoomPort()), 10000);
				}else{
					//SOCKET of regular login
					socket.connect(new InetSocketAddress(sessionHost, sessionPort), 10000);
				}
			} catch (Exception e1) {
				// A connect that shutdownConnection broke off is no failure.
				if (stopped) {
					return;
				}
				try {
					socket.close();
				} catch (Exception e) {
				}
				// The fields are cleared here on the socket thread, while timer cleanup and user
				// reports are posted to the main thread.
				hideConnectionProblemsDialog();
				socket = null;
				socketThread = null;
				mainLoopHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (pingTimer != null) {
							pingTimer.stop();
							pingTimer = null;
						}
						if (readTimer != null) {
							readTimer.stop();
							readTimer = null;
						}
						serverConnectionLost();
						Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error),
								BaseApplication.getInstance().getString(R.string.lost_connection));
						hideNotification();
					}
				});
				return;
			}
			try {
				istream = new DataInputStream(socket.getInputStream());
				ostream = new DataOutputStream(socket.getOutputStream());
				// Prepares this thread's looper so the no-argument Handler below binds to the
				// socket thread rather than the main thread.
				Looper.prepare();

				loopHandler = new Handler() {
					@Override
					public void handleMessage(final Message msg) {
						// An interrupted thread drops the message and ends its loop.
						if (SocketThread.this.isInterrupted()) {
							Log.v("Stopping socket thread");
							Looper.myLooper().quit();
							return;
						}
						try {
							switch (msg.what) {
							case READ:
								readPacket();
								break;
							case WRITE:
								writePacket((byte[]) msg.obj);
								break;
							case PING:
								writePacket((byte[]) msg.obj);
								break;
							// The main thread's shutdownConnection then marks the thread stopped,
							// posts STOP and closes the socket; returning here leaves the loop
							// running until that STOP arrives.
							case QUIT:
								writePacket((byte[]) msg.obj);
								mainLoopHandler.post(new Runnable() {
									
									@Override
									public void run() {
										shutdownConnection();
									}
								});
								return;
							// The only message that ends the loop without an error; any messages
							// still queued behind it are not handled.
							case STOP:
								Log.v("Stopping socket thread");
								Looper.myLooper().quit();
								break;
							}
						} catch (final Exception e) {
							// shutdownConnection closed the socket under this read or write.
							if (stopped) {
								Looper.myLooper().quit();
								return;
							}
							if (Log.LOG_ENABLED) {
								Log.e("Socket thread stoped during " + msg.what);
								e.printStackTrace();
							}
							// Three failures within 30 s end the loop and give up instead of
							// reconnecting.
							if (cannotReconnect()) {
								Looper.myLooper().quit();
								// Like the reconnect branch, the rest runs on the main thread:
								// testConnectionFailure stops the timers, shuts the connection
								// down and reports it lost.
								mainLoopHandler.post(new Runnable() {

									@Override
									public void run() {
										testConnectionFailure();
									}
								});
							} else {
								// Records this failure before reconnecting, so repeated quick
								// failures eventually trip cannotReconnect.
								addShutdown();
								mainLoopHandler.post(new Runnable() {
									
									@Override
									public void run() {
										onConnectionError(e);
									}
								});
							}
						}
					}
				};
				// Notify main thread:
				mainLoopHandler.post(new Runnable() {
					@Override
					public void run() {
						onConnectionReady();
					}
				});
				// Blocks handling READ, WRITE, PING, QUIT and STOP messages until the looper
				// quits.
				Looper.loop();
			} catch (final Exception e2) {
				if (stopped) {
					return;
				}
				mainLoopHandler.post(new Runnable() {
					@Override
					public void run() {
						onConnectionError(e2);
					}
				});
			}
		}
		
		/**
		 * Called for READ every 500 ms; it only reads while bytes are available, though readFully
		 * can still wait up to the socket timeout for the rest of a frame.
		 */
		private void readPacket() throws IOException {
			// Each frame is an unsigned short length, then that many bytes: a version byte, the
			// type byte and the payload; e.g. length 3 with bytes 00 1B 05 is version 0, type 27
			// and one payload byte.
			while (socket.getInputStream().available() > 0) {
				int lenght = istream.readUnsignedShort();
				final byte[] data = new byte[lenght];
				istream.readFully(data, 0, lenght);
				final DataInputStream distream = new DataInputStream(new ByteArrayInputStream(data));
				// The version byte is skipped; only the type byte decides how the payload is
				// decoded.
				distream.readUnsignedByte(); // Founder version
				lastReceivedPacketTimestamp = System.currentTimeMillis();
				final int typeByte = distream.readUnsignedByte();

				// Sleeping here on the socket thread also delays every frame after this one, which
				// keeps dispatch in arrival order.
				delayDominoesMove(typeByte);
				// Decoding runs on the main thread, so handlers can touch UI and DataProvider
				// state without locking; frames are dispatched in the order they were read.
				mainLoopHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							switch (typeByte) {
							case 1:
								onRecieveError(distream);
								break;
							case 2:
								onRecieveJoin(distream);
								break;
							case 3:
								onRecieveLeave(distream);
								break;
							case 4:
								onRecieveTableOpt(distream);
								break;
							case 5:
								onRecieveTablePlayer(distream);
								break;
							case 6:
								onRecieveMessage(distream);
								break;
							case 7:
								onRecieveGame(distream);
								break;
							case 8:
								onRecieveMove(distream);
								break;
							case 9:
								onRecieveStat(distream);
								break;
							case 10:
								onRecieveLag(distream);
								break;
							case 11:
								onRecieveTableLeave(distream);
								break;
							case 21:
								onRecieveFinger(distream);
								break;
							case 22:
								onRecieveProtocolVersion(distream);
								break;
							case 23:
								onRecieveInvite(distream);
								break;
							case 24:
								onRecieveGameProgress(distream);
								break;
							case 25:
								onRecieveTableOwn(distream);
								break;
							case 26:
								onRecieveSwap(distream);
								break;
							case 27:
								onRecieveAlive(distream);
								break;
							case 28:
								onRecieveCommand(distream);
								break;
							case 29:
								onRecieveDeal(distream);
								break;
							case 30:
								onRecieveScore(distream);
								break;
							case 31:
								onMoneyRecieved(distream);
								break;
							case 32:
								onRecieveAvatar(distream);
								break;
							case 34:
								onRecieveStringCommand(distream);
								break;
							case 35:
								onRecieveWin2(distream);
								break;
							case 36:
								onReceiveTimeout(distream);
								break;
							case 127:
								onRecieveYouAre(distream);
								break;
							case 15: 
								onRecieveWin(distream);
								break;
							default:
								Log.w("Recieved unknown packet with type: " + typeByte);
							}
							distream.close();
						} catch (Exception e) {
							Log.e("Cannot parse packet of type " + typeByte, e);

							/**
							 * Fail hard if we cannot parse game logic packets
							 */
							switch(typeByte) {
							case 7:
							case 8:
							case 24:
								throw new RuntimeException("Failed to parse message of type " + typeByte, e);
							}
						}
					}
				});
			}
		}

		// Keeps consecutive dominoes moves at least DOMINOES_MIN_DELAY_BETWEEN_MOVES apart
		private void delayDominoesMove(int typeByte) {

			// With a previous move less than 1000 ms ago the thread sleeps a full 1000 ms, not
			// just the remainder; the timestamp is taken after the sleep.
			if (typeByte == 8/* byte for moves */) {
				if (Game.getInstance().getGameId() == 6 /* dominoes game id */) {
					if (lastMoveTimestamp != -1 /* don't delay if it is the first move */
							&& System.currentTimeMillis() - lastMoveTimestamp < DOMINOES_MIN_DELAY_BETWEEN_MOVES) {
						try {
							Thread.sleep(DOMINOES_MIN_DELAY_BETWEEN_MOVES);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					lastMoveTimestamp = System.currentTimeMillis();
				}
			}
		}
		
		/**
		 * Output is the optional length short, the version byte 0 and the packet; e.g. the
		 * one-byte QUIT packet becomes 00 02 00 05 when the length is enabled.
		 */
		private void writePacket(byte[] data) throws IOException {
			if (BaseApplication.getInstance().isNeedAddSizeInfoToTCPMessage()) {
				// The +1 counts the version byte written next, so the length covers everything
				// after the length field itself.
				ostream.writeShort(data.length + 1);
			}
			ostream.write(0); // current founder version is 0
			ostream.write(data);
		}

	}

	/**
	 * A visible screen cancels the pending idle disconnect.
	 */
	@Override
	public void onActivityDidAppear(Activity activity) {
		mainLoopHandler.removeCallbacks(disconnectRunnable);
	}

	/**
	 * Removing first means only the most recent disappearance counts, so the disconnect fires 300
	 * 000 ms after the last screen went away.
	 */
	@Override
	public void onActivityDidDisappear() {
		mainLoopHandler.removeCallbacks(disconnectRunnable);
		mainLoopHandler.postDelayed(disconnectRunnable, IDLE_TIMEOUT_MS);
	}

	/**
	 * One remembered private message: the text used to match the server echo and the receiver id
	 * reported with it.
	 */
	private static class OutgoingMessage {
		final int senderPid;
		final int recieverPid;
		final String text;

		public OutgoingMessage(int sender, int reciever, String text) {
			this.senderPid = sender;
			this.recieverPid = reciever;
			this.text = text;
		}
	}
	
	/**
	 * Stops the notification service; called on every give-up path and when a watched table is
	 * reset on reconnect.
	 */
	private void hideNotification() {
		Intent serviceIntent = new Intent(BaseApplication.getInstance(), NotificationService.class);
		BaseApplication.getInstance().stopService(serviceIntent);
	}
	
	/**
	 * Posts a READ message to the socket thread every 500 ms on the main handler; the actual
	 * socket reads happen on the socket thread.
	 */
	private class ReadTimer implements Runnable {
		private static final int INTERVAL_MS = 500;
		private boolean running;
		private Handler handler;

		/**
		 * The first run comes 500 ms after start; each run reschedules itself while running is
		 * true.
		 */
		public void start(Handler handler) {
			running = true;
			this.handler = handler;
			handler.postDelayed(this, INTERVAL_MS);
		}

		/**
		 * Calling stop twice is harmless, since the second call sees running false and does
		 * nothing.
		 */
		public void stop() {
			if (running) {
				running = false;
				handler.removeCallbacks(this);
				this.handler = null;
			}
		}

		/**
		 * Skips the READ while no live socket thread or handler exists but keeps rescheduling, so
		 * reading resumes without a restart.
		 */
		@Override
		public void run() {
			try {
				if (getSocketThread() != null && socketThread.loopHandler != null) {
					Message msg = Message.obtain(socketThread.loopHandler, SocketThread.READ);
					socketThread.loopHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				if (Log.LOG_ENABLED) {
					Log.e("Skipping read loop run");
					e.printStackTrace();
				}
			}
			// A stop() made during run() clears running, so no further run is scheduled.
			if (running) {
				handler.postDelayed(this, INTERVAL_MS);
			}
		}

	}
	
	/**
	 * Every pingInterval it sends a type-6 ping and checks how long no packet has arrived: over 15
	 * 000 ms it requests a lag check, over 30 000 ms it reconnects or gives up.
	 */
	private class PingTimer implements Runnable {
		private static final int MAX_TIME_IDLE = 30000;
		private static final int DELAY_BEFORE_CONNECTION_CHECK = 15000;
		private static final int MAX_LAG_FREQUENCY = 5000;
		private boolean running;
		private Handler handler;

		/**
		 * The first ping is sent one pingInterval after start, 12 000 ms by default.
		 */
		public void start(Handler handler) {
			running = true;
			this.handler = handler;
			handler.postDelayed(this, pingInterval);
		}

		public void stop() {
			if (running) {
				running = false;
				handler.removeCallbacks(this);
				this.handler = null;
			}
		}

		/**
		 * The ping is queued before the silence check, so even a run that ends in shutdown has
		 * already queued one.
		 */
		@Override
		public void run() {
			try {
				if (getSocketThread() != null && socketThread.loopHandler != null) {
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(ostream);
					dos.writeByte(6);
					Message msg = Message.obtain(socketThread.loopHandler, SocketThread.PING, ostream.toByteArray());
					socketThread.loopHandler.sendMessage(msg);
					dos.close();

					long t = System.currentTimeMillis();
					// Time since connect() or the last frame read; e.g. 20 000 ms is past the 15
					// 000 ms check but under the 30 000 ms limit, so only a lag request is made.
					long timespan = t - lastReceivedPacketTimestamp;
					if (timespan > DELAY_BEFORE_CONNECTION_CHECK) {
						if (timespan > MAX_TIME_IDLE) {
							// Reconnect at most once per 2 minutes, otherwise give up
							if (t - lastReconnectionAttempt > 120*1000) {
								// Over 30 000 ms of silence and more than 120 000 ms since the
								// last reconnect: this goes through the usual reconnect path,
								// which records a new attempt time.
								onConnectionError(new Exception("No incoming messages for " + timespan + "ms"));
							} else {
								// Silence again within 120 000 ms of the last reconnect: gives up
								// without reconnecting and reports the connection lost.
								shutdownConnection();
								Messenger.getInstance().postMessage(BaseApplication.getInstance().getString(R.string.error),
										BaseApplication.getInstance().getString(R.string.broken_connection));
								hideNotification();
								serverConnectionLost();
							}
						} else {
							Log.d(Long.toString(timespan) + "ms since last packet recieved, sending lag");
							// Lag mode
							if (t - lastLagCheckTimestamp > MAX_LAG_FREQUENCY) {
								// Lag requests are limited to one per 5000 ms; with the default 12
								// 000 ms ping interval each qualifying run sends one.
								lastLagCheckTimestamp = System.currentTimeMillis();
								sendLagMode(LagMode.LAG_REQ, dataProvider.getCurrentPlayer().getPid(), -1, 0);
							}
						}
					}
				}
			} catch (Exception e) {
				if (Log.LOG_ENABLED) {
					Log.e("Skipping ping loop run");
					e.printStackTrace();
				}
			}
			if (running) {
				handler.postDelayed(this, pingInterval);
			}
		}

	}

	/**
	 * Static, so the new interval applies to every client's PingTimer from its next scheduling on.
	 */
	public static void setPingInterval(long interval) {
		pingInterval = interval;
	}
	

}

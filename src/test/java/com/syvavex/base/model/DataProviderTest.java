/*
 * Runs a real TCPClient against a LoopbackServer and checks what its DataProvider builds from the
 * server's packets, what the client sends back, and how logout and dropped connections end. Each
 * test starts from connectAndSit. It connects, answers the client's first packet and sends the
 * move key. It then creates table 3, seats pid 5 ("me") and pid 6, and pumps the main looper until
 * both are playing. Tests that watch for failures register the issues listener, and close removes
 * it before logging out.
 */
package com.syvavex.base.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.LoopbackServer;
import com.syvavex.base.R;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.listeners.OnServerIssuesListener;
import com.syvavex.cribbage.game.model.GameState;
import com.syvavex.cribbage.model.Table;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

/**
 * Packets as a server sends them over loopback, parsed by TCPClient, reach the model and the game; and the
 * connection's shutdowns and failures.
 */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
	/**
	 * String base for Decoder: the setup hands it to the client in packet 34, and
	 * moveReachesTheGameStateDecoded encodes its move with the same value.
	 */
	private static final String KEY = "move-key";
	/**
	 * Static so it keeps counting across test instances: each client taken from TCPClientHolder
	 * gets an id no earlier test in this class used.
	 */
	private static int nextId = 100;

	private LoopbackServer server;
	private TCPClient client;
	private DataProvider dp;

	@Before
	public void connectAndSit() throws Exception {
		server = new LoopbackServer();
		client = TCPClientHolder.getTCPClient(nextId++);
		dp = client.getDataProvider();
		client.setUser("me");
		client.setSession("pw");
		client.setHost("localhost", server.getPort());
		client.connect();
		// Waits for the client's own packet 127 before answering, so the reply follows the
		// client's request.
		server.await(127);
		server.send(127, d -> { d.writeShort(5); d.writeInt(0); });
		server.send(34, d -> { d.writeByte(0); d.writeUTF(KEY); });
		server.sendPlayer(5, "me");
		server.sendPlayer(6, "bob");
		TableOptions opt = new TableOptions();
		opt.gameType = 1;
		opt.maxPoints = 1;
		opt.manualScoring = true;
		// Options for table 3; tableOptionsAndTablePlayerCreateTheTableAndSeatMe shows that
		// gameType 1 and maxPoints 1 give the five-card game to 61.
		server.send(4, d -> { d.writeShort(3); opt.writeToStream(d); });
		// Table-player packets carry table 3, a seat byte and a pid; pid 5 ("me") takes seat 1 and
		// pid 6 seat 0.
		server.send(5, d -> { d.writeShort(3); d.writeByte(1); d.writeShort(5); });
		server.send(5, d -> { d.writeShort(3); d.writeByte(0); d.writeShort(6); });
		// Waits until the table is known and all its players are playing, so every test starts at
		// a full table.
		LoopbackServer.pumpUntil(() -> dp.getMyTable() != null && dp.getMyTable().isAllPlaying());
	}

	@After
	public void close() throws IOException {
		client.unregisterOnErrorListener(issues);
		client.logout();
		server.close();
	}

	/**
	 * Counts onConnectionLost calls; onErrorOccurred is ignored and not counted.
	 */
	private final int[] lost = {0};
	private final OnServerIssuesListener issues = new OnServerIssuesListener() {
		public void onErrorOccurred() {}
		public void onConnectionLost() {
			lost[0]++;
		}
	};

	@Test
	public void logoutBeforeTheConnectionIsReadyClosesIt() throws Exception {
		// A bare ServerSocket on an ephemeral loopback port with backlog 1, so the test decides
		// when the connection is accepted and nothing ever answers the client.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			TCPClient early = TCPClientHolder.getTCPClient(nextId++);
			early.setUser("me");
			early.setSession("pw");
			early.setHost(listener.getInetAddress().getHostAddress(), listener.getLocalPort());
			early.connect();
			Socket accepted = listener.accept();
			early.logout(); // the main looper has not run onConnectionReady yet
			// Bounds the read to five seconds, so a socket the client left open fails the test
			// with a timeout instead of hanging it; a read of -1 means the client closed its end.
			accepted.setSoTimeout(5000);
			assertEquals(-1, accepted.getInputStream().read());
		}
	}

	@Test
	public void logoutDuringAReadReportsNoFailure() throws Exception {
		client.registerOnErrorListener(issues);
		// Only part of a frame, so the client's reader blocks waiting for the rest.
		server.sendPartialFrame();
		// Wall-clock sleeps give the client's own threads time to run, while idling the main
		// looper advances only the Robolectric clock.
		Thread.sleep(100);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); // the read starts and waits for the rest
		Thread.sleep(300);
		client.logout();
		// Twenty rounds of 500 ms looper time and 10 ms real time give any delayed connection-lost
		// report the chance to arrive before the checks.
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		assertEquals(0, lost[0]);
		assertFalse(client.isConnected());
	}

	@Test
	public void thirdFailureWithin30sGivesUpAndClosesTheConnection() throws Exception {
		long now = System.currentTimeMillis();
		// Fills the private shutdowns history with three shutdowns at the current time, so the
		// drop below comes within the 30 seconds named in the test.
		ReflectionHelpers.setField(client, "shutdowns", new long[] {now, now, now});
		client.registerOnErrorListener(issues);
		server.sendPartialFrame();
		server.drop();
		// The loss is reported once and the client stays disconnected.
		LoopbackServer.pumpUntil(() -> lost[0] == 1);
		assertFalse(client.isConnected());
	}

	@Test
	public void dropWithNoScreenLeftAtATableReconnects() throws Exception {
		// With no current activity, no screen shows the table; the client is then expected to drop
		// the table and reconnect without reporting a lost connection.
		ReflectionHelpers.setStaticField(BaseActivity.class, "currentActivity", null);
		client.registerOnErrorListener(issues);
		server.sendPartialFrame();
		server.drop();
		LoopbackServer.pumpUntil(() -> dp.getMyTable() == null);
		assertTrue(client.isConnected());
		assertEquals(0, lost[0]);
	}

	private GameState state() {
		return (GameState) dp.getMyTable().getGameState();
	}

	@Test
	public void tableOptionsAndTablePlayerCreateTheTableAndSeatMe() {
		Table table = (Table) dp.getTable(3);
		assertEquals(table, dp.getMyTable());
		assertEquals(5, table.getDealSize());
		assertTrue(table.isManualScoring());
		// maxPoints 1 shows as "match to 61", and gameType 1 as the five-card game with deal size
		// 5.
		assertEquals(BaseApplication.getInstance().getString(R.string.game_type_5_cards) + ", match to 61, manual scoring",
				table.getMatchStringLong());
		assertEquals(dp.getCurrentPlayer(), table.getPlayer(1));
		assertTrue(dp.getCurrentPlayer().isPlaying(table));
		assertEquals(table, dp.getPlayer(6).getTable());
		// Seating me at the table starts the game activity, with the client's id as the tcp_client
		// extra.
		Intent game = shadowOf(BaseApplication.getInstance()).getNextStartedActivity();
		assertEquals(AbstractGameFactory.getInstance().getGameActivityClass().getName(), game.getComponent().getClassName());
		assertEquals(client.getId(), game.getIntExtra("tcp_client", -1));
	}

	@Test
	public void moveReachesTheGameStateDecoded() throws Exception {
		// Moves travel encoded with the key sent in setup; the SJ in this move becomes the starter
		// on the stock pile.
		Decoder decoder = new Decoder();
		decoder.setStringBase(KEY);
		byte[] move = decoder.encode("PCSJ");
		// Packet 8: pid 6, table 3, an int 0, then the length-prefixed encoded move.
		server.send(8, d -> { d.writeShort(6); d.writeShort(3); d.writeInt(0); d.writeShort(move.length); d.write(move); });
		LoopbackServer.pumpUntil(() -> state().getPile(GameState.PileType.STOCK).size() == 1);
		// A jack as starter: two for his heels to me, the dealer in seat 1.
		assertEquals(2, state().getMyScore());
	}

	@Test
	public void errorPacketPostsItsMessage() throws Exception {
		String text = BaseApplication.getInstance().getString(R.string.TABLE_FULL);
		// Error packet 1 with two bytes; the client posts TABLE_FULL either as a toast or in an
		// alert dialog, and the wait accepts either form.
		server.send(1, d -> { d.writeByte(1); d.writeByte(6); });
		LoopbackServer.pumpUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()) || ShadowAlertDialog.getLatestAlertDialog() != null
				&& text.equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void lagRequestIsAnswered() throws Exception {
		// Packet 10: a byte 1, pid 5, table 3 and a long; the answer is packet 7 with the byte
		// changed to 2 and pid, table and long echoed.
		server.send(10, d -> { d.writeByte(1); d.writeShort(5); d.writeShort(3); d.writeLong(12345L); });
		DataInputStream answer = server.await(7);
		assertEquals(2, answer.readByte());
		assertEquals(5, answer.readShort());
		assertEquals(3, answer.readShort());
		assertEquals(12345L, answer.readLong());
	}

	@Test
	public void swapChangesTheDealer() throws Exception {
		assertEquals(5, state().getDealer().getPid());
		// Swap for table 3 with pids 5 and 6: pid 6 becomes dealer and pid 5 becomes pone.
		server.send(26, d -> { d.writeShort(3); d.writeByte(2); d.writeInt(5); d.writeInt(6); });
		LoopbackServer.pumpUntil(() -> state().getDealer().getPid() == 6);
		assertEquals(5, state().getPone().getPid());
	}
}

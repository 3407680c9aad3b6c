/*
 * Runs a real client (TCPClient, DataProvider, GameState) against StubServer on a loopback port
 * the server chooses itself. Each test starts the server, logs in through TCPClient and repeatedly
 * calls pump, which runs the main looper until the client reaches the wanted state. It then checks
 * the client's view against the server's tables.
 */
package com.syvavex.stubserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.model.TableOptions;
import com.syvavex.cribbage.game.model.Card;
import com.syvavex.cribbage.game.model.GameState;
import com.syvavex.cribbage.game.model.GameState.Phase;
import com.syvavex.cribbage.game.model.OnScoreChangeListener;
import com.syvavex.cribbage.game.model.PlayCombination;
import com.syvavex.cribbage.game.model.ShowCombination;
import com.syvavex.cribbage.game.model.Side;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** A real client (TCPClient, DataProvider, GameState) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StubServerTest {
	private StubServer server;
	private TCPClient client, other;

	@After
	public void tearDown() throws Exception {
		if (client != null)
			client.logout();
		if (other != null)
			other.logout();
		server.close();
	}

	@Test
	public void roundAgainstTheRobotScoresAlikeOnBothSides() throws Exception {
		playRoundToTheShow(false, 0, 7);
	}

	@Test
	public void manualClaimsScoreAlikeOnBothSides() throws Exception {
		playRoundToTheShow(true, 0, 11);
	}

	@Test
	public void fiveCardManualRoundGivesTheLastCardOnce() throws Exception {
		// Seed 1 deals a last card that lands on a running count, so its point is claimed.
		assertEquals(1, playRoundToTheShow(true, 1, 1));
	}

	/**
	 * I sit in seat 0 (pone), the robot deals; claims are 0 on a manual table (the robot's are right).
	 * Returns how often the last card (or 31 at the end) was awarded.
	 */
	private int playRoundToTheShow(boolean manual, int gameType, long seed) throws Exception {
		server = new StubServer(0, 20);
		server.random.setSeed(seed);
		DataProvider dp = logIn(manual ? 42 + gameType : 41, "ann");
		TableOptions options = new TableOptions();
		options.manualScoring = manual;
		options.gameType = gameType;
		client.sendTable(-1, options);
		pump(() -> dp.getMyTable() != null);
		BaseTable table = dp.getMyTable();
		GameState state = (GameState) table.getGameState();
		int[] counted = {0}, lastAwards = {0};
		state.addOnScoreChangeListener(new OnScoreChangeListener() {
			public void onScoreChanged() {}
			public void onScoreDuringPlay(Side side, PlayCombination c, int score) {
				if (c == PlayCombination.ONE_FOR_THE_LAST || c == PlayCombination.THIRTY_ONE_FOR_TWO)
					lastAwards[0]++;
			}
			public void onScoreDuringShow(GameState.PileType pile, ShowCombination c, int score) {}
			public void onScoreCountingComplete(Side side) {
				counted[0]++;
			}
		});
		client.sendPlay(TCPClient.PlayCommand.START, dp.getCurrentPlayer().getPid(), table.getTid());
		pump(() -> state.getMyPile().isOpen());
		Card a = state.getMyPile().get(0), b = state.getMyPile().get(1);
		state.sendMoveToServer(a, false);
		state.sendMoveToServer(b, false);
		state.confirmCrib(a, b);
		while (true) {
			pump(() -> state.getPhase() == Phase.SHOW || state.getPhase() == Phase.PLAY && state.isMyTurn()
					&& (state.isWaitingForScore() || state.canMove() && legal(state) != null));
			int n = counted[0];
			if (state.getPhase() == Phase.SHOW) {
				if (manual) {
					state.confirmFinalScore();
					pump(() -> counted[0] > n);
				}
				break;
			}
			if (state.isWaitingForScore()) {
				state.confirmScore(0);
				pump(() -> counted[0] > n);
			} else {
				state.sendMoveToServer(legal(state), false);
			}
		}
		// Connection threads and the robot timer change tables while holding the server's lock, so
		// reading the scores under that lock gives one consistent snapshot.
		synchronized (server) {
			Table t = server.tables.get(table.getTid());
			assertTrue(t.score[1] > 0);
			assertEquals(t.score[0], state.getMyScore());
			assertEquals(t.score[1], state.getHisScore());
		}
		return lastAwards[0];
	}

	@Test
	public void watcherRestoresARunningGameAndFollowsIt() throws Exception {
		// With a one-hour robot delay the robots never act on their own, so the test steps them by
		// hand under the server's lock.
		server = new StubServer(0, 3_600_000);
		server.addRobotTable();
		Table t = server.tables.get(0);
		synchronized (server) {
			for (int i = 0; i < 6; i++)
				t.robotStep();
		}
		DataProvider dp = logIn(43, "wes");
		dp.joinTable(null, 0, TCPClient.JoinMode.WATCH, false);
		pump(() -> dp.getMyTable() != null && dp.getMyTable().getGameState().isGameInProgress());
		GameState state = (GameState) dp.getMyTable().getGameState();
		assertEquals(Phase.PLAY, state.getPhase());
		assertEquals(Card.toString(t.count), state.getPile(GameState.PileType.CENTER_CARDS).toString());
		synchronized (server) {
			t.robotStep();
		}
		pump(() -> state.getPile(GameState.PileType.CENTER_CARDS).toString().equals(Card.toString(t.count)));
		assertEquals(t.score[1], state.getScore(com.syvavex.base.game.model.Color.WHITE));
	}

	@Test
	public void watcherTakesTheSeatLeftFreeAndPlaysThere() throws Exception {
		server = new StubServer(0, 20);
		DataProvider dp = logIn(44, "val");
		other = connect(45, "oli");
		DataProvider host = other.getDataProvider();
		other.sendTable(-1, new TableOptions());
		pump(() -> host.getMyTable() != null);
		int tid = host.getMyTable().getTid();
		other.sendPlay(TCPClient.PlayCommand.START, host.getCurrentPlayer().getPid(), tid);
		pump(() -> host.getMyTable().getGameState().isGameInProgress());
		dp.joinTable(null, tid, TCPClient.JoinMode.WATCH, false);
		pump(() -> dp.getMyTable() != null && dp.getMyTable().getGameState().isGameInProgress());
		GameState state = (GameState) dp.getMyTable().getGameState();
		host.joinTable(null, tid, TCPClient.JoinMode.LEAVE, false);
		pump(() -> !state.isGameInProgress());
		dp.joinTable(null, tid, TCPClient.JoinMode.PLAY, false);
		pump(() -> !state.imWatching());
		client.sendPlay(TCPClient.PlayCommand.START, dp.getCurrentPlayer().getPid(), tid);
		pump(() -> state.getMyPile().isOpen());
	}

	@Test
	public void aNameAlreadyLoggedInGetsLoginTwice() throws Exception {
		server = new StubServer(0, 20);
		server.start();
		Socket first = logInRaw("bo");
		assertEquals(127, firstFrame(first)[1]);
		Socket second = logInRaw("BO");
		// The frame without its length prefix is version 0, type 1 (error), category 0, number 2,
		// which is what login sends when a name that is already connected (compared ignoring case)
		// logs in again.
		assertArrayEquals(new byte[] {0, 1, 0, 2}, firstFrame(second));
		first.close();
		second.close();
	}

	private static byte[] firstFrame(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] frame = new byte[in.readUnsignedShort()];
		in.readFully(frame);
		return frame;
	}

	private Socket logInRaw(String name) throws Exception {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(body);
		d.write(new byte[] {0, 127, 0});
		d.writeUTF(name);
		d.writeUTF("pw");
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeShort(body.size());
		out.write(body.toByteArray());
		return socket;
	}

	private static Card legal(GameState state) {
		for (Card c : state.getMyPile().getCards())
			if (state.canDragCardToCenter(c))
				return c;
		return null;
	}

	private DataProvider logIn(int id, String name) throws Exception {
		server.start();
		client = connect(id, name);
		return client.getDataProvider();
	}

	private TCPClient connect(int id, String name) throws Exception {
		TCPClient c = TCPClientHolder.getTCPClient(id);
		c.setUser(name);
		c.setSession("pw");
		c.setHost(InetAddress.getLoopbackAddress().getHostAddress(), server.getPort());
		c.connect();
		pump(() -> c.getDataProvider().getCurrentPlayer() != null);
		return c;
	}

	/**
	 * Runs the paused main looper (TCPClient polls its socket every 500 ms) until done holds, for up
	 * to 10 s of real time (the robot's lead of a new count alone takes 2 s).
	 */
	private static void pump(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}

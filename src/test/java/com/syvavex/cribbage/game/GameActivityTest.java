/*
 * Drives GameActivity end to end. LoopbackServer logs in "me", seats pid 2 ("opp") at table 0 and
 * makes me owner, and the test builds the activity from the intent the client started. Touches and
 * clicks go into the real GameBoard. The helpers read what the client sends back: assertPlay
 * checks the play packets 4 and nextMove the move packets 13. Server packets move the GameState,
 * which is read through the client held at id 0.
 */
package com.syvavex.cribbage.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gcgames.cribbage.R;
import com.syvavex.base.BaseActivity;
import com.syvavex.base.LoopbackServer;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.cribbage.game.model.GameState;
import com.syvavex.stubgl.ShadowStubGLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.util.concurrent.TimeUnit;

/** The game screen for my table (seat 1, the dealer, SOUTH) against pid 2, through the loopback server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStubGLSurfaceView.class, qualifiers = "w640dp-h360dp-land")
public class GameActivityTest {
	private LoopbackServer server;
	private ActivityController<GameActivity> controller;
	private GameActivity activity;
	/**
	 * The board under test; the helpers reach its private layouts and score board by reflection.
	 */
	private GameBoard board;

	@Before
	public void openTable() throws Exception {
		server = new LoopbackServer();
		server.logIn("me");
		server.sendPlayer(2, "opp");
		server.sendTable(0, 2, 1);
		server.send(25, d -> d.writeInt(1)); // owner: tid 0, pid 1 (me)
		// The table appears only after the server's packets are handled on the main looper.
		LoopbackServer.pumpUntil(() -> TCPClientHolder.getTCPClient(0).getDataProvider().getMyTable() != null);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Skips other started activities until the GameActivity intent turns up; the loop ends at
		// null if none was started.
		while (open != null && !GameActivity.class.getName().equals(open.getComponent().getClassName()))
			open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		controller = Robolectric.buildActivity(GameActivity.class, open).setup();
		activity = controller.get();
		board = activity.findViewById(R.id.gameBoard);
		// Waits for the screen overlay to go, which the tests take as the board being ready.
		LoopbackServer.pumpUntil(() -> activity.findViewById(R.id.screen).getVisibility() == View.GONE);
	}

	@After
	public void close() throws Exception {
		server.close();
	}

	@Test
	public void boardInitialisesAndStartIsSent() throws Exception {
		assertTrue(board.isInitialized());
		Button status = activity.findViewById(R.id.statusButton);
		assertEquals("Start", status.getText().toString());
		status.performClick();
		// Clicking Start sends play command 9.
		assertPlay(9);
	}

	@Test
	public void cribCardsGoHiddenAndConfirmSendsThem() throws Exception {
		deal();
		// Hand order is S5 H5 C5 D5 HJ SK, so index 5 is SK and index 4 is HJ; each card put in
		// the crib first goes out hidden as SC##.
		drag(myCard(5), centre());
		tap(myCard(4));
		assertEquals("SC##", nextMove());
		assertEquals("SC##", nextMove());
		// Confirm reveals them, SK then HJ, in the order they were picked.
		clickStatus("Confirm");
		assertEquals("SCSK", nextMove());
		assertEquals("SCHJ", nextMove());
	}

	@Test
	public void playedCardScoresAsGameStateCounts() throws Exception {
		playFifteenTwo();
		// Skips the four crib moves from playFifteenTwo, hidden then revealed.
		nextMove();
		nextMove();
		nextMove();
		nextMove();
		// The played card is one of the fives, of any suit.
		assertTrue(nextMove().matches("SC.5"));
	}

	@Test
	public void cancelledDragPutsTheCardBackUnsent() throws Exception {
		deal();
		PointF card = myCard(5);
		// The same gesture as drag, but ended with ACTION_CANCEL instead of ACTION_UP.
		touch(MotionEvent.ACTION_DOWN, card);
		touch(MotionEvent.ACTION_MOVE, new PointF(card.x, card.y + 100));
		touch(MotionEvent.ACTION_MOVE, centre());
		touch(MotionEvent.ACTION_CANCEL, centre());
		// All six cards are still in the board's layout and in the model pile.
		assertEquals(6, ((CardsLayout) ReflectionHelpers.getField(board, "myCards")).getCards().size());
		assertEquals(6, state().getMyPile().size());
	}

	@Test
	public void afterAGoTheLastPointGoesToTheOtherPlayer() throws Exception {
		playFifteenTwo();
		server.send(7, d -> d.write(new byte[] {0, 2, 0, 0, 0, 4, 0})); // SKIP: opp says go
		server.send(7, d -> d.write(new byte[] {0, 2, 0, 0, 0, 5, 0})); // NEXT
		LoopbackServer.pumpUntil(() -> state().getPile(GameState.PileType.CENTER_CARDS).size() == 0);
		// 2 for the fifteen plus 1 for the last card after opp's go gives 3; opp scores nothing.
		assertEquals(3, state().getMyScore());
		assertEquals(0, state().getHisScore());
	}

	@Test
	public void poneReachingTheWinningTotalInTheShowEndsTheCounting() throws Exception {
		deal();
		server.send(24, d -> { // my score 10, opp (pone) 109 of 121, in the play
			d.writeByte(1);
			d.writeShort(1);
			d.writeByte(1);
			d.writeByte(0);
			d.writeUTF("1:3:10:S5H5C5D5:109:S0C0D0:H0:DK");
		});
		server.send(29, d -> { // opp's hand counts 12
			d.writeShort(1);
			d.writeShort(0);
			d.writeUTF("4:DKS5H5C5D5DKH0S0C0D0DKHJSKSQHQ");
		});
		// 109 + 12 reaches 121, and my score stays at 10, so counting stopped before my hand was
		// added.
		LoopbackServer.pumpUntil(() -> state().getHisScore() == 121);
		assertEquals(10, state().getMyScore());
	}

	@Test
	public void continueInTheShowSendsItsCommand() throws Exception {
		deal();
		server.send(29, d -> {
			d.writeShort(1);
			d.writeShort(0);
			d.writeUTF("4:DKS5H5C5D5DKH0S0C0D0DKHJSKSQHQ");
		});
		LoopbackServer.pumpUntil(() -> state().getPhase() == GameState.Phase.SHOW);
		// Continue in the show sends play command 23.
		clickStatus("Continue");
		assertPlay(23);
	}

	@Test
	public void wonGameOffersNewGameThenStart() throws Exception {
		deal();
		// Game end for pid 2 at table 0 with 121 points; the status text then names opp as the
		// winner.
		server.send(15, d -> {
			d.writeByte(0);
			d.writeShort(2);
			d.writeShort(0);
			d.writeShort(121);
		});
		TextView text = activity.findViewById(R.id.statusText);
		LoopbackServer.pumpUntil(() -> "opp has won the game.".equals(text.getText().toString()));
		clickStatus("New game");
		// New game sends command 18; packet 28 then brings the Start button back, and Start sends
		// 9.
		assertPlay(18);
		server.send(28, d -> {
			d.writeByte(19);
			d.writeShort(0);
			d.writeShort(2);
			d.writeInt(0);
		});
		clickStatus("Start");
		assertPlay(9);
	}

	@Test
	public void backClosesThePickerElseAsksToLeave() {
		board.manualPickerView.setVisibility(View.VISIBLE);
		// The first back only closes the manual score picker; the second asks whether to leave the
		// table.
		activity.onBackPressed();
		assertEquals(View.GONE, board.manualPickerView.getVisibility());
		activity.onBackPressed();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(activity.getString(R.string.TABLE_ASK_CLOSE), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void boardPegsTheScoreAndStripsTheDiscards() throws Exception {
		server.send(4, d -> {
			d.writeShort(0);
			d.write(new byte[] {0, 0, 0, 0, 2, 0, 0, 1}); // discardDisplayed
		});
		playFifteenTwo();
		ScoreBoard pegs = ReflectionHelpers.getField(board, "scoreBoard");
		// My fifteen two shows as 2 on the black peg while the red one stays at 0.
		LoopbackServer.pumpUntil(() -> (int) ReflectionHelpers.getField(pegs, "blackScore") == 2);
		assertEquals(0, (int) ReflectionHelpers.getField(pegs, "redScore"));
		server.send(7, d -> d.write(new byte[] {0, 2, 0, 0, 0, 5, 0})); // NEXT
		DiscardsView discards = ReflectionHelpers.getField(board, "discard");
		// After NEXT the discards view holds the two played cards, my five and opp's H0.
		LoopbackServer.pumpUntil(() -> discards.getCards().size() == 2);
		assertTrue(discards.getCards().toString().matches("\\[.5, H0\\]"));
	}

	@Test
	public void resignAbortAndBanSendAfterTheirDialogs() throws Exception {
		activity.findViewById(R.id.resignButton).performClick();
		assertEquals(activity.getString(R.string.PLAY_ASK_RESIGN), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answerYes();
		// Yes on resign sends command 1 and yes on abort sends 15. The ban button shows only
		// later, and its yes sends packet 15 with byte 7, opp's pid 2 and table 0.
		assertPlay(1);
		activity.findViewById(R.id.abortButton).performClick();
		answerYes();
		assertPlay(15);
		View ban = activity.findViewById(R.id.banButton);
		LoopbackServer.pumpUntil(() -> ban.getVisibility() == View.VISIBLE);
		ban.performClick();
		answerYes();
		DataInputStream d = server.await(15);
		assertEquals(7, d.readByte());
		assertEquals(2, d.readShort());
		assertEquals(0, d.readShort());
	}

	@Test
	public void fiveMinutesInTheBackgroundQuits() throws Exception {
		ReflectionHelpers.setStaticField(BaseActivity.class, "startedCount", 1); // the login screen is never stopped in tests
		controller.pause().stop();
		// 30 rounds of 10 s on the main looper make 300 s, the five minutes of the test name; the
		// player stays logged in through every round.
		for (int s = 0; s < 30; s++) { // ping answers (22) keep the link up
			assertTrue(TCPClientHolder.getTCPClient(0).getDataProvider().getCurrentPlayer() != null);
			server.send(22, d -> {});
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		}
		// After five minutes in the background the current player is cleared and the client sends
		// packet 5.
		assertTrue(TCPClientHolder.getTCPClient(0).getDataProvider().getCurrentPlayer() == null);
		server.await(5);
	}

	@Test
	public void serverTimeoutShowsConnectionProblemsUntilTheNextTimeout() throws Exception {
		View status = activity.findViewById(R.id.statusLine);
		server.send(36, d -> {
			d.writeShort(0);
			d.writeInt(1); // no newer timeout within 1 + 3000 ms
		});
		// Polls for up to ten real seconds, idling the looper 100 ms at a time, until the status
		// line stops being VISIBLE.
		for (long end = System.currentTimeMillis() + 10_000; status.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end; Thread.sleep(50))
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(View.INVISIBLE, status.getVisibility());
		// A timeout packet with 0 shows the status line again.
		server.send(36, d -> {
			d.writeShort(0);
			d.writeInt(0);
		});
		LoopbackServer.pumpUntil(() -> status.getVisibility() == View.VISIBLE);
	}

	private void answerYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private void playFifteenTwo() throws Exception {
		deal();
		tap(myCard(5));
		tap(myCard(4));
		clickStatus("Confirm");
		move(2, "PCDK");
		move(2, "NCH0");
		// My play waits until opp's H0 is on the centre pile.
		LoopbackServer.pumpUntil(() -> state().getPile(GameState.PileType.CENTER_CARDS).size() == 1);
		tap(myCard(0));
		LoopbackServer.pumpUntil(() -> state().getMyScore() == 2); // fifteen two
	}

	private GameState state() {
		return (GameState) TCPClientHolder.getTCPClient(0).getDataProvider().getMyTable().getGameState();
	}

	/** New match, new round, and my hand: four fives, the jack of hearts and the king of spades. */
	private void deal() throws Exception {
		server.send(7, d -> d.write(new byte[] {0, 1, 0, 0, 0, 1, 0}));
		server.send(7, d -> d.write(new byte[] {0, 1, 0, 0, 0, 2, 0}));
		server.send(29, d -> {
			d.writeShort(1);
			d.writeShort(0);
			d.writeUTF("2:S5H5C5D5HJSK");
		});
		// The hand is usable once my pile is open.
		LoopbackServer.pumpUntil(() -> state().getMyPile().isOpen());
	}

	private void move(int pid, String move) throws Exception {
		server.send(8, d -> {
			d.writeShort(pid);
			d.writeShort(0);
			d.writeInt(0);
			d.writeShort(move.length());
			// writeBytes keeps only the low byte of each char, so the move text must be ASCII.
			d.writeBytes(move);
		});
	}

	private String nextMove() throws Exception {
		DataInputStream d = server.await(13);
		// Skips the short and int that come before the move, then reads a one-byte length and that
		// many ASCII bytes.
		d.readShort();
		d.readInt();
		byte[] move = new byte[d.readByte()];
		d.readFully(move);
		return new String(move, "US-ASCII");
	}

	private void assertPlay(int command) throws Exception {
		// Play commands arrive as packet 4: the command byte, then my pid 1 and table 0.
		DataInputStream d = server.await(4);
		assertEquals(command, d.readByte());
		assertEquals(1, d.readShort());
		assertEquals(0, d.readShort());
	}

	private void clickStatus(String label) throws Exception {
		Button status = activity.findViewById(R.id.statusButton);
		// Waits for the wanted label, since the same status button is used for Start, Confirm,
		// Continue and New game.
		LoopbackServer.pumpUntil(() -> status.getVisibility() == View.VISIBLE && label.equals(status.getText().toString()));
		status.performClick();
	}

	/** Board points are GL pixels (origin bottom left); touches have it top left. */
	private PointF myCard(int index) {
		CardsLayout mine = ReflectionHelpers.getField(board, "myCards");
		return mine.getCards().get(index).getPosition().getCenter();
	}

	private PointF centre() {
		RectF frame = ((CardsLayout) ReflectionHelpers.getField(board, "centerCards")).getFrame();
		return new PointF(frame.centerX(), frame.centerY());
	}

	private void tap(PointF p) {
		touch(MotionEvent.ACTION_DOWN, p);
		touch(MotionEvent.ACTION_UP, p);
	}

	private void drag(PointF from, PointF to) {
		touch(MotionEvent.ACTION_DOWN, from);
		// Moves 100 board pixels off the card before heading for the target.
		touch(MotionEvent.ACTION_MOVE, new PointF(from.x, from.y + 100));
		touch(MotionEvent.ACTION_MOVE, to);
		touch(MotionEvent.ACTION_UP, to);
	}

	private void touch(int action, PointF p) {
		long t = SystemClock.uptimeMillis();
		// Flips y from the board's bottom-left origin: on a board 360 px tall, a card centre at y
		// 100 is touched at 260.
		board.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p.x, board.getHeight() - p.y, 0));
	}
}

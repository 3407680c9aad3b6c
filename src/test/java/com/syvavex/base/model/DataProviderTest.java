package com.syvavex.base.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.cribbage.game.model.GameState;
import com.syvavex.cribbage.model.Table;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

/** Packets as a server sends them over loopback, parsed by TCPClient, reach the model and the game. */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
	private static final String KEY = "move-key";
	private static int nextId = 100;

	private interface Body { void write(DataOutputStream d) throws IOException; }
	private interface Check { boolean ok() throws Exception; }

	private ServerSocket server;
	private Socket socket;
	private DataOutputStream out;
	private DataInputStream in;
	private TCPClient client;
	private DataProvider dp;

	@Before
	public void connectAndSit() throws Exception {
		server = new ServerSocket(0);
		server.setSoTimeout(5000);
		client = TCPClientHolder.getTCPClient(nextId++);
		dp = client.getDataProvider();
		client.setUser("me");
		client.setSession("pw");
		client.setHost("localhost", server.getLocalPort());
		client.connect();
		socket = server.accept();
		out = new DataOutputStream(socket.getOutputStream());
		in = new DataInputStream(socket.getInputStream());
		send(127, d -> { d.writeShort(5); d.writeInt(0); });
		send(34, d -> { d.writeByte(0); d.writeUTF(KEY); });
		join(5, "me");
		join(6, "bob");
		TableOptions opt = new TableOptions();
		opt.gameType = 1;
		opt.maxPoints = 1;
		opt.manualScoring = true;
		send(4, d -> { d.writeShort(3); opt.writeToStream(d); });
		send(5, d -> { d.writeShort(3); d.writeByte(1); d.writeShort(5); });
		send(5, d -> { d.writeShort(3); d.writeByte(0); d.writeShort(6); });
		await(() -> dp.getMyTable() != null && dp.getMyTable().isAllPlaying());
	}

	@After
	public void close() throws IOException {
		client.logout();
		socket.close();
		server.close();
	}

	private void join(int pid, String name) throws IOException {
		send(2, d -> { d.writeShort(pid); d.writeUTF(name); d.writeShort(65535); d.writeInt(1500);
			d.writeBoolean(false); d.writeBoolean(false); d.writeShort(0); });
	}

	private void send(int type, Body body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bytes);
		d.writeByte(0);
		d.writeByte(type);
		body.write(d);
		out.writeShort(bytes.size());
		out.write(bytes.toByteArray());
		out.flush();
	}

	/** The body of the first client frame of this type (older frames are dropped), or null. */
	private DataInputStream clientFrame(int type) throws IOException {
		while (in.available() > 0) {
			byte[] frame = new byte[in.readUnsignedShort()];
			in.readFully(frame);
			if (frame[1] == type)
				return new DataInputStream(new ByteArrayInputStream(frame, 2, frame.length - 2));
		}
		return null;
	}

	/** Runs the main looper (TCPClient's read timer) with real pauses until the check holds. */
	private void await(Check check) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (check.ok())
				return;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(20);
		}
		fail("timed out");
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
		assertEquals(BaseApplication.getInstance().getString(R.string.game_type_5_cards) + ", match to 61, manual scoring",
				table.getMatchStringLong());
		assertEquals(dp.getCurrentPlayer(), table.getPlayer(1));
		assertTrue(dp.getCurrentPlayer().isPlaying(table));
		assertEquals(table, dp.getPlayer(6).getTable());
		Intent game = shadowOf(BaseApplication.getInstance()).getNextStartedActivity();
		assertEquals(AbstractGameFactory.getInstance().getGameActivityClass().getName(), game.getComponent().getClassName());
		assertEquals(client.getId(), game.getIntExtra("tcp_client", -1));
	}

	@Test
	public void moveReachesTheGameStateDecoded() throws Exception {
		Decoder decoder = new Decoder();
		decoder.setStringBase(KEY);
		byte[] move = decoder.encode("PCSJ");
		send(8, d -> { d.writeShort(6); d.writeShort(3); d.writeInt(0); d.writeShort(move.length); d.write(move); });
		await(() -> state().getPile(GameState.PileType.STOCK).size() == 1);
		// A jack as starter: two for his heels to me, the dealer in seat 1.
		assertEquals(2, state().getMyScore());
	}

	@Test
	public void errorPacketPostsItsMessage() throws Exception {
		String text = BaseApplication.getInstance().getString(R.string.TABLE_FULL);
		send(1, d -> { d.writeByte(1); d.writeByte(6); });
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()) || ShadowAlertDialog.getLatestAlertDialog() != null
				&& text.equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void lagRequestIsAnswered() throws Exception {
		send(10, d -> { d.writeByte(1); d.writeShort(5); d.writeShort(3); d.writeLong(12345L); });
		DataInputStream[] answer = new DataInputStream[1];
		await(() -> (answer[0] = clientFrame(7)) != null);
		assertEquals(2, answer[0].readByte());
		assertEquals(5, answer[0].readShort());
		assertEquals(3, answer[0].readShort());
		assertEquals(12345L, answer[0].readLong());
	}

	@Test
	public void swapChangesTheDealer() throws Exception {
		assertEquals(5, state().getDealer().getPid());
		send(26, d -> { d.writeShort(3); d.writeByte(2); d.writeInt(5); d.writeInt(6); });
		await(() -> state().getDealer().getPid() == 6);
		assertEquals(5, state().getPone().getPid());
	}
}

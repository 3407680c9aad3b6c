package com.syvavex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.EditText;

import com.syvavex.base.model.TCPClientHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helper: a loopback server for one client connection, speaking the contract's frames; its port goes into the prefs. */
public class LoopbackServer implements Closeable {
	public interface Body {
		void write(DataOutputStream d) throws IOException;
	}

	/**
	 * Port 0 picks a free port. A backlog of 1 fits the single client.
	 */
	private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
	/**
	 * Set on the reader thread when the client connects and read on the test thread, hence
	 * volatile.
	 */
	private volatile DataOutputStream out;

	public LoopbackServer() throws IOException {
		// The client finds this server through these two prefs.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("server_host", server.getInetAddress().getHostAddress())
				.putString("server_port", Integer.toString(server.getLocalPort())).commit();
		Thread reader = new Thread(() -> {
			try (Socket s = server.accept()) {
				out = new DataOutputStream(s.getOutputStream());
				DataInputStream in = new DataInputStream(s.getInputStream());
				while (true) {
					// Each frame is an unsigned-short length followed by that many bytes: the
					// version byte, the type byte, then the body.
					byte[] f = new byte[in.readUnsignedShort()];
					in.readFully(f);
					frames.add(Arrays.copyOfRange(f, 1, f.length)); // without the version byte
				}
			} catch (IOException closed) {
			}
		});
		// A daemon thread, so a reader blocked in accept or read does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** Runs the paused main looper (TCPClient polls reads every 500 ms) until done holds. */
	public static void pumpUntil(BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds: 150 s of looper time and about 3 s of real sleep.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The body of the next client frame of this type; frames of other types before it are dropped. */
	public DataInputStream await(int type) throws InterruptedException {
		// A one-element array, because the lambda can only capture an effectively final local.
		byte[][] hit = new byte[1][];
		pumpUntil(() -> {
			// Polling stops at the first match, so later frames stay queued for the next await.
			for (byte[] f; hit[0] == null && (f = frames.poll()) != null; )
				if ((f[0] & 0xff) == type)
					hit[0] = f;
			return hit[0] != null;
		});
		// Offset 1 skips the type byte.
		return new DataInputStream(new ByteArrayInputStream(hit[0], 1, hit[0].length - 1));
	}

	/**
	 * Synchronized so that frames from different threads never interleave on the stream.
	 */
	public synchronized void send(int type, Body body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(0);
		d.writeByte(type);
		body.write(d);
		// The length counts the version and type bytes plus the body, so a 6-byte body gives 8.
		out.writeShort(b.size());
		out.write(b.toByteArray());
		out.flush();
	}

	/** The start of a frame that never ends: the client's read of it waits, or fails once the link drops. */
	public synchronized void sendPartialFrame() throws IOException {
		// Announces 10 bytes but sends only 2.
		out.writeShort(10);
		out.writeShort(0);
		out.flush();
	}

	/** Closes the client's connection from this end. */
	public void drop() throws IOException {
		out.close();
	}

	public void sendPlayer(int pid, String name) throws IOException {
		send(2, d -> {
			d.writeShort(pid);
			d.writeUTF(name);
			// 65535 is Player.NO_TABLE, so the player starts at no table.
			d.writeShort(65535);
			d.writeInt(1500);
			d.writeBoolean(false);
			d.writeBoolean(false);
			d.writeShort(0);
		});
	}

	/** Table tid with default options, and the players seated 0, 1, ... */
	public void sendTable(int tid, int... pids) throws IOException {
		send(4, d -> {
			d.writeShort(tid);
			d.write(new byte[] {0, 0, 0, 0, 2, 0, 0, 0});
		});
		for (int seat = 0; seat < pids.length; seat++) {
			int s = seat;
			send(5, d -> {
				d.writeShort(tid);
				d.writeByte(s);
				d.writeShort(pids[s]);
			});
		}
	}

	/** Logs in through the login screen; the server answers with you-are and my player (pid 1). */
	public LoginActivity logIn(String user) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.userField)).setText(user);
		((EditText) login.findViewById(R.id.passwordField)).setText("secret");
		login.findViewById(R.id.loginButton).performClick();
		DataInputStream frame = await(127);
		// The login frame body is a byte 0, the user name, then the password.
		assertEquals(0, frame.readByte());
		assertEquals(user, frame.readUTF());
		assertEquals("secret", frame.readUTF());
		send(127, d -> {
			d.writeShort(1);
			d.writeInt(0);
		});
		sendPlayer(1, user);
		pumpUntil(() -> TCPClientHolder.getTCPClient(0).getDataProvider().getCurrentPlayer() != null);
		return login;
	}

	@Override
	public void close() throws IOException {
		// Client 0 lives in the static holder. Logging it out before the socket closes ends its
		// session.
		TCPClientHolder.getTCPClient(0).logout();
		server.close();
	}
}

package com.syvavex.stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in game server, not the real one: a plain loopback server that speaks what TCPClient reads
 * and writes so that every client job can run. It keeps the hall (players, tables, chat, invites),
 * seats a robot opponent at a table with one player (Table) and runs the cribbage round flow.
 * Start: {@code StubServer <port> [--bots]}; --bots adds a table where two robots play each other.
 * Robots are paced like a person at the app: each step 700 ms after a change, and the lead of a new
 * count no sooner than 2000 ms after its NEXT, when the board has swept the ended count and unlocked.
 *
 * Frames both ways: u16 length (counts version, type and body), u8 version 0, u8 type, body.
 * Client to server:
 *   127 login (byte 0, UTF user, UTF password); 18 identification, 19 locale (ignored);
 *   6 ping (answered with 22, empty); 7 lag (mode byte, pid, tid, long; request 1 answered by 10 mode 2);
 *   5 quit; 2 join (tid, mode byte: 0 play, 1 watch, 2 invited, 3 watcher to play, 4 play, negative leave);
 *   3 table (tid, -1 = new; options: cost short, ladder, noWatchers, maxPoints byte, gameType byte,
 *   manualScoring, discardDisplayed); 4 play (command byte, pid, tid: 9 start, 1 resign, 15 abort,
 *   18 restart, 23 continue); 13 move (tid, time int, len byte, XOR bytes); 14 alive (mode);
 *   15 table op (mode, pid, tid: 7 bans the opponent); 16 command (tid, pid, mcode short, len byte, text:
 *   6 = SCORE "a:b:c"); 20 progress (pid); 12 invite (type, tid, pid); 1 chat (to pid, tid, UTF text).
 * Server to client (shorts unless said):
 *   127 you-are (pid, int oid); 34 string command (byte 0, UTF move key); 1 error (cat u8, num u8);
 *   2 player (pid, UTF name, tid or 65535, int rating, vip, bot, avatar); 3 player left (pid, mode u8);
 *   4 table options (tid, options); 5 table player (tid, seat u8, pid); 11 table leave (tid, seat, pid);
 *   25 owner (tid, pid); 26 swap (tid, count u8, int pids); 6 chat (mode, pid, tid, UTF text, UTF colour);
 *   23 invite (mode u8, pid); 27 alive (mode, pid); 22 answer to a ping; 10 lag answer;
 *   7 action (pid, tid, action, len u8, text); 8 move (pid, tid, int time, len, XOR bytes);
 *   29 deal (pid, tid, UTF "type:cards"); 28 command (command byte, time, pid, int score);
 *   15 win (kind byte, pid, tid, points); 24 progress (status byte, pid, turn byte, len u8, ints, UTF);
 *   36 timeout (tid, int ms): every TIMEOUT_PACE_MS to everyone at a table while its game runs, with
 *   TIMEOUT_MS (the client shows connection problems when no newer one comes within it + 3000 ms),
 *   and with 0 when the game ends.
 * Moves are XOR-ed with the connection's key (Decoder's scheme: key bytes walked backwards).
 */
public class StubServer {

	static final int TIMEOUT_PACE_MS = 4000, TIMEOUT_MS = 5000;

	final Random random = new Random();
	final List<Member> members = new ArrayList<Member>();
	final Map<Integer, Table> tables = new TreeMap<Integer, Table>();
	final int robotDelayMs;
	private final ServerSocket serverSocket;
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "stub-robots");
		t.setDaemon(true);
		return t;
	});
	private int nextPid = 1;
	private int nextTid;

	/** A logged-in player or a robot; conn is null for a robot or a player whose link dropped. */
	static class Member {
		final int pid;
		final String name;
		final boolean bot;
		Conn conn;
		Table table;

		Member(int pid, String name, boolean bot) {
			this.pid = pid;
			this.name = name;
			this.bot = bot;
		}
	}

	/** Port 0 picks a free one; robots act robotDelayMs after each change. */
	public StubServer(int port, int robotDelayMs) throws IOException {
		this.robotDelayMs = robotDelayMs;
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		timer.scheduleAtFixedRate(this::timeouts, TIMEOUT_PACE_MS, TIMEOUT_PACE_MS, TimeUnit.MILLISECONDS);
	}

	public static void main(String[] args) throws IOException {
		StubServer server = new StubServer(Integer.parseInt(args[0]), 700);
		if (Arrays.asList(args).contains("--bots"))
			server.addRobotTable();
		System.out.println("Stand-in game server on 127.0.0.1:" + server.getPort());
		server.acceptLoop();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Accepts on a background thread (tests). */
	public void start() {
		Thread t = new Thread(this::acceptLoop, "stub-accept");
		t.setDaemon(true);
		t.start();
	}

	public void close() throws IOException {
		serverSocket.close();
		timer.shutdownNow();
	}

	private void acceptLoop() {
		try {
			while (true)
				new Conn(serverSocket.accept()).start();
		} catch (IOException e) {
			// closed
		}
	}

	synchronized void addRobotTable() throws IOException {
		Table t = newTable(true, null);
		for (int seat = 0; seat < 2; seat++)
			seat(robot(), t, seat);
		t.robots();
	}

	private synchronized void timeouts() {
		for (Table t : tables.values())
			if (t.inGame())
				t.timeout();
	}

	void later(Runnable r, long delayMs) {
		timer.schedule(r, delayMs, TimeUnit.MILLISECONDS);
	}

	// ---- one client

	class Conn extends Thread {
		final Socket socket;
		final DataOutputStream out;
		final byte[] key = new byte[12];
		Member member;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			socket.setTcpNoDelay(true);
			out = new DataOutputStream(socket.getOutputStream());
			for (int i = 0; i < key.length; i++)
				key[i] = (byte) ('A' + random.nextInt(26));
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] frame = new byte[in.readUnsignedShort()];
					in.readFully(frame);
					try {
						if (frame.length >= 2)
							handle(this, frame);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				lost(this);
			}
		}

		synchronized void send(byte[] packet) {
			try {
				out.write(packet);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	// ---- packets

	/** A frame of type with the fields in order: Short, Byte, Integer, Long, Boolean, String (UTF), byte[]. */
	static byte[] pk(int type, Object... fields) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		try {
			o.writeShort(0);
			o.writeByte(0);
			o.writeByte(type);
			for (Object f : fields) {
				if (f instanceof Short)
					o.writeShort((Short) f);
				else if (f instanceof Byte)
					o.writeByte((Byte) f);
				else if (f instanceof Integer)
					o.writeInt((Integer) f);
				else if (f instanceof Long)
					o.writeLong((Long) f);
				else if (f instanceof Boolean)
					o.writeBoolean((Boolean) f);
				else if (f instanceof String)
					o.writeUTF((String) f);
				else
					o.write((byte[]) f);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		byte[] a = bytes.toByteArray();
		a[0] = (byte) ((a.length - 2) >> 8);
		a[1] = (byte) (a.length - 2);
		return a;
	}

	static Short s(int v) {
		return (short) v;
	}

	static Byte b(int v) {
		return (byte) v;
	}

	/** Decoder's XOR: each byte with the key's bytes walked backwards (its own inverse). */
	static byte[] xor(byte[] key, byte[] data) {
		int i = key.length;
		for (int j = 0; j < data.length; j++) {
			data[j] ^= key[--i];
			if (i == 0)
				i = key.length;
		}
		return data;
	}

	void send(Member m, byte[] packet) {
		if (m != null && m.conn != null)
			m.conn.send(packet);
	}

	void toAll(byte[] packet) {
		for (Member m : members)
			send(m, packet);
	}

	void sendMove(Member to, int pid, int tid, String move) {
		if (to.conn == null)
			return;
		byte[] data = xor(to.conn.key, move.getBytes(StandardCharsets.US_ASCII));
		to.conn.send(pk(8, s(pid), s(tid), 0, s(data.length), data));
	}

	void error(Member m, int category, int number) {
		send(m, pk(1, b(category), b(number)));
	}

	static byte[] playerPacket(Member m) {
		return pk(2, s(m.pid), m.name, s(m.table != null ? m.table.tid : 65535), 1500, false, m.bot, s(0));
	}

	static byte[] seatPacket(Table t, int seat) {
		return pk(5, s(t.tid), b(seat), s(t.seats[seat].pid));
	}

	synchronized void handle(Conn c, byte[] frame) throws IOException {
		int type = frame[1] & 0xff;
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame, 2, frame.length - 2));
		Member m = c.member;
		if (type == 127) {
			login(c, in);
			return;
		}
		if (type == 6)
			c.send(pk(22));
		if (m == null)
			return;
		Table t = m.table;
		switch (type) {
		case 5:
			c.member = null;
			remove(m);
			c.close();
			break;
		case 7: {
			int mode = in.readByte();
			int pid = in.readShort(), tid = in.readShort();
			long time = in.readLong();
			if (mode == 1)
				c.send(pk(10, b(2), s(pid), s(tid), time));
			break;
		}
		case 2: {
			int tid = in.readShort();
			join(m, tid, in.readByte());
			break;
		}
		case 3:
			table(m, in.readShort(), in);
			break;
		case 4:
			if (t != null)
				t.play(m, in.readByte());
			break;
		case 13: {
			in.readShort();
			in.readInt();
			byte[] data = new byte[in.readUnsignedByte()];
			in.readFully(data);
			if (t != null)
				t.move(m, new String(xor(c.key, data), StandardCharsets.US_ASCII));
			break;
		}
		case 14:
			if (t != null)
				t.toTable(pk(27, b(in.readByte()), s(m.pid)), m);
			break;
		case 15:
			if (in.readByte() == 7 && t != null)
				ban(m, t);
			break;
		case 16: {
			in.readShort();
			in.readShort();
			int code = in.readShort();
			byte[] text = new byte[in.readUnsignedByte()];
			in.readFully(text);
			if (t != null && code == Table.SCORE)
				t.claim(m, new String(text, StandardCharsets.US_ASCII));
			break;
		}
		case 20:
			if (t != null)
				t.progress(m);
			break;
		case 12:
			invite(m, in.readByte(), in.readShort(), in.readShort());
			break;
		case 1:
			chat(m, in.readShort(), in.readShort(), in.readUTF());
			break;
		default:
			break;
		}
	}

	// ---- hall

	private void login(Conn c, DataInputStream in) throws IOException {
		in.readByte();
		String name = in.readUTF();
		Member m = byName(name);
		if (m != null && m.conn != null) {
			c.send(pk(1, b(0), b(2)));
			return;
		}
		boolean back = m != null;
		if (!back) {
			m = new Member(nextPid++, name, false);
			members.add(m);
		}
		m.conn = c;
		c.member = m;
		c.send(pk(127, s(m.pid), 0));
		c.send(pk(34, b(0), new String(c.key, StandardCharsets.US_ASCII)));
		for (Table t : tables.values())
			c.send(t.optionsPacket());
		for (Member x : members)
			c.send(playerPacket(x));
		for (Table t : tables.values()) {
			for (int i = 0; i < Table.SEATS; i++)
				if (t.seats[i] != null)
					c.send(seatPacket(t, i));
			if (t.owner >= 0)
				c.send(pk(25, s(t.tid), s(t.owner)));
		}
		if (!back) {
			for (Member x : members)
				if (x != m)
					send(x, playerPacket(m));
		} else if (m.table != null) {
			m.table.toTable(pk(27, b(1), s(m.pid)), m);
			m.table.progress(m);
		}
	}

	/** A dropped link keeps a player seated in a running game (he may come back), else he leaves. */
	private synchronized void lost(Conn c) {
		Member m = c.member;
		if (m == null || m.conn != c)
			return;
		m.conn = null;
		if (m.table != null && m.table.inGame() && m.table.seatOf(m) < 2)
			m.table.toTable(pk(27, b(0), s(m.pid)), m);
		else
			remove(m);
	}

	private void remove(Member m) {
		if (m.table != null)
			leave(m);
		members.remove(m);
		toAll(pk(3, s(m.pid), b(0)));
	}

	private Member byName(String name) {
		for (Member m : members)
			if (m.name.equalsIgnoreCase(name))
				return m;
		return null;
	}

	private Member byPid(int pid) {
		for (Member m : members)
			if (m.pid == pid)
				return m;
		return null;
	}

	Member robot() {
		Member r = new Member(nextPid++, "Robot " + (nextPid - 1), true);
		members.add(r);
		toAll(playerPacket(r));
		return r;
	}

	private Table newTable(boolean robotsOnly, DataInputStream options) throws IOException {
		Table t = new Table(this, nextTid++, robotsOnly);
		if (options != null)
			t.readOptions(options);
		tables.put(t.tid, t);
		toAll(t.optionsPacket());
		return t;
	}

	void seat(Member m, Table t, int seat) {
		t.seats[seat] = m;
		m.table = t;
		toAll(seatPacket(t, seat));
		if (t.owner < 0 && !m.bot && seat < 2) {
			t.owner = m.pid;
			toAll(pk(25, s(t.tid), s(m.pid)));
		}
	}

	private void table(Member m, int tid, DataInputStream in) throws IOException {
		if (tid < 0) {
			join(m, newTable(false, in).tid, 0);
		} else if (tables.containsKey(tid) && tables.get(tid).owner == m.pid) {
			Table t = tables.get(tid);
			t.readOptions(in);
			toAll(t.optionsPacket());
		}
	}

	private void join(Member m, int tid, int mode) {
		if (mode < 0) {
			if (m.table != null)
				leave(m);
			return;
		}
		Table t = tables.get(tid);
		if (t == null) {
			error(m, 1, 9);
			return;
		}
		int seat = -1;
		for (int i = mode == 1 ? 2 : 0; seat < 0 && i < (mode == 1 ? Table.SEATS : 2); i++)
			if (t.seats[i] == null)
				seat = i;
		if (seat < 0 || mode == 1 && t.opt.noWatchers) {
			error(m, 1, seat < 0 ? 6 : 3);
			return;
		}
		if (m.table == t && t.seatOf(m) >= 2 && seat < 2) {
			t.seats[t.seatOf(m)] = null; // a watcher moves to the free seat; the table stays
		} else if (m.table != null) {
			leave(m);
			if (tables.get(tid) != t)
				return;
		}
		seat(m, t, seat);
		if (seat >= 2)
			t.progress(m);
	}

	/** Leaving a playing seat ends a running game; a table with no human left closes. */
	void leave(Member m) {
		Table t = m.table;
		int seat = t.seatOf(m);
		if (seat < 2)
			t.playerLeft(seat);
		t.seats[seat] = null;
		m.table = null;
		toAll(pk(11, s(t.tid), b(seat), s(m.pid)));
		if (t.robotsOnly)
			return;
		boolean human = false;
		for (Member x : t.seats)
			human |= x != null && !x.bot;
		if (!human) {
			for (Member x : t.seats)
				if (x != null)
					remove(x);
			tables.remove(t.tid);
		} else if (t.owner == m.pid) {
			Member o = t.seats[1 - Math.min(seat, 1)];
			t.owner = o != null && !o.bot ? o.pid : -1;
			toAll(pk(25, s(t.tid), s(t.owner)));
		}
	}

	/** Table op BAR: the owner removes his opponent (a robot leaves the hall too). */
	private void ban(Member m, Table t) {
		int seat = t.seatOf(m);
		Member o = seat < 2 ? t.seats[1 - seat] : null;
		if (o == null || t.owner != m.pid)
			return;
		if (o.bot) {
			remove(o);
		} else {
			leave(o);
			error(o, 1, 20);
		}
	}

	/** ALL goes to everyone in the hall; PERSONAL and DECLINED to the player named (pid, else tid field). */
	private void invite(Member m, int type, int tid, int pid) {
		if (type == 0) {
			for (Member x : members)
				if (x != m && x.table == null)
					send(x, pk(23, b(0), s(m.pid)));
			return;
		}
		Member to = byPid(pid) != null ? byPid(pid) : byPid(tid);
		send(to, pk(23, b(type), s(m.pid)));
	}

	/** To one player (and back to the sender), to a table, or to the whole hall (tid -1). */
	private void chat(Member m, int to, int tid, String text) {
		Member receiver = to > 0 ? byPid(to) : null;
		Table t = tables.get(tid);
		byte[] p = pk(6, b(receiver != null ? 1 : 0), s(m.pid), s(t != null ? tid : -1), text, "");
		if (receiver != null) {
			send(receiver, p);
			if (receiver != m)
				send(m, p);
		} else if (t != null) {
			t.toTable(p, null);
		} else {
			toAll(p);
		}
	}
}

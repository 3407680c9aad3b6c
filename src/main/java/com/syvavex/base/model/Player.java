package com.syvavex.base.model;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A user in the room, from the join packet (2). Knows its table through its connection's
 * DataProvider.
 */
public class Player {

	/** Table id of a player at no table. */
	public static final int NO_TABLE = 65535;

	/** Per-player statistics (packet 9): wins, losses, draws as ints. */
	public static class Stat {
		private final int wins;
		private final int losses;
		private final int draws;

		public Stat(DataInputStream dis) throws IOException {
			wins = dis.readInt();
			losses = dis.readInt();
			draws = dis.readInt();
		}

		@Override
		public String toString() {
			return wins + "/" + losses + "/" + draws;
		}
	}

	/**
	 * Id of the TCPClient this player came from; getTable finds the table through that client.
	 */
	private final int tcpClientId;
	private final int pid;
	private final String name;
	private int rating;
	private boolean bot;
	private int tid;
	private byte[] avatarData;
	private Stat stat;
	private float account;
	private boolean moneyPlayer;

	/** The VIP flag and avatar id are not used by this client. */
	public Player(int tcpClientId, int pid, String name, int tid, int rating, boolean isVip, boolean isBot, int avatar) {
		this.tcpClientId = tcpClientId;
		this.pid = pid;
		this.name = name;
		this.tid = tid;
		this.rating = rating;
		this.bot = isBot;
	}

	/** Game 9's form; the avatar type is not used by this client. */
	public Player(int tcpClientId, int pid, String name, int tid, int rating, boolean isVip, boolean isBot, int avatar, byte avatarType) {
		this(tcpClientId, pid, name, tid, rating, isVip, isBot, avatar);
	}

	/** Takes a newer join packet's values. */
	void update(Player p) {
		// Only rating and the bot flag change; name, pid and tid stay as they were.
		rating = p.rating;
		bot = p.bot;
	}

	public int getPid() {
		return pid;
	}

	public String getName() {
		return name;
	}

	/** The name shown at tables. */
	public String getMoneyUsername() {
		return name;
	}

	public int getRating() {
		return rating;
	}

	public boolean isBot() {
		return bot;
	}

	/** The protocol carries no admin flag. */
	public boolean isAdmin() {
		return false;
	}

	/** True once the server has sent this player's money (packet 31). */
	public boolean isMoneyPlayer() {
		return moneyPlayer;
	}

	public float getAccount() {
		return account;
	}

	void setAccount(float money) {
		account = money;
		// Any account value, zero included, marks the player as a money player.
		moneyPlayer = true;
	}

	void setStat(Stat stat) {
		this.stat = stat;
	}

	void setAvatarData(byte[] data) {
		avatarData = data;
	}

	int getTid() {
		return tid;
	}

	void setTid(int tid) {
		this.tid = tid;
	}

	/** The table this player sits at or watches, or null. */
	public BaseTable getTable() {
		// Negative ids and NO_TABLE both mean no table, so no lookup is made.
		if (tid < 0 || tid == NO_TABLE)
			return null;
		return TCPClientHolder.getTCPClient(tcpClientId).getDataProvider().getTable(tid);
	}

	/** Index in the table's players array, -1 if not there. */
	public int getSeat(BaseTable table) {
		// Seats run from 0 to MAX_PLAYERS - 1. A null table gives -1.
		if (table != null)
			for (int i = 0; i < BaseTable.MAX_PLAYERS; i++)
				if (equal(this, table.players[i]))
					return i;
		return -1;
	}

	public boolean isPlaying(BaseTable table) {
		int seat = getSeat(table);
		// Seats below GAME_PLAYERS play; a player in a higher seat is only at the table.
		return seat >= 0 && seat < BaseTable.GAME_PLAYERS;
	}

	/** Null-safe, by pid. */
	public static boolean equal(Player a, Player b) {
		if (a == null || b == null)
			return a == b;
		// Two instances with the same pid are equal even if their other fields differ.
		return a.pid == b.pid;
	}

	@Override
	public String toString() {
		return name + " (" + pid + ")";
	}
}

package com.syvavex.base.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Table settings, read from packet 4 and written in packet 3. Wire form, in order: cost short,
 * ladder boolean, noWatchers boolean, maxPoints byte, gameType byte, manualScoring boolean,
 * discardDisplayed boolean.
 */
public class TableOptions implements Serializable {

	/**
	 * Fixed, because the options travel between activities as a Serializable intent extra.
	 */
	private static final long serialVersionUID = 1L;

	/** In half-tickets. */
	public int cost;
	public boolean ladder;
	public boolean noWatchers;
	/** 1: match to 61, 2: match to 121. */
	public int maxPoints = 2;
	/** Cribbage.GameType.val: 0 six-card, 1 five-card. */
	public int gameType;
	public boolean manualScoring;
	public boolean discardDisplayed;

	public TableOptions() {
	}

	public TableOptions(DataInputStream dis) throws IOException {
		// Read as signed, so a cost above 32767 comes back negative.
		cost = dis.readShort();
		ladder = dis.readBoolean();
		noWatchers = dis.readBoolean();
		maxPoints = dis.readByte();
		gameType = dis.readByte();
		manualScoring = dis.readBoolean();
		discardDisplayed = dis.readBoolean();
	}

	/**
	 * The field order must match the reading constructor exactly; any change shifts every later
	 * byte on the wire.
	 */
	public void writeToStream(DataOutputStream dos) throws IOException {
		dos.writeShort(cost);
		dos.writeBoolean(ladder);
		dos.writeBoolean(noWatchers);
		dos.writeByte(maxPoints);
		dos.writeByte(gameType);
		dos.writeBoolean(manualScoring);
		dos.writeBoolean(discardDisplayed);
	}
}

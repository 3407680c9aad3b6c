package com.syvavex.base.model;

/**
 * A tournament room: while one is set, TCPClient connects to its host and port.
 */
public class Tournament {

	/**
	 * Both are fixed at construction, so another room needs a new Tournament.
	 */
	private final String roomHost;
	private final int roomPort;

	public Tournament(String roomHost, int roomPort) {
		this.roomHost = roomHost;
		this.roomPort = roomPort;
	}

	public String getRoomHost() {
		return roomHost;
	}

	public int getRoomPort() {
		return roomPort;
	}
}

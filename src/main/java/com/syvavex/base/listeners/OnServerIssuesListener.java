package com.syvavex.base.listeners;

/**
 * Told by TCPClient when the server reports a fatal error or the connection is lost.
 */
public interface OnServerIssuesListener {
	/**
	 * A fatal server error; a dropped link is reported through onConnectionLost instead.
	 */
	void onErrorOccurred();
	void onConnectionLost();
}

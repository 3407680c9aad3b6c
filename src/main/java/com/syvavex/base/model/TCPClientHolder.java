package com.syvavex.base.model;

import android.util.SparseArray;

/**
 * Registry of TCPClient instances by id; a client is created on first use.
 */
public class TCPClientHolder {

	private static final SparseArray<TCPClient> clients = new SparseArray<TCPClient>();

	/**
	 * Synchronized so concurrent callers with one id get a single client. Entries are never
	 * removed.
	 */
	public static synchronized TCPClient getTCPClient(int id) {
		TCPClient client = clients.get(id);
		if (client == null) {
			client = new TCPClient(id);
			clients.put(id, client);
		}
		return client;
	}
}

package com.syvavex.base.httpserver;

/**
 * Holds the "balance changed" flag of the account API; cleared when the you-are packet arrives.
 */
public class HTTPClient {

	private static final HTTPClient instance = new HTTPClient();
	/**
	 * Volatile, so a write made on one thread is seen by the others without a lock.
	 */
	private volatile boolean balanceDidChange;

	public static HTTPClient getInstance() {
		return instance;
	}

	public void setBalanceDidChange(boolean changed) {
		balanceDidChange = changed;
	}
}

package com.syvavex.base.model;

/**
 * One chat line, shown as "sender: text"; a system line (showMessage) has no sender.
 */
public class ChatLine {

	private final String sender;
	private final String text;

	public ChatLine(String sender, String text) {
		this.sender = sender;
		this.text = text;
	}

	@Override
	public String toString() {
		// A null sender gives the bare text; "p1" and "hi" give "p1: hi".
		return sender == null ? text : sender + ": " + text;
	}
}

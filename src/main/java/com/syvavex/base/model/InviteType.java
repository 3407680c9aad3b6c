package com.syvavex.base.model;

/**
 * Invite mode byte of packets 12 (out) and 23 (in).
 */
public enum InviteType {
	ALL(0), PERSONAL(1), DECLINED(2);

	/**
	 * The byte sent and read on the wire; lookup goes by this value, not by ordinal.
	 */
	public final int value;

	private InviteType(int value) {
		this.value = value;
	}

	/** Null for an unknown value. */
	public static InviteType fromVal(int val) {
		for (InviteType t : values())
			if (t.value == val)
				return t;
		return null;
	}
}

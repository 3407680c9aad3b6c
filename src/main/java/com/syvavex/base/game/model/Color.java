package com.syvavex.base.game.model;

/**
 * A player's colour, naming his clock and score (in cribbage BLACK is the local player).
 */
public enum Color {
	WHITE, BLACK;

	/**
	 * The other colour; reversing twice gives back the starting colour.
	 */
	public Color reverse() {
		return this == WHITE ? BLACK : WHITE;
	}
}

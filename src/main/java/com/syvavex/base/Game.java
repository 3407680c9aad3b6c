/*
 * Holds the one process-wide Game, built by reflection; getInstance returns null until
 * BaseApplication.onCreate has called create.
 */
package com.syvavex.base;

/**
 * Game descriptor singleton, made by BaseApplication from its getGameClass().
 */
public abstract class Game {

	private static Game instance;

	public static Game getInstance() {
		return instance;
	}

	static void create(Class<? extends Game> cls) {
		try {
			// cls needs an accessible no-argument constructor; any failure here becomes a
			// RuntimeException that stops start-up.
			instance = cls.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Cannot create game " + cls, e);
		}
	}

	public abstract int getGameId();

	public abstract String getAppIdentifier();
}

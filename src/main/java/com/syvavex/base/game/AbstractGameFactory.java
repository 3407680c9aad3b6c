package com.syvavex.base.game;

import com.syvavex.base.model.BaseTable;
import com.syvavex.base.game.model.BaseGameState;

/**
 * Game-specific factory singleton (made by BaseApplication from getGameFactoryClass()): creates
 * each table's game state and names the game screen.
 */
public abstract class AbstractGameFactory {

	private static AbstractGameFactory instance;

	public static AbstractGameFactory getInstance() {
		return instance;
	}

	/**
	 * Called by BaseApplication.onCreate. The class needs an accessible no-argument constructor;
	 * any failure becomes a RuntimeException naming the class. A later call replaces the instance.
	 */
	public static void create(Class<? extends AbstractGameFactory> cls) {
		try {
			instance = cls.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Cannot create game factory " + cls, e);
		}
	}

	/**
	 * Called for each table, which gets its own state.
	 */
	public abstract BaseGameState createGameState(BaseTable table);

	public abstract Class<? extends BaseGameActivity> getGameActivityClass();
}

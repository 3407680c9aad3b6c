/*
 * Supplies the cribbage pieces to the shared game framework: a GameState built around the given
 * table, and GameActivity as the screen that shows it.
 */
package com.syvavex.cribbage.game;

import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.cribbage.game.model.GameState;

public class GameFactory extends AbstractGameFactory {

	@Override
	public GameState createGameState(BaseTable table) 
	{
		return new GameState(table);
	}

	@Override
	public Class<? extends BaseGameActivity> getGameActivityClass() 
	{
		return GameActivity.class;
	}
}

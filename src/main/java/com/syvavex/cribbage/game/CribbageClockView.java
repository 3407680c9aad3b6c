/*
 * Shows a role label in place of a score for each colour: "D." or "P." on small screens, and the
 * DEALER or PONE string otherwise, depending on whether that colour's player is the current
 * dealer.
 */
package com.syvavex.cribbage.game;

import android.content.Context;
import android.util.AttributeSet;

import com.syvavex.base.game.ClockView;
import com.syvavex.base.game.model.Color;
import com.syvavex.cribbage.game.model.GameState;
import com.gcgames.cribbage.R;

public class CribbageClockView extends ClockView {

	public CribbageClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public GameState getState() {
		// Narrows the state to the cribbage GameState; any other state type throws
		// ClassCastException here.
		return (GameState) super.getState();
	}

	@Override
	public CharSequence formatScore(Color color) {
        if (UIDimensions.screenSize == UIDimensions.ScreenSize.SMALL) {
            return (getState().getPlayer(color) == getState().getDealer()) ? "D." : "P.";
        } else {
            return (getState().getPlayer(color) == getState().getDealer()) ? getContext().getString(R.string.DEALER) : getContext().getString(R.string.PONE);
        }
	}

}

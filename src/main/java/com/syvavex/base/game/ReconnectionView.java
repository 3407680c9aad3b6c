/*
 * Follows one BaseGameState at a time. The view becomes visible when the opponent loses the
 * connection. It hides again on reconnect, at game end, or when a new state is set. The other
 * callbacks change nothing.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;

/**
 * Shows its text (waiting for the opponent to reconnect) while the opponent's connection is lost.
 */
public class ReconnectionView extends TextView implements OnGameStateChangedListener {

	private BaseGameState state;

	public ReconnectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setState(BaseGameState state) {
		// Unregisters from the previous state, so only one state drives the view.
		if (this.state != null)
			this.state.removeOnGameStateChangedListener(this);
		this.state = state;
		state.addOnGameStateChangedListener(this);
		// Starts hidden for each new state, because earlier connection losses are not replayed.
		setVisibility(GONE);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the state from calling a view that has left the window.
		if (state != null)
			state.removeOnGameStateChangedListener(this);
		super.onDetachedFromWindow();
	}

	@Override
	public void onOpponentLostConnection() {
		setVisibility(VISIBLE);
	}

	@Override
	public void onOpponentReconnected() {
		setVisibility(GONE);
	}

	@Override
	public void onGameFinished() {
		setVisibility(GONE);
	}

	@Override
	public void onConnectionProblemsStart() {
	}

	@Override
	public void onConnectionProblemsEnd() {
	}

	@Override
	public void onGameStarted() {
	}

	@Override
	public void onRoundStarted() {
	}

	@Override
	public void onPhaseChanged() {
	}

	@Override
	public void onTurnChanged(Color color) {
	}

	@Override
	public void onRoundFinished() {
	}

	@Override
	public void onReject() {
	}

	@Override
	public void onScoreChanged() {
	}
}

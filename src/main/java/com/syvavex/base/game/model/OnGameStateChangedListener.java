package com.syvavex.base.game.model;

/**
 * Hears a table's game state change; all calls come on the main thread.
 */
public interface OnGameStateChangedListener {
	public void onConnectionProblemsStart();
	public void onConnectionProblemsEnd();
	public void onGameStarted();
	public void onGameFinished();
	public void onRoundStarted();
	public void onPhaseChanged();
	/**
	 * The colour follows Color's own rule: in cribbage BLACK is the local player.
	 */
	public void onTurnChanged(Color color);
	public void onRoundFinished();
	public void onReject();
	public void onOpponentLostConnection();
	public void onOpponentReconnected();
	public void onScoreChanged();
}

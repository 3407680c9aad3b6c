/*
 * Callbacks for score updates, giving the side and combination during play, or the pile and
 * combination during show.
 */
package com.syvavex.cribbage.game.model;

/**
 * Receives notifications about score changes.
 */
public interface OnScoreChangeListener
{
    void onScoreChanged();

    void onScoreDuringPlay(Side side, PlayCombination score_type, int score);

    void onScoreDuringShow(GameState.PileType pile_type, ShowCombination score_type, int score);

    void onScoreCountingComplete(Side side);
}

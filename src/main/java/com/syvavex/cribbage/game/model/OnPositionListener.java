/*
 * Callbacks for deal and card-movement events, reporting moves between piles and the start of each
 * new round.
 */
package com.syvavex.cribbage.game.model;

public interface OnPositionListener
{
    public void onDealRecieved();

    public void onCardMoved(GameState.PileType pile_from, GameState.PileType pile_to, Card card);

    public void onFirstCardRecieved(Card card);

    public void onMyCardsRecieved();

    public void onCenterCardsDiscard();

    public void onNewRound();
}

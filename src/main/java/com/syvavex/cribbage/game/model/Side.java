package com.syvavex.cribbage.game.model;

/**
 * Enumerates sides in the game.
 */
public enum Side
{
    /**
     * The two opposing sides; reverse gives the opponent.
     */
    RED, BLACK;

    public Side reverse()
    {
        return this == RED ? BLACK : RED;
    }
}

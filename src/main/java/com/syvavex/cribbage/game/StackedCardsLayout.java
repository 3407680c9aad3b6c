/*
 * Lays out a pile of cards whose positions are the centers of card-sized rectangles anchored at
 * the frame's left and bottom edges. Only the first two cards are shifted: each offset step moves
 * a card 2 dp left and 2 dp up the y axis, and later cards share the base position. Any drop point
 * appends to the pile.
 */
package com.syvavex.cribbage.game;

import android.graphics.PointF;

import com.sebbia.utils.DIPConvertor;

/**
 * 
 * Implements card layout where each card is offset a little bit both vertically and horizontally.
 *
 */
public class StackedCardsLayout extends CardsLayout {

    protected StackedCardsLayout(float scale) {
        super(scale);
    }

    /**
     * The offset counts steps. With three or more cards, index 0 gets 2 and index 1 gets 1; with
     * two cards, index 0 gets 1; everything else gets 0. A card not in the pile throws.
     */
    @Override
    public CardView.Position getPosition(CardView cardView) {
        int index = this.cards.indexOf(cardView);
        if (index == -1) {
            throw new IllegalArgumentException(cardView.getCard().toString() + " not found in " + this.cards.toString());
        }
        int offset = 0;
        if (index == 0 && cards.size() >= 3) {
            offset = 2;
        } else {
            if (index == 0 && cards.size() == 2 || index == 1 && cards.size() >= 3) {
                offset = 1;
            }
        }
        
        return new CardView.Position(this.frame.left - DIPConvertor.dptopx(2) * offset + getCardWidth() / 2.0f, this.frame.bottom + offset * DIPConvertor.dptopx(2) + this.getCardHeight() / 2.0f, this.getCardWidth(), this.getCardHeight(), 0);
    }

    /**
     * The extra 4 dp matches the largest offset, two steps of 2 dp each.
     */
    @Override
    public PointF getMinimalFrameSize() {        
        return new PointF(getCardWidth() + DIPConvertor.dptopx(4), getCardHeight() + DIPConvertor.dptopx(4));
    }

    /**
     * Ignores the point and always returns the pile size, so a dropped card goes on the end.
     */
    @Override
    public int getIndex(float x, float y) {        
        return this.cards.size();
    }
}

/*
 * Abstract container that keeps an ordered list of CardViews inside a frame, with a scale that
 * sizes each card from CardView's defaults. Subclasses decide each card's position and which index
 * a point hits. replaceAll and relayout place every card through getPosition, replaceAll instantly
 * and relayout with animation. updateAll swaps model cards into the existing views in order
 * without moving them.
 */
package com.syvavex.cribbage.game;

import android.graphics.PointF;
import android.graphics.RectF;

import com.syvavex.cribbage.game.model.Card;

import java.util.LinkedList;
import java.util.List;

public abstract class CardsLayout {
    protected LinkedList<CardView> cards = new LinkedList<CardView>();
    protected RectF frame;
    protected float scale;
    private boolean visible;

    protected CardsLayout(float scale) {
        this.scale = scale;
    }

    /**
     * Returns a copy, so changes to it do not reach the stored frame; setFrame keeps the passed
     * object itself.
     */
    public RectF getFrame() {
        return new RectF(frame);
    }

    public void setFrame(RectF frame) {
        this.frame = frame;
    }

    public boolean contains(float x, float y) {
        // Expects top > bottom; edges are exclusive, and a null frame throws.
        return x > frame.left && x < frame.right && y > frame.bottom && y < frame.top;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getCardWidth() {
        return CardView.DEFAULT_WIDTH * scale;
    }

    public float getCardHeight() {
        return CardView.DEFAULT_HEIGHT * scale;
    }

    public abstract int getIndex(final float x, final float y);

    public abstract CardView.Position getPosition(final CardView card);

    public void add(final CardView card) {
        cards.add(card);
    }

    public abstract PointF getMinimalFrameSize();

    /**
     * Views are all created before any is positioned, so each getPosition call runs with the
     * complete new list in place. Positions are set without animation.
     */
    public void replaceAll(final List<Card> cards) {
        this.cards.clear();
        for (final Card card : cards) {
            final CardView view = new CardView(card);
            this.cards.add(view);
        }
        for (final CardView card : this.cards) {
            card.setPosition(getPosition(card));
        }
    }

    /**
     * Sizes must match; the i-th view receives the i-th card, and the views keep their positions.
     */
    public void updateAll(final List<Card> cards) {
        if (this.cards.size() != cards.size())
            throw new IllegalArgumentException("Cannot update my cards: " + this.cards + " in hand but recieved " + cards);
        for (int i = 0; i < cards.size(); i++) {
            (this.cards.get(i)).setCard(cards.get(i));
        }
    }

    public boolean remove(final CardView card) {
        return cards.remove(card);
    }

    public CardView removeLast() {
        return cards.removeLast();
    }

    /**
     * First looks for an equal card. Failing that, an open card claims the first view that still
     * holds an unknown card. Returns null when neither search matches.
     */
    public CardView find(final Card card) {
        for (CardView c : cards) {
            if (c.getCard().equals(card)) return c;
        }
        if (card.isOpen()) {
            for (CardView c : cards) {
                if (c.getCard().isUnknown()) return c;
            }
        }
        return null;
    }

    public void relayout() {
        for (CardView card : cards) {
            card.setPosition(getPosition(card), true);
        }
    }

    public LinkedList<CardView> getCards() {
        return cards;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}

/*
 * Holds a list of discarded cards and draws them as small overlapping cards beside its frame. Each
 * card's rectangle is computed from its index, all are queued on a CardPainter, and a single
 * renderCards call draws them.
 */
package com.syvavex.cribbage.game;

import android.graphics.RectF;

import com.syvavex.cribbage.game.model.Card;
import com.syvavex.cribbage.game.model.Side;
import com.sebbia.utils.DIPConvertor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class DiscardsView {
    private List<Card> cards = new ArrayList<Card>();
    private RectF frame;

    public List<Card> getCards() {
        // The returned list is read-only, and setCards copies its input, so outside lists never
        // alias the stored one.
        return Collections.unmodifiableList(cards);
    }

    public void setCards(List<Card> newCards) {
        this.cards = new ArrayList<Card>(newCards);
    }

    public void addCard(Card card) {
        cards.add(card);
    }

    /**
     * Centres the row and overlaps cards by a quarter width when room allows. Example with 20 px
     * cards (step 15) and 5 cards: a 200 px frame gives width min(200, 80) = 80, margin 60, step
     * 15. A 50 px frame gives width 50, margin 0, step 30 / 4 = 7.5.
     */
    private RectF getFrameForCard(int number, CardPainter painter) {
        Card card = cards.get(number);
        int cardCount = cards.size();
        float minCardWidth = DIPConvertor.dptopx(20);
        float minCardHeight = DIPConvertor.dptopx(25);
        float cardWithOverlap = (minCardWidth * 3) / 4;
        float maxDiscardsWidth = Math.min(Math.round(getFrame().width()), ((cardCount - 1) * cardWithOverlap) + minCardWidth);

        float horizontalMargin = (Math.round(getFrame().width()) - maxDiscardsWidth) / 2;

        // step between cards is at most 3/4 of a card width
        float step = Math.min(cardWithOverlap, (maxDiscardsWidth - minCardWidth) / Math.max(1, cards.size() - 1));

        RectF rect = new RectF();
        rect.left = getFrame().left + horizontalMargin + step * number;
        rect.right = getFrame().left + horizontalMargin + step * number + minCardWidth;

        // Untagged and red-side cards go above the frame, the rest below it
        if (card.getTag() == null || card.getTag() == Side.RED) {
            rect.top = getFrame().top - minCardHeight;
            rect.bottom = getFrame().top;
        } else {
            rect.top = getFrame().bottom;
            rect.bottom = getFrame().bottom + minCardHeight;
        }
        return rect;
    }

    /**
     * Every card is queued before the single draw call.
     */
    public void render(GL10 gl, CardPainter painter) {
        for (int i = 0; i < cards.size(); i++) {
            painter.addSmallCard(cards.get(i), getFrameForCard(i, painter));
        }
        painter.renderCards(gl);
    }

    public RectF getFrame() {
        return frame;
    }

    public void setFrame(RectF frame) {
        this.frame = frame;
    }
}

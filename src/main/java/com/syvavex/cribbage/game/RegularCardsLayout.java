/*
 * Lays cards out in one horizontal row inside frame. Spacing is capped at four fifths of a card
 * width and shrinks when the cards would overflow the frame, and the row is centred. When
 * firstCardIsCrib is set, card 0 is pinned at the left edge and the others share the width left
 * after one card width plus 4dp. getIndex maps an x coordinate back to a slot in this row.
 */
package com.syvavex.cribbage.game;

import android.graphics.PointF;

import com.sebbia.utils.DIPConvertor;

public class RegularCardsLayout extends CardsLayout {
	private boolean firstCardIsCrib;
	
	private float getMaxDistanceBetweenCards() {
		return getCardWidth()*4f/5f;
	}
	
	protected RegularCardsLayout(float scale) {
		super(scale);
	}
	
	public CardView.Position getPosition(int index) {
		int cardsCount = cards.size();		
		if (firstCardIsCrib) {
			if (index == 0) {
				// With top above bottom in these coordinates, this centres the card vertically;
				// e.g. top 300, bottom 100 and card height 80 give offset 60 and centre y 200.
				float canvasOffset = (frame.top-frame.bottom-getCardHeight())/2;
				
				//the very first card
				return new CardView.Position(frame.left+getCardWidth()/2, 
						frame.top-getCardHeight()/2-canvasOffset,
						getCardWidth(),
						getCardHeight(),
						0);
			}
			float opponentsRowOffset = (getCardWidth()+DIPConvertor.dptopx(4));
			
			//now we just work with opponent's cards
			float width = Math.round(frame.width()-getCardWidth()-DIPConvertor.dptopx(4));
			// Gaps among the cards after card 0: the card count minus the pinned card, minus one.
			int opponentsCardsCount = cardsCount-2;
			width = Math.min(width, (getCardWidth()+getMaxDistanceBetweenCards()*opponentsCardsCount));
			float startX = Math.max(0, (Math.round(frame.width()-getCardWidth()-DIPConvertor.dptopx(4))-width)/2);
			// The index - 1 below makes card 1 the first card of this row.
			float intervalX = Math.min(getMaxDistanceBetweenCards(), (width-getCardWidth())/Math.max(1,opponentsCardsCount));
			float canvasOffset = (frame.top-frame.bottom-getCardHeight())/2;
			return new CardView.Position(
					frame.left+opponentsRowOffset+startX+(index-1)*intervalX+getCardWidth()/2, 
					frame.top-getCardHeight()/2-canvasOffset,
					getCardWidth(),
					getCardHeight(),
					0);
		} else {
			float width = Math.round(frame.width());
			// For a 400 wide frame, card width 50 and 5 cards: width = min(400, 50+40*4) = 210,
			// startX = 95, interval = 40; with 12 cards, width = 400 and interval = 350/11, about
			// 31.8.
			width = Math.min(width, (getCardWidth()+getMaxDistanceBetweenCards()*(cardsCount-1)));
			float startX = (Math.round(frame.width())-width)/2;
			
			// The max(1, ...) keeps a single card from dividing by zero; index 0 then sits at
			// startX.
			float intervalX = Math.min(getMaxDistanceBetweenCards(), (width-getCardWidth())/Math.max(1,(cardsCount-1)));
			float canvasOffset = (frame.top-frame.bottom-getCardHeight())/2;
			return new CardView.Position(
					frame.left+startX+index*intervalX+getCardWidth()/2, 
					frame.top-getCardHeight()/2-canvasOffset,
					getCardWidth(),
					getCardHeight(),
					0);
		}
	}
	
	public CardView.Position getPosition(CardView card) {
		int cardIdx = cards.indexOf(card);
		// Only cards already in this layout can be positioned.
		if (cardIdx == -1) {
			throw new IllegalArgumentException(card.getCard().toString()+" not found in "+cards.toString());			
		} else {
			return getPosition(cardIdx);
		}
	}
	
	public PointF getMinimalFrameSize() {
		// At least two card widths wide and one card high.
		return new PointF(getCardWidth()*2, getCardHeight());
	}

	public boolean isFirstCardCrib() {
		return firstCardIsCrib;
	}

	public void setFirstCardIsCrib(boolean firstCardIsCrib) {
		this.firstCardIsCrib = firstCardIsCrib;
	}
	
	/**
	 * Returns one past the rightmost card whose left edge lies left of x. If no card qualifies, it
	 * returns 0, the start of the row.
	 */
	public int getIndex(float x, float y) {
		int limit = -1;
		for (int i=cards.size()-1; i>=0; i--) {
			// Scanning from the right makes the first hit the rightmost qualifying card; y is
			// never consulted.
			if (getPosition(i).getBottomLeftCorner().x < x) {
				limit = i+1;
				break;
			}
		}	
		if (limit == -1) {
			limit = 0;
		}
		return limit;
	}
}

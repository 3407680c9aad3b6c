/*
 * Checks Card's text form: two characters per card, suit then rank, with ## for an unknown card.
 * Parsing trims spaces and accepts lower case, and writing back gives upper case. An odd length
 * throws IllegalArgumentException, and so does summing a list that holds an unknown card.
 */
package com.syvavex.cribbage.game.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardTest {
	@Test
	public void parsesSuitThenRankAndUnknownCards() {
		List<Card> cards = Card.parseCards(" h0##SA ");
		assertEquals(new Card(Card.Suit.HEARTS, Card.Rank.TEN), cards.get(0));
		assertTrue(cards.get(1).isUnknown());
		assertEquals(new Card(Card.Suit.SPADES, Card.Rank.ACE), cards.get(2));
		assertEquals("H0##SA", Card.toString(cards));
		assertEquals(0, Card.parseCards("").size());
		// unrecognised letters give an unknown card, not an error
		assertTrue(Card.fromString("X1").isUnknown());
		// 0 is the rank character for ten.
		assertEquals(10, Card.fromString("H0").getRank().getValue());
	}

	@Test(expected = IllegalArgumentException.class)
	public void oddLengthIsRejected() {
		Card.parseCards("H0S");
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownCardsCannotBeCounted() {
		Card.getCardsSum(Card.parseCards("H5##"));
	}
}

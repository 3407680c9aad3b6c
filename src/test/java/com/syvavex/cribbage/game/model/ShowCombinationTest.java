package com.syvavex.cribbage.game.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowCombinationTest {
	/** A show pile: the starter first, then the hand. */
	private static Pile pile(String cards) {
		Pile pile = new Pile();
		pile.addAll(Card.parseCards(cards));
		return pile;
	}

	private static int score(ShowCombination combination, String cards) {
		// SOUTH_CARDS scores the pile as a hand.
		return combination.getScore(pile(cards), GameState.PileType.SOUTH_CARDS);
	}

	private static int total(String cards, GameState.PileType type) {
		int total = 0;
		for (ShowCombination combination : ShowCombination.values())
			total += combination.getScore(pile(cards), type);
		return total;
	}

	@Test
	public void perfectHandScores29() {
		// starter 5S; hand 5H 5D 5C and the jack of spades
		assertEquals(16, score(ShowCombination.FIFTEEN, "S5H5D5C5SJ"));
		// The four fives form 6 pairs: 6 × 2 = 12, and 16 + 12 + 1 = 29.
		assertEquals(12, score(ShowCombination.DOUBLE_PAIR_ROYAL, "S5H5D5C5SJ"));
		assertEquals(1, score(ShowCombination.NOB, "S5H5D5C5SJ"));
		assertEquals(29, total("S5H5D5C5SJ", GameState.PileType.SOUTH_CARDS));
		// the starter jack itself is no nob
		assertEquals(0, score(ShowCombination.NOB, "SJH5D5C5S4"));
	}

	@Test
	public void doubleRunsCountEachRun() {
		// K 3 4 5 5: two runs of three, a pair and two fifteens
		assertEquals(6, score(ShowCombination.RUN_3, "CKH3S4D5C5"));
		assertEquals(0, score(ShowCombination.RUN_4, "CKH3S4D5C5"));
		assertEquals(12, total("CKH3S4D5C5", GameState.PileType.SOUTH_CARDS));
		// 3 4 5 6 6: two runs of four; the runs of three inside them do not count
		assertEquals(8, score(ShowCombination.RUN_4, "H3S4D5C6H6"));
		assertEquals(0, score(ShowCombination.RUN_3, "H3S4D5C6H6"));
	}

	@Test
	public void flushNeedsTheStarterOnlyInTheCrib() {
		// Five hearts score 5. With the starter off-suit, a hand still scores 4.
		assertEquals(5, score(ShowCombination.FLUSH, "H2H4H6H8HK"));
		assertEquals(4, score(ShowCombination.FLUSH, "S2H4H6H8HK"));
		// CENTER_CARDS is scored as the crib, which needs the starter to match.
		assertEquals(0, ShowCombination.FLUSH.getScore(pile("S2H4H6H8HK"), GameState.PileType.CENTER_CARDS));
		// One off-suit card in the hand spoils the flush.
		assertEquals(0, score(ShowCombination.FLUSH, "H2H4H6S8HK"));
	}
}

/*
 * Scores show-phase combinations over the whole pile rather than its latest cards. Fifteens and
 * runs come from testing each sub-list produced by SublistIterator. Pairs come from counting cards
 * per rank, and flush and nob from comparing suits at particular positions. Fixed points come from
 * the constructor value, while runs and flushes derive their points from card counts.
 */
package com.syvavex.cribbage.game.model;

import com.syvavex.base.BaseApplication;
import com.gcgames.cribbage.R;
import com.sebbia.utils.SublistIterator;

import java.util.ArrayList;
import java.util.List;

public enum ShowCombination
{
    FIFTEEN(2, R.string.SCORE_1), PAIR(2, R.string.SCORE_2), PAIR_ROYAL(6, R.string.SCORE_3), DOUBLE_PAIR_ROYAL(12, R.string.SCORE_4), RUN_3(0, R.string.SCORE_5), RUN_4(0, R.string.SCORE_6), RUN_5(
            0, R.string.SCORE_7), FLUSH(0, R.string.SCORE_8), NOB(1, R.string.SCORE_9);

    private final int score;
    private final int message;

    private ShowCombination(int score, int message)
    {
        this.score = score;
        this.message = message;
    }

    public int getScore(Pile pile, GameState.PileType pile_type)
    {
        int res = 0;

        switch (this)
        {
        case FIFTEEN:
            SublistIterator<Card> iterator = new SublistIterator<Card>(pile.getCards());
            while (iterator.hasNext())
            {
                if (Card.getCardsSum(iterator.next()) == 15)
                    res += score;
            }
            break;
        case PAIR:
        case PAIR_ROYAL:
        case DOUBLE_PAIR_ROYAL:
            // Counts must match exactly, so two fives and three kings give PAIR 2 and PAIR_ROYAL
            // 6, and the kings add nothing to PAIR.
            int[] ranks = new int[Card.Rank.values().length];
            for (Card c : pile.getCards())
                ++ranks[c.getRank().ordinal()];
            int count;
            if (this == PAIR)
                count = 2;
            else if (this == PAIR_ROYAL)
                count = 3;
            else
                count = 4;

            for (int i = 0; i < ranks.length; ++i)
                if (ranks[i] == count)
                    res += score;
            break;
        case RUN_3:
        case RUN_4:
        case RUN_5:
            if (this == RUN_3)
                count = 3;
            else if (this == RUN_4)
                count = 4;
            else
                count = 5;

            // All runs found among the sub-lists
            List<List<Card>> runs = new ArrayList<List<Card>>();

            // Find all combis of three or more of which are a run
            SublistIterator<Card> run_iterator = new SublistIterator<Card>(pile.getCards());
            List<Card> list;
            while (run_iterator.hasNext())
            {
                list = run_iterator.next();
                if (list.size() >= 3)
                {
                    if (Card.isRun(list))
                    {
                        runs.add(list);
                    }
                }
            }

            // Drop runs contained in other runs
            for (int i = 0; i < runs.size(); ++i)
            {
                for (int j = 0; j < runs.size(); ++j)
                {
                    // containsAll compares by rank and suit, so 3, 4, 5, 5 with fives of different
                    // suits keeps both three-card runs and RUN_3 scores 6.
                    if (i != j && runs.get(i).containsAll(runs.get(j)))
                    {
                        // After removing index j, j steps back so the next list is not skipped,
                        // and i moves down if it sat after the removed entry, so it stays on the
                        // same run.
                        runs.remove(j);
                        --j;
                        if (i > j)
                            --i;
                    }
                }
            }

            for (List<Card> run : runs)
            {
                if (run.size() == count)
                {
                    // Each surviving run of exactly the requested length adds its own length.
                    res += run.size();
                }
            }
            break;
        case FLUSH:
            Card.Suit suit;
            // The reference suit comes from index 1, so the pile needs at least two cards; index 0
            // is checked separately below.
            suit = pile.get(1).getSuit();
            for (int i = 1; i < pile.getCards().size(); ++i)
            {
                if (pile.get(i).getSuit() != suit)
                {
                    return 0;
                }
            }

            if (pile.get(0).getSuit() == suit)
            {
                res = pile.size();
            }
            else
            {
                // When only index 0 differs, the center pile scores nothing while other piles
                // score the rest, e.g. 4 for a five-card pile.
                if (pile_type == GameState.PileType.CENTER_CARDS)
                    res = 0;
                else
                    res = pile.size() - 1;
            }
            break;
        case NOB:
            Card first_card = pile.get(0);
            // A jack at index 0 scores nothing; otherwise the pile must hold the jack of that
            // card's suit.
            if (first_card.getRank() == Card.Rank.JACK)
            {
                res = 0;
            }
            else if (pile.containsCard(new Card(first_card.getSuit(), Card.Rank.JACK)))
            {
                res = score;
            }
            else
                res = 0;
            break;
        default:
            throw new RuntimeException(toString());
        }

        return res;
    }

    private String getString(int resourceId)
    {
        return BaseApplication.getInstance().getString(resourceId);
    }

    public String getMessage(int score)
    {
        return String.format("%s %d", getString(message), score);
    }
}

/*
 * Lists the scoring events of the play phase, each with a fixed point value and a string resource
 * for its announcement. getScore inspects only the most recent state of the played pile. Pair
 * kinds compare trailing ranks, COUNT_15 checks the pile total, and RUN looks for the longest
 * trailing run. getMessage turns a combination and its points into localized text through the
 * application's resources.
 */
package com.syvavex.cribbage.game.model;

import com.syvavex.base.BaseApplication;
import com.gcgames.cribbage.R;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

public enum PlayCombination
{
    /**
     * RUN has a base score of 0 because its points are the run length computed in getScore.
     */
    ONE_FOR_THE_LAST(1, R.string.SCORE_LAST), TWO_FOR_THE_JACK(2, R.string.SCORE_JACK), THIRTY_ONE_FOR_TWO(2, R.string.SCORE_0), COUNT_15(2, R.string.SCORE_1),
    PAIR(2, R.string.SCORE_2), PAIR_ROYAL(6, R.string.SCORE_3), DOUBLE_PAIR_ROYAL(12, R.string.SCORE_4), RUN(0, R.string.SCORE_5),
    THREE_FOR_LAST(3, R.string.SCORE_10);

    private final int score;
    private final int message;

    private PlayCombination(int score, int message)
    {
        this.score = score;
        this.message = message;
    }

    public int getScore(Pile pile)
    {
        if (EnumSet.of(ONE_FOR_THE_LAST, TWO_FOR_THE_JACK, THIRTY_ONE_FOR_TWO, THREE_FOR_LAST).contains(this))
        {
            // Not scored from the pile contents
            return 0;
        }
        switch (this)
        {
        case COUNT_15:
            // Any other total falls through to the pair checks, none of which match COUNT_15, so
            // the result is 0.
            if (pile.getCardsSum() == 15)
            {
                return 2;
            }
        case PAIR:
        case PAIR_ROYAL:
        case DOUBLE_PAIR_ROYAL:
            List<Card> cards = pile.getCards();
            int index = cards.size() - 1;
            // The longest trailing match is checked first, so only one pair kind scores: if the
            // last three cards are 7, 7, 7, PAIR_ROYAL returns 6 and PAIR returns 0.
            if (cards.size() >= 4 && cards.get(index).getRank() == cards.get(index - 1).getRank() && cards.get(index).getRank() == cards.get(index - 2).getRank()
                    && cards.get(index).getRank() == cards.get(index - 3).getRank())
            {
                if (this == DOUBLE_PAIR_ROYAL)
                    return score;
                return 0;
            }
            else if (cards.size() >= 3 && cards.get(index).getRank() == cards.get(index - 1).getRank() && cards.get(index).getRank() == cards.get(index - 2).getRank())
            {
                if (this == PAIR_ROYAL)
                    return score;
                return 0;
            }
            else if (cards.size() >= 2 && cards.get(index).getRank() == cards.get(index - 1).getRank())
            {
                if (this == PAIR)
                    return score;
                return 0;
            }
            return 0;
        case RUN:
            List<Card> last_cards = pile.getCards();
            // Tries the longest suffix first, down to three cards; for 9, 4, 3, 5 the last four
            // fail and the last three score 3.
            for (int card_count = last_cards.size(); card_count >= 3; --card_count)
            {
                if (Card.isRun(last_cards.subList(last_cards.size() - card_count, last_cards.size())))
                {
                    return card_count;
                }
            }
            return 0;
        default:
            return 0;
        }
    }

    private String getString(int resourceId)
    {
        return BaseApplication.getInstance().getString(resourceId);
    }

    public String getMessage(int score)
    {
        int message;
        switch (this)
        {
        case RUN:
            // Picks the run wording by length; anything longer than four uses SCORE_7.
            message = score == 3 ? R.string.SCORE_5 : score == 4 ? R.string.SCORE_6 : R.string.SCORE_7;
            return String.format(Locale.getDefault(), "%s %d", getString(message), score);
        case THIRTY_ONE_FOR_TWO:
        case ONE_FOR_THE_LAST:
        case TWO_FOR_THE_JACK:
        case THREE_FOR_LAST:
            return getString(this.message);
        default:
            return String.format(Locale.getDefault(), "%s %d", getString(this.message), score);
        }
    }
}

/*
 * Represents a playing card as a rank and suit; a card with either field null counts as unknown.
 * Cards convert to and from two-character strings, suit first and then rank. Static helpers parse
 * whole strings, total point values, and test for runs by sorting a copy by rank and checking
 * neighbours with isAdjacent. Equality and hashing use only rank and suit, so the tag is ignored.
 */
package com.syvavex.cribbage.game.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class Card
{
    private final Rank rank;
    private final Suit suit;

    /**
     * Text that toString gives for unknown cards and that fromString turns back into an unknown
     * card.
     */
    private static final String UKNOWN_CARD = "##";

    // Arbitrary object associated with this card
    private Object tag;

    public static enum Rank
    {
        /**
         * Ten is written as '0' so every card fits in two characters. Declaration order fixes the
         * ordinals used for sorting and adjacency, with ACE lowest.
         */
        ACE('A'), TWO('2'), THREE('3'), FOUR('4'), FIVE('5'), SIX('6'), SEVEN('7'), EIGHT('8'), NINE('9'), TEN('0'), JACK('J'), QUEEN('Q'), KING('K');

        private char ch;

        Rank(char ch)
        {
            this.ch = ch;
        }

        /**
         * Point value for counting: face cards all count 10, so getCardsSum of a KING and a FIVE
         * gives 15.
         */
        public int getValue()
        {
            switch (this)
            {
            case ACE:
                return 1;
            case TWO:
                return 2;
            case THREE:
                return 3;
            case FOUR:
                return 4;
            case FIVE:
                return 5;
            case SIX:
                return 6;
            case SEVEN:
                return 7;
            case EIGHT:
                return 8;
            case NINE:
                return 9;
            case TEN:
            case JACK:
            case QUEEN:
            case KING:
                return 10;
            default:
                throw new RuntimeException("Unknown rank " + this);
            }
        }

        /**
         * Returns null for a character no rank uses, which yields a card that reports itself
         * unknown.
         */
        private static Rank fromChar(char ch)
        {
            for (Rank rank : values())
            {
                if (rank.ch == ch)
                    return rank;
            }
            return null;
        }
    }

    public static enum Suit
    {
        SPADES('S'), CLUBS('C'), DIAMONDS('D'), HEARTS('H');

        private char ch;

        Suit(char ch)
        {
            this.ch = ch;
        }

        private static Suit fromChar(char ch)
        {
            for (Suit suit : values())
            {
                if (suit.ch == ch)
                    return suit;
            }
            return null;
        }
    }

    /**
     * Case-insensitive, suit first: "sk" gives the king of spades and "H0" the ten of hearts; any
     * other length throws.
     */
    public static Card fromString(String str)
    {
        if (str.length() != 2)
            throw new IllegalArgumentException(str);

        char[] str_upper = str.toUpperCase(Locale.US).toCharArray();
        char suit_ch = str_upper[0];
        char rank_ch = str_upper[1];
        // Only the exact "##" pair is meant as unknown, but other unrecognised characters also
        // produce an unknown card, with a null suit or rank from fromChar.
        if (suit_ch == UKNOWN_CARD.charAt(0) && rank_ch == UKNOWN_CARD.charAt(1))
            return new Card();
        else
            return new Card(Suit.fromChar(suit_ch), Rank.fromChar(rank_ch));
    }

    /**
     * Parses a string of two-character cards
     */
    public static LinkedList<Card> parseCards(String str)
    {
        LinkedList<Card> res = new LinkedList<Card>();

        str = str.trim();
        if (TextUtils.isEmpty(str))
            return res;

        if (str.length() % 2 == 1)
            throw new IllegalArgumentException(str);

        str = str.toUpperCase(Locale.US);

        // Splits into consecutive two-character chunks, so "H0SK" yields the ten of hearts, then
        // the king of spades.
        for (int i = 0; i < str.length() / 2; ++i)
            res.add(Card.fromString(str.substring(2 * i, 2 * i + 2)));

        return res;
    }

    /**
     * Returns true if the given list of cards is a "run". A run is a combination
     * of cards in numerical order.
     */
    public static boolean isRun(List<Card> cards)
    {
        if (cards.size() < 3)
            return false;

        // First, make a copy and sort the copy
        List<Card> sorted = new ArrayList<Card>(cards);
        // Sorting by rank ordinal makes the check ignore the order the cards were played in; the
        // caller's list is left unchanged.
        Collections.sort(sorted, new Comparator<Card>()
        {
            @Override
            public int compare(Card lhs, Card rhs)
            {
                return lhs.rank.compareTo(rhs.rank);
            }
        });

        Card prevCard = sorted.get(0);
        for (int i = 1; i < sorted.size(); ++i)
        {
            Card thisCard = sorted.get(i);
            // Equal ranks differ by zero and fail here, so a list holding a pair is never a run;
            // 4, 3, 5 sorts to 3, 4, 5 and passes.
            if (!thisCard.isAdjacent(prevCard))
                return false;
            prevCard = thisCard;
        }

        return true;
    }

    /**
     * Returns the cumulative score for a list of cards
     */
    public static int getCardsSum(List<Card> cards)
    {
        int res = 0;
        for (Card card : cards)
        {
            // Unknown cards have no rank to count, so a single one makes the whole sum throw
            // rather than being skipped.
            if (card.isUnknown())
                throw new IllegalArgumentException("Cannot count card points: " + cards);

            res += card.getRank().getValue();
        }
        return res;
    }

    /**
     * Constructs an "unknown" card
     */
    public Card()
    {
        this.suit = null;
        this.rank = null;
    }

    public Card(Suit suit, Rank rank)
    {
        this.suit = suit;
        this.rank = rank;
    }

    /**
     * @return True if ranks of this card and another card are adjacent
     */
    public boolean isAdjacent(Card other)
    {
        // Ranks one step apart in declaration order are adjacent, and ACE and KING also count as
        // adjacent. Both ranks are dereferenced, so both cards must be known.
        return rank.ordinal() - other.rank.ordinal() == 1 || rank.ordinal() - other.rank.ordinal() == -1
                || (rank == Rank.ACE && other.rank == Rank.KING) || (rank == Rank.KING && other.rank == Rank.ACE);
    }

    public boolean isOpen()
    {
        return suit != null && rank != null;
    }

    public boolean isUnknown()
    {
        return suit == null || rank == null;
    }

    public Rank getRank()
    {
        return rank;
    }

    public Suit getSuit()
    {
        return suit;
    }

    public Object getTag()
    {
        return tag;
    }

    public void setTag(Object tag)
    {
        this.tag = tag;
    }

    @Override
    public String toString()
    {
        if (suit == null || rank == null)
        {
            return UKNOWN_CARD;
        }
        else
        {
            return "" + suit.ch + rank.ch;
        }
    }

    public static String toString(List<Card> cards)
    {
        // Joins each card's two characters with no separator, the format parseCards reads back.
        StringBuilder sb = new StringBuilder(2 * cards.size());
        for (Card c : cards)
        {
            sb.append(c.toString());
        }
        return sb.toString();
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((rank == null) ? 0 : rank.hashCode());
        result = prime * result + ((suit == null) ? 0 : suit.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Card))
            return false;
        Card other = (Card) obj;
        // Enum constants are singletons, so identity comparison suffices; all unknown cards are
        // equal, so passing new Card() removes any unknown card from a list.
        if (rank != other.rank)
            return false;
        if (suit != other.suit)
            return false;
        return true;
    }
}

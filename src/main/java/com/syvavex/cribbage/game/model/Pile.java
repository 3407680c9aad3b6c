package com.syvavex.cribbage.game.model;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Models a card pile. A card pile consists of cards. Some cards have a known
 * value, some are represented by unknown cards (the concept is used for
 * opponent's cards when an exact card is yet to be set ("opened") based on
 * server messages).
 */
public class Pile
{
    private LinkedList<Card> cards = new LinkedList<Card>();

    public Pile()
    {
    }

    public void clear()
    {
        cards.clear();
    }

    public void add(Card card)
    {
        cards.add(card);
    }

    /**
     * An open card asked of a closed pile removes one unknown card. This keeps the pile size in
     * step once the card is revealed.
     */
    public boolean remove(Card card)
    {
        // If this is a closed pile, and someone asks us to remove an open card
        // from the pile, then an unknown card is removed instead
        if (card.isOpen() && isClosed())
            return cards.remove(new Card());
        else
            return cards.remove(card);
    }

    public void addAll(List<Card> cards)
    {
        this.cards.addAll(cards);
    }

    public void replaceAll(List<Card> cards)
    {
        this.cards.clear();
        this.cards.addAll(cards);
    }

    public Card get(int i)
    {
        return cards.get(i);
    }

    public List<Card> getCards()
    {
        // Read-only view; changes must go through the pile's own methods.
        return Collections.unmodifiableList(cards);
    }

    public int size()
    {
        return cards.size();
    }

    public Card popFirst()
    {
        // Throws if the pile is empty, as does popLast.
        return cards.removeFirst();
    }

    public Card popLast()
    {
        return cards.removeLast();
    }

    /**
     * True for an empty pile and for a pile made only of unknown cards.
     */
    public boolean isClosed()
    {
        for (Card card : cards)
        {
            if (card.isOpen())
            {
                return false;
            }
        }

        return true;
    }

    public boolean isOpen()
    {
        return !isClosed();
    }

    public int getCardsSum()
    {
        // Throws if any card in the pile is unknown.
        return Card.getCardsSum(cards);
    }

    public boolean containsCard(Card card)
    {
        for (Card c : cards)
        {
            if (c.equals(card))
                return true;
        }
        return false;
    }

    @Override
    public String toString()
    {
        return Card.toString(cards);
    }
}

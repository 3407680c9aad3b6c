package com.sebbia.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Stand-in for the outside library com.sebbia.utils: iterates over every subset (by position) of
 * a list exactly once, the empty one first and the whole list last. Each subset is a fresh list
 * in the original order.
 */
public class SublistIterator<T> implements Iterator<List<T>> {
	private final List<T> items;
	private long mask = 0;

	public SublistIterator(List<T> items) {
		if (items.size() > 62)
			throw new IllegalArgumentException("Too many items: " + items.size());
		this.items = new ArrayList<T>(items);
	}

	@Override
	public boolean hasNext() {
		return mask < (1L << items.size());
	}

	@Override
	public List<T> next() {
		if (!hasNext())
			throw new NoSuchElementException();
		List<T> res = new ArrayList<T>();
		for (int i = 0; i < items.size(); i++)
			if ((mask & (1L << i)) != 0)
				res.add(items.get(i));
		mask++;
		return res;
	}
}

/*
 * A LinearLayout that wraps the ListView with id mainBody, passes adapter calls through to it, and
 * hands out the sort Comparator of an optional header. The list is looked up only in
 * onFinishInflate, so setAdapter, getAdapter and setHeader need the view inflated first.
 */
package com.syvavex.base.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syvavex.base.R;
import com.syvavex.base.mainhall.MainHallAdapter;

import java.util.Comparator;

public class SortedTable<T> extends LinearLayout {
    ListView listview;
    MainHallAdapter adapter;
    ISortedTable<T> header = null;

    public interface ISortedTable<T> {
		public void setAdapter(Adapter adapter);
		public Comparator<? super T> getComparator();
	}

    public SortedTable(Context context) {
		super(context, null);
	}

    public SortedTable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    /**
     * Gives the header the list's adapter as it is at this moment; a later setAdapter is not
     * passed on to the header.
     */
    public void setHeader(ISortedTable<T> header) {
		this.header = header;
		this.header.setAdapter(getAdapter());
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		listview = (ListView) findViewById(R.id.mainBody);
	}

	public void setAdapter(ListAdapter adapter) {
		listview.setAdapter(adapter);
	}
	public ListAdapter getAdapter() {
		return listview.getAdapter();
	}

	public ListView getListView() {
		return listview;
	}

	/**
	 * Null until setHeader has been called.
	 */
	public Comparator<? super T> getComparator() {
		if(header == null) {
			return null;
		}
		return header.getComparator();
	}
}

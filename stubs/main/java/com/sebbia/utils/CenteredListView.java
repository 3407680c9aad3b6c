package com.sebbia.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Stand-in for the outside library com.sebbia.utils: a vertical list whose centred row is the
 * selection. Rows are cellHeight high; the list is padded by half its height so the first and last
 * rows can reach the centre. When scrolling stops, or on a tap, the row at the centre is snapped
 * into place and reported to the listener. Infinite lists repeat the items (wrap-around).
 */
public class CenteredListView extends ListView {
	public interface OnItemSelectedListener {
		void onItemSelected(CenteredListView sender, int index);
	}

	private static final int INFINITE_REPEATS = 1000;

	private boolean infinite;
	private int cellHeight;
	private int selectedIndex;
	private ListAdapter items;
	private OnItemSelectedListener onItemSelectedListener;

	public CenteredListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClipToPadding(false);
		setDivider(null);
		setDividerHeight(0);
		setVerticalScrollBarEnabled(false);
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE)
					selectPosition(centredPosition());
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectPosition(position);
			}
		});
	}

	public void setInfinite(boolean infinite) {
		this.infinite = infinite;
	}

	public void setCellHeight(int cellHeight) {
		this.cellHeight = cellHeight;
		requestLayout();
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		items = adapter;
		super.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return infinite ? items.getCount() * INFINITE_REPEATS : items.getCount();
			}

			@Override
			public Object getItem(int position) {
				return items.getItem(position % items.getCount());
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = items.getView(position % items.getCount(), convertView, parent);
				if (cellHeight > 0)
					view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, cellHeight));
				return view;
			}
		});
	}

	/**
	 * Centres the row and reports it to the listener.
	 */
	public void setSelectedIndex(int index) {
		selectPosition(infinite ? index + items.getCount() * (INFINITE_REPEATS / 2) : index);
	}

	/**
	 * Pads the list by half its height less half a row, so that every row can reach the centre.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int pad = Math.max(0, (MeasureSpec.getSize(heightMeasureSpec) - cellHeight) / 2);
		boolean changed = pad != getPaddingTop();
		if (changed)
			setPadding(getPaddingLeft(), pad, getPaddingRight(), pad);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (changed && items != null)
			setSelectedIndex(selectedIndex);
	}

	private int centredPosition() {
		View first = getChildAt(0);
		if (first == null || cellHeight <= 0)
			return -1;
		int scrolled = getFirstVisiblePosition() * cellHeight + getPaddingTop() - first.getTop();
		return Math.max(0, Math.min(getCount() - 1, Math.round((float) scrolled / cellHeight)));
	}

	private void selectPosition(int position) {
		if (position < 0 || items == null || items.getCount() == 0)
			return;
		setSelection(position);
		selectedIndex = position % items.getCount();
		if (onItemSelectedListener != null)
			onItemSelectedListener.onItemSelected(this, selectedIndex);
	}
}

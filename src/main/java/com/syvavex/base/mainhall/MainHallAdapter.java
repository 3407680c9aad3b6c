/*
 * Keeps a sorted snapshot of the provider's tables for the lobby list and rebuilds it on each
 * refresh. Each row shows the table number, both seats and the match string.
 */
package com.syvavex.base.mainhall;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.utils.SortedTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The main hall's table rows, in the order of the SortedTable's header.
 */
public class MainHallAdapter extends BaseAdapter {
	private final Context context;
	private final DataProvider dataProvider;
	private final SortedTable<BaseTable> sortedTable;
	private List<BaseTable> tables = new ArrayList<BaseTable>();

	public MainHallAdapter(Context context, DataProvider dataProvider, SortedTable<BaseTable> sortedTable) {
		this.context = context;
		this.dataProvider = dataProvider;
		this.sortedTable = sortedTable;
	}

	/**
	 * Re-reads the tables and sorts them by the header's comparator.
	 */
	public void refresh() {
		// The copy is the adapter's own, so sorting and later provider changes do not touch the
		// rows shown until the next refresh.
		tables = new ArrayList<BaseTable>(dataProvider.getTables());
		Comparator<? super BaseTable> comparator = sortedTable.getComparator();
		// With no comparator the rows keep the provider's order, which is ascending table id
		// because the provider keeps its tables in a TreeMap.
		if (comparator != null)
			Collections.sort(tables, comparator);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return tables.size();
	}

	@Override
	public BaseTable getItem(int position) {
		return tables.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the table id, so it stays tied to the table across re-sorts.
		return tables.get(position).getTid();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, and every text field is set again below so old values do not
		// stay.
		View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.main_hall_row, parent, false);
		BaseTable table = getItem(position);
		((TextView) view.findViewById(R.id.tableNumber)).setText(table.getTableNumber());
		((TextView) view.findViewById(R.id.tablePlayers)).setText(context.getString(R.string.main_hall_players_s_s,
				playerText(table.getWhitePlayerName(), table.getWhitePlayerRating()),
				playerText(table.getBlackPlayerName(), table.getBlackPlayerRating())));
		((TextView) view.findViewById(R.id.tableMatch)).setText(table.getMatchString());
		return view;
	}

	private String playerText(String name, String rating) {
		// An empty name means a free seat; otherwise name "X" and rating "1500" give "X (1500)".
		return name.length() == 0 ? context.getString(R.string.main_hall_free_seat) : name + " (" + rating + ")";
	}
}

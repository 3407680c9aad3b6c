/*
 * Runs the lobby on the DataProvider of TCP client 0. The adapter lists that provider's tables in
 * the order picked by the header's comparator, and a text line lists each player with a rating.
 * The activity listens for data changes only between onResume and onPause, and onResume refreshes
 * at once so changes made while paused still show. Tapping a row sends a join without a progress
 * dialog. A table made in the create screen comes back through onActivityResult, and its options
 * go to the server.
 */
package com.syvavex.base.mainhall;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.utils.SortedTable;

import java.util.Comparator;

/**
 * The lobby: the server's tables (tap one to play on a free seat or to watch), the players in the
 * hall, and a button to create a table.
 */
public class MainHallActivity extends BaseActivity implements DataProvider.OnDataChangedListener {
	private static final int REQUEST_CREATE_TABLE = 1;

	private MainHallAdapter adapter;
	private TextView playersView;

	/**
	 * Column header: tapping "Table" orders by number, "Players" puts tables with a free seat first.
	 */
	private static class Header implements SortedTable.ISortedTable<BaseTable>, View.OnClickListener {
		private static final Comparator<BaseTable> BY_NUMBER = new Comparator<BaseTable>() {
			@Override
			public int compare(BaseTable a, BaseTable b) {
				return Integer.compare(a.getTid(), b.getTid());
			}
		};
		private static final Comparator<BaseTable> FREE_SEAT_FIRST = new Comparator<BaseTable>() {
			@Override
			public int compare(BaseTable a, BaseTable b) {
				// Boolean.compare puts false before true, so tables with a free seat come first,
				// and ties fall back to table id; for example, free table 3 sorts before full
				// table 1.
				int c = Boolean.compare(a.isAllPlaying(), b.isAllPlaying());
				return c != 0 ? c : BY_NUMBER.compare(a, b);
			}
		};
		private Comparator<BaseTable> comparator = BY_NUMBER;
		private MainHallAdapter adapter;

		@Override
		public void setAdapter(Adapter adapter) {
			this.adapter = (MainHallAdapter) adapter;
		}

		@Override
		public Comparator<? super BaseTable> getComparator() {
			return comparator;
		}

		@Override
		public void onClick(View v) {
			// Any header other than headerPlayers, headerNumber included, picks the number order;
			// refresh re-sorts the rows at once.
			comparator = v.getId() == R.id.headerPlayers ? FREE_SEAT_FIRST : BY_NUMBER;
			adapter.refresh();
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_hall);
		playersView = (TextView) findViewById(R.id.playersView);
		// The layout's view is cast to the generic type unchecked, which is why onCreate
		// suppresses the warning.
		SortedTable<BaseTable> sortedTable = (SortedTable<BaseTable>) findViewById(R.id.sortedTable);
		adapter = new MainHallAdapter(this, getDataProvider(), sortedTable);
		sortedTable.setAdapter(adapter);
		Header header = new Header();
		findViewById(R.id.headerNumber).setOnClickListener(header);
		findViewById(R.id.headerPlayers).setOnClickListener(header);
		sortedTable.setHeader(header);
		sortedTable.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter's list as last sorted by refresh, so the tapped
				// row and the joined table match.
				onTableClick(adapter.getItem(position));
			}
		});
	}

	private DataProvider getDataProvider() {
		// The lobby always works on connection 0's provider; the listener is added to and removed
		// from this same provider.
		return TCPClientHolder.getTCPClient(0).getDataProvider();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getDataProvider().addOnDataChangedListener(this);
		// Refreshes immediately, because no change events arrive while the activity is paused.
		onDataChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getDataProvider().removeOnDataChangedListener(this);
	}

	@Override
	public void onDataChanged() {
		adapter.refresh();
		StringBuilder players = new StringBuilder();
		for (Player p : getDataProvider().getPlayersList())
			players.append(players.length() > 0 ? ", " : "").append(p.getName()).append(" (").append(p.getRating()).append(')');
		playersView.setText(getString(R.string.main_hall_lobby_s, players));
	}

	/**
	 * Sits down when a seat is free, otherwise watches when the table allows it.
	 */
	private void onTableClick(BaseTable table) {
		Player me = getDataProvider().getCurrentPlayer();
		// canJoin is checked before canWatch, so a free seat always means playing; if neither
		// holds, the tap does nothing.
		if (table.canJoin(me))
			getDataProvider().joinTable(this, table.getTid(), TCPClient.JoinMode.PLAY, false);
		else if (table.canWatch(me))
			getDataProvider().joinTable(this, table.getTid(), TCPClient.JoinMode.WATCH, false);
	}

	public void onCreateTableClick(View v) {
		startActivityForResult(new Intent(this, BaseApplication.getInstance().getCreateTableActivity()), REQUEST_CREATE_TABLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled creation sends nothing; only RESULT_OK reads TABLE_OPTIONS from the returned
		// intent.
		if (requestCode == REQUEST_CREATE_TABLE && resultCode == RESULT_OK)
			TCPClientHolder.getTCPClient(0).sendTable(-1, (TableOptions) data.getSerializableExtra("TABLE_OPTIONS"));
	}

	@Override
	public boolean isAuthorizationRequires() {
		return true;
	}

	/**
	 * Leaving the hall logs out.
	 */
	@Override
	public void onBackPressed() {
		// The logout goes out before super closes the screen.
		TCPClientHolder.getTCPClient(0).logout();
		super.onBackPressed();
	}
}

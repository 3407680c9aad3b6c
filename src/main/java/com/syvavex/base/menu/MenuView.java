/*
 * Builds a popup grid of buttons. addButton registers items, and rebuild or setVisibility copies
 * the visible ones, in added order, into the list the grid's adapter shows. show places the popup
 * at the bottom of the given root view. A tap dismisses the popup first, then passes the button's
 * id to the listener.
 */
package com.syvavex.base.menu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvavex.base.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Options menu: a popup grid of icon buttons laid over the bottom of the screen's root view.
 */
public class MenuView {

	public class Item {
		final int id;
		final int titleRes;
		int imageRes;
		/**
		 * Items start visible, but no button appears until rebuild or setVisibility copies it into
		 * the shown list.
		 */
		boolean visible = true;

		Item(int id, int titleRes, int imageRes) {
			this.id = id;
			this.titleRes = titleRes;
			this.imageRes = imageRes;
		}

		public void setImageRes(int imageRes) {
			this.imageRes = imageRes;
			// Notifies the grid so a changed icon is redrawn even while the popup is open.
			adapter.notifyDataSetChanged();
		}
	}

	private final Context context;
	private final List<Item> items = new ArrayList<Item>();
	/**
	 * The adapter reads only this list, so buttons added since the last rebuild are not displayed.
	 */
	private final List<Item> shown = new ArrayList<Item>();
	private final PopupWindow popup;
	private final BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return shown.size();
		}

		@Override
		public Item getItem(int position) {
			return shown.get(position);
		}

		@Override
		public long getItemId(int position) {
			return shown.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.menu_item, parent, false);
			Item item = getItem(position);
			((ImageView) view.findViewById(R.id.menuItemIcon)).setImageResource(item.imageRes);
			((TextView) view.findViewById(R.id.menuItemTitle)).setText(item.titleRes);
			return view;
		}
	};

	public MenuView(Context context, int columns, final OnMenuItemClickListener listener) {
		this.context = context;
		GridView grid = (GridView) LayoutInflater.from(context).inflate(R.layout.menu_view, null);
		grid.setNumColumns(columns);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				// The id comes from getItemId, which is the Item's int id widened to long, so the
				// cast gives back the id passed to addButton.
				listener.onMenuItemClick((int) id);
			}
		});
		popup = new PopupWindow(grid, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(0xE0202020));
	}

	public void addButton(int id, int titleRes, int imageRes) {
		items.add(new Item(id, titleRes, imageRes));
	}

	public Item getItemById(int id) {
		for (Item item : items)
			if (item.id == id)
				return item;
		// An unknown id gives null; with duplicate ids the first item added wins.
		return null;
	}

	public void setVisibility(int id, boolean visible) {
		Item item = getItemById(id);
		if (item != null)
			item.visible = visible;
		// Rebuilds even when the id is unknown, which is harmless.
		rebuild();
	}

	/**
	 * Shows the visible buttons in the order they were added.
	 */
	public void rebuild() {
		shown.clear();
		for (Item item : items)
			if (item.visible)
				shown.add(item);
		adapter.notifyDataSetChanged();
	}

	public void show(View root) {
		popup.showAtLocation(root, Gravity.BOTTOM, 0, 0);
	}

	public void dismiss() {
		// dismiss is also called on every item tap, so it checks first that the popup is showing.
		if (popup.isShowing())
			popup.dismiss();
	}

	public boolean isOpened() {
		return popup.isShowing();
	}
}

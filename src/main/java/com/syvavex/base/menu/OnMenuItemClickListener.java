/*
 * Receives the id of a tapped MenuView button.
 */
package com.syvavex.base.menu;

public interface OnMenuItemClickListener {
	public void onMenuItemClick(int menuItemId);
}

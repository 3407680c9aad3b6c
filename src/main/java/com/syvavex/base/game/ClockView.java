/*
 * Two text rows show the opponent on top and me below. Each row has a name, the subclass's
 * formatScore text and the clock. setState stores the state and redraws at once. While the view is
 * attached, a self-reposting tick redraws every second, and removing the callback on detach stops
 * it. With no state, refresh leaves the rows unchanged.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;

/**
 * Both players: the opponent on top, me below, each with his name, formatScore and clock
 * (minutes:seconds of his thinking time). Refreshed every second while shown.
 */
public abstract class ClockView extends LinearLayout {

	private static final int TICK_MS = 1000;

	private final TextView top;
	private final TextView bottom;
	private BaseGameState state;

	/**
	 * Runs on the view's UI thread and reposts itself, so exactly one tick stays queued until
	 * onDetachedFromWindow removes it.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			refresh();
			postDelayed(this, TICK_MS);
		}
	};

	public ClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		top = new TextView(context);
		bottom = new TextView(context);
		top.setTextColor(0xffffffff);
		bottom.setTextColor(0xffffffff);
		addView(top);
		addView(bottom);
	}

	public BaseGameState getState() {
		return state;
	}

	/** The text shown after a player's name for his colour. */
	public abstract CharSequence formatScore(Color color);

	public void setState(BaseTable table, BaseGameState state) {
		this.state = state;
		refresh();
	}

	public void setTopClockVisible(boolean visible) {
		top.setVisibility(visible ? VISIBLE : GONE);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		postDelayed(tick, TICK_MS);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(tick);
		super.onDetachedFromWindow();
	}

	private void refresh() {
		if (state == null)
			return;
		Color mine = state.getMyColor();
		// The top row shows the reverse of my colour, that is the opponent; the bottom row shows
		// mine.
		show(top, mine.reverse());
		show(bottom, mine);
	}

	private void show(TextView view, Color color) {
		Player p = state.getPlayer(color);
		int s = state.getClock().getElapsedTime(color);
		// Example: 125 elapsed seconds shows as "2:05"; when the player is missing, the name part
		// is empty.
		view.setText((p == null ? "" : p.getName()) + "\n" + formatScore(color) + String.format("  %d:%02d", s / 60, s % 60));
	}
}

/*
 * Shows at most the last four lines of a ChatDataSource and polls once a second while attached. It
 * redraws only when the source's message list version differs from the version last drawn.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.syvavex.base.model.ChatDataSource;
import com.syvavex.base.model.ChatLine;

import java.util.List;

/**
 * The last few lines of a chat (the table's), checked for new lines every second while shown.
 */
public class MiniChatView extends TextView {

	private static final int LINES = 4;
	private static final int CHECK_MS = 1000;

	private ChatDataSource source;
	/**
	 * Version last drawn; setDataSource resets it to -1, so a new source is drawn at once.
	 */
	private int shownVersion = -1;

	private final Runnable check = new Runnable() {
		@Override
		public void run() {
			refresh();
			postDelayed(this, CHECK_MS);
		}
	};

	public MiniChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDataSource(ChatDataSource source) {
		this.source = source;
		shownVersion = -1;
		refresh();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		postDelayed(check, CHECK_MS);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(check);
		super.onDetachedFromWindow();
	}

	private void refresh() {
		if (source == null || source.getMessagesListVersion() == shownVersion)
			return;
		shownVersion = source.getMessagesListVersion();
		List<ChatLine> lines = source.getMessages();
		// Example: with 10 lines this shows subList(6, 10); with 2 lines, subList(0, 2). The lines
		// are joined by their toString with newlines.
		setText(TextUtils.join("\n", lines.subList(Math.max(0, lines.size() - LINES), lines.size())));
	}
}

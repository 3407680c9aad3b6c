/*
 * Shows a BaseGameState's status text and button, and maps each button kind to a label and to one
 * listener method. setState makes a refresher the state's single status listener, so the state
 * pushes every change. A click dispatches on the kind drawn last. displayMessage overrides the
 * text until the next refresh.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.BaseGameState.StatusButton;

/**
 * The state's status text and the one button it calls for. displayMessage shows a passing text
 * (and hides the button) until the state's status changes or restorePreviousMessage.
 */
public class StatusLine extends LinearLayout {

	public interface OnStatusLineClickDefaultListener {
		public void onStartClicked();
		public void onNewGameClicked();
		public void onContinueClicked();
		public void onConfirmClicked();
		public void onScoreClicked();
		public void onInviteClicked();
	}

	private final TextView text;
	private final Button button;
	private BaseGameState state;
	/**
	 * Kind drawn by the last refresh; clicks dispatch on it rather than asking the state again, so
	 * the action matches the label the user saw.
	 */
	private StatusButton shown = StatusButton.NONE;
	private OnStatusLineClickDefaultListener listener;

	/**
	 * Kept in a field, so the same Runnable is handed to every state.
	 */
	private final Runnable refresher = new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	};

	public StatusLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.status_line, this, true);
		text = (TextView) findViewById(R.id.statusText);
		button = (Button) findViewById(R.id.statusButton);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonClick();
			}
		});
	}

	public void setOnStatusLineButtonClickListener(OnStatusLineClickDefaultListener listener) {
		this.listener = listener;
	}

	public void setState(BaseGameState state) {
		this.state = state;
		// Replaces any status listener the state had, since a state keeps only one.
		state.setOnStatusChangedListener(refresher);
		refresh();
	}

	public void setTextColor(int color) {
		text.setTextColor(color);
	}

	public void setTextSize(float size) {
		text.setTextSize(size);
	}

	/**
	 * Leaves shown unchanged; the next refresh, from a status change or restorePreviousMessage,
	 * brings back the state's text and button.
	 */
	public void displayMessage(int stringRes) {
		text.setText(stringRes);
		button.setVisibility(GONE);
	}

	public void restorePreviousMessage() {
		refresh();
	}

	private void refresh() {
		if (state == null)
			return;
		text.setText(state.getStatusMessage());
		shown = state.getStatusButton();
		// NONE hides the button; any other kind shows it, and the switch below sets its label.
		button.setVisibility(shown == StatusButton.NONE ? GONE : VISIBLE);
		switch (shown) {
		case START: button.setText(R.string.status_start); break;
		case NEW_GAME: button.setText(R.string.status_new_game); break;
		case CONTINUE: button.setText(R.string.status_continue); break;
		case CONFIRM: button.setText(R.string.status_confirm); break;
		case SCORE: button.setText(R.string.status_score); break;
		case INVITE: button.setText(R.string.status_invite); break;
		default: break;
		}
	}

	private void onButtonClick() {
		// Without a listener, clicks are ignored.
		if (listener == null)
			return;
		switch (shown) {
		case START: listener.onStartClicked(); break;
		case NEW_GAME: listener.onNewGameClicked(); break;
		case CONTINUE: listener.onContinueClicked(); break;
		case CONFIRM: listener.onConfirmClicked(); break;
		case SCORE: listener.onScoreClicked(); break;
		case INVITE: listener.onInviteClicked(); break;
		default: break;
		}
	}
}

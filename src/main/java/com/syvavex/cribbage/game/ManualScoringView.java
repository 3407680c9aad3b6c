/*
 * A bar with a button showing the current point value and a separate submit control. Both clicks
 * are forwarded to the listener with this view as the sender, so the listener can, for instance,
 * open a picker, push the chosen value back through setPoints and read it with getPoints on
 * submit. Clicks do nothing while no listener is set.
 */
package com.syvavex.cribbage.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.gcgames.cribbage.R;
import com.sebbia.utils.AutoResizeTextView;

public class ManualScoringView extends LinearLayout {
	/**
	 * Stored exactly as passed to setPoints, with no range check; resetPoints puts it back to 0.
	 */
	private int selectedPoints = 0;
	private Button selectButton;
	private AutoResizeTextView submitButton;
	private OnManualScoreListener onManualScoreListener;
	
	public ManualScoringView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		selectButton = (Button)findViewById(R.id.selectButton);
		submitButton = (AutoResizeTextView)findViewById(R.id.submitButton);
		
		selectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPoints();
			}
		});
		
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				submitPoints();
			}
		});
	}
	
	private void selectPoints() {
		if (onManualScoreListener != null) {
			onManualScoreListener.onSelectPoints(this);
		}
	}
	
	private void submitPoints() {
		if (onManualScoreListener != null) {
			onManualScoreListener.onSubmitPoints(this);
		}
	}
	
	public void setPoints(int points) {
		selectedPoints = points;
		// The button label and the stored value change together, so the text always shows what
		// getPoints returns.
		selectButton.setText(Integer.toString(selectedPoints) + " " + getContext().getString(R.string.PTS));
	}
	
	public int getPoints() {
		return selectedPoints;
	}
	
	public void resetPoints() {
		selectedPoints = 0;
		selectButton.setText("0 " + getContext().getString(R.string.PTS));
	}
	
	/**
	 * Takes the View visibility constants, such as VISIBLE or GONE.
	 */
	public void setSubmitButtonVisibility(int visibility) {
		submitButton.setVisibility(visibility);
	}

	public OnManualScoreListener getOnManualScoreListener() {
		return onManualScoreListener;
	}

	public void setOnManualScoreListener(OnManualScoreListener onManualScoreListener) {
		this.onManualScoreListener = onManualScoreListener;
	}

	public static interface OnManualScoreListener {
		public void onSelectPoints(ManualScoringView sender);
		public void onSubmitPoints(ManualScoringView sender);
	}
}

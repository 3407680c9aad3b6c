/*
 * A row of overlapping card images sits beside a scrollable list of point values, and pressing OK
 * reports the chosen value to a listener. onFinishInflate finds the child views by id and wires
 * them, so it must run before setCards or show are called. The list's selection callback keeps
 * selectedPoints current, and the OK click reads it. show preselects a list entry, and setCards
 * rebuilds the card row from scratch on each call.
 */
package com.syvavex.cribbage.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syvavex.cribbage.game.model.Card;
import com.gcgames.cribbage.R;
import com.sebbia.utils.CenteredListView;
import com.sebbia.utils.DIPConvertor;

import java.io.InputStream;
import java.util.List;

public class ManualPickerView extends RelativeLayout {
	private LinearLayout cardsContainer;
	private ImageView[] cardsViews;
	private CenteredListView scorePicker;
	private Button okButton;
	private int selectedPoints;
	/**
	 * Chosen once when the view is built; newCardView uses it to map each card to an asset file
	 * name.
	 */
	private CardPainter.Texture texture = CardPainter.selectBestTexture(getResources());
	
	private OnScorePickListener onScorePickListener;
	
	public ManualPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		cardsContainer = (LinearLayout)findViewById(R.id.cardsContainer);
		scorePicker = (CenteredListView)findViewById(R.id.scorePicker);
		okButton = (Button)findViewById(R.id.okButton);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value sent is the last index reported by the picker, which equals the point
				// value because entry i reads "i" plus the points label.
				onScorePickListener.onScorePicked(selectedPoints);
			}
		});
		
		scorePicker.setInfinite(false);
		// Thirty entries, so the selectable values run from 0 to 29.
		String[] items = new String[30];
		for (int i=0; i<items.length; i++) {
			items[i] = Integer.toString(i) + " " + getContext().getString(R.string.PTS);
		}
		scorePicker.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.simple_cell, items));
		scorePicker.setCellHeight(DIPConvertor.dptopx(40));
		// Starts at zero so that pressing OK before any scrolling reports 0 points.
		selectedPoints = 0;
		scorePicker.setOnItemSelectedListener(new com.sebbia.utils.CenteredListView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(CenteredListView sender, int index) {
				selectedPoints = index;
			}
		});
	}
	
	private ImageView newCardView(Card card) {
		ImageView imageView = new ImageView(getContext());
		Bitmap img;
		try {
			String assetFile = texture.getFilename(card);
			// Any failure to open or decode the asset is rethrown unchecked, so a missing card
			// image fails at setCards time.
			InputStream imgStream = getResources().getAssets().open(assetFile);
			img = BitmapFactory.decodeStream(imgStream);
			imgStream.close();
			// Marks the decoded pixels as baseline density, which decides how drawables built from
			// this bitmap scale it.
			img.setDensity(DisplayMetrics.DENSITY_DEFAULT);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		imageView.setImageBitmap(img);
		return imageView;
	}
	
	public void setCards(List<Card> cards, boolean appendMiddleSpacing) {
		cardsContainer.removeAllViews();
		cardsViews = new ImageView[cards.size()];
		// Height is capped at 110dp and width follows the default card aspect ratio, e.g. with a
		// 100 by 140 default and a 110 px cap, width = round(110*100/140) = 79.
		int height = Math.min(CardView.DEFAULT_HEIGHT, DIPConvertor.dptopx(110));
		int width = Math.round((float)height*((float)CardView.DEFAULT_WIDTH/(float)CardView.DEFAULT_HEIGHT));
		for (int i=0; i<cardsViews.length; i++) {
			cardsViews[i] = newCardView(cards.get(i));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			// The first card sits flush. The second gets an 8dp gap only when requested, and every
			// other card overlaps its left neighbour by half a card width.
			if (i == 1 && appendMiddleSpacing) {
				params.leftMargin = DIPConvertor.dptopx(8);
			} else if (i != 0) {
				params.leftMargin = -width/2;
			}
			cardsContainer.addView(cardsViews[i], params);
		}
	}
	
	public void show(int points) {
		// Negative values are raised to 0; values above 29 are passed to the picker unchanged.
		if (points < 0) {
			points = 0;
		}		
		scorePicker.setSelectedIndex(points);
	}
	
	public OnScorePickListener getOnScorePickListener() {
		return onScorePickListener;
	}

	public void setOnScorePickListener(OnScorePickListener onScorePickListener) {
		this.onScorePickListener = onScorePickListener;
	}

	public static interface OnScorePickListener {
		public void onScorePicked(int points);
	}
}

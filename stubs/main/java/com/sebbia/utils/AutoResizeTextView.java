package com.sebbia.utils;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Stand-in for the outside library com.sebbia.utils: a TextView that shrinks its text size (down
 * to MIN_SIZE_PX) until the text fits its width.
 */
public class AutoResizeTextView extends TextView {
	private static final float MIN_SIZE_PX = 8;
	private float maxSize;

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxSize = getTextSize();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (width > 0) {
			TextPaint paint = new TextPaint(getPaint());
			float size = maxSize;
			paint.setTextSize(size);
			while (size > MIN_SIZE_PX && paint.measureText(getText().toString()) > width)
				paint.setTextSize(--size);
			if (size != getTextSize())
				setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		super.onLayout(changed, left, top, right, bottom);
	}
}

/*
 * A TextView that styles itself in its constructor. Every constructor funnels into the
 * three-argument one, so the badge looks the same whether it is made in code or inflated from a
 * layout.
 */
package com.quademex.tripshow.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A count badge: short white bold text on a red rounded background (unless the layout gives a
 * background). Set the count with setText and show or hide it with setVisibility.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context) {
		this(context, null);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		// Passing textViewStyle as the default style keeps the usual TextView defaults, as
		// TextView's own two-argument constructor does.
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public BadgeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		float density = getResources().getDisplayMetrics().density;
		// Applied only when no background came from attributes or a style, so a background set in
		// the layout wins.
		if (getBackground() == null) {
			GradientDrawable background = new GradientDrawable();
			background.setColor(Color.parseColor("#CCFF0000"));
			background.setCornerRadius(8 * density);
			setBackgroundDrawable(background);
		}
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setGravity(Gravity.CENTER);
		// Padding is given in pixels, so the dp values are multiplied by density: at density 2, 5
		// dp gives 10 px on each side and 1 dp gives 2 px top and bottom.
		int padH = (int) (5 * density);
		int padV = (int) (1 * density);
		setPadding(padH, padV, padH, padV);
	}
}

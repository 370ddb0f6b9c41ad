/*
 * An ImageView that measures normally, then replaces its height with its measured width, e.g.
 * 300x180 becomes 300x300.
 */
package com.leaf.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthMeasuredSpec = getMeasuredWidth();
		setMeasuredDimension(widthMeasuredSpec, widthMeasuredSpec);
	}
}

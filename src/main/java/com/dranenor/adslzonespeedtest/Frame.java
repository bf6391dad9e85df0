package com.dranenor.adslzonespeedtest;

import android.view.View;

/**
 * A rectangle in a parent's coordinates that a child view is measured and laid out into.
 */
public class Frame {
	private int mX;
	private int mY;
	private final int mWidth;
	private final int mHeight;

	public Frame(int x, int y, int width, int height) {
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	/**
	 * Moves the frame so that its centre is at (centerX, centerY).
	 */
	public void setCenter(int centerX, int centerY) {
		// Integer division rounds down, so an odd size puts the extra pixel past the centre. Width
		// 5 at centerX 10 gives x 8, spanning 8 to 13.
		mX = centerX - mWidth / 2;
		mY = centerY - mHeight / 2;
	}

	public void layout(View view) {
		// EXACTLY forces the view to the frame's size whatever it asks for, and a view must be
		// measured before it is laid out.
		view.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.EXACTLY));
		view.layout(mX, mY, mX + mWidth, mY + mHeight);
	}
}

/*
 * Shows a horizontal progress bar as a view group with two plain colored child views. One is
 * filled to a fraction of the width; the other is a full-size overlay shown while the bar is
 * disabled. Colors, fraction, enabled state and fill direction come from XML attributes when
 * present. The setters change them later and request a new layout, where onLayout recomputes the
 * fill rectangle.
 */
package com.dranenor.adslzonespeedtest;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ProgressView extends ViewGroup {
	private int mCompletedColor = Color.BLUE;
	private int mDisabledColor = Color.GRAY;

	private View mCompletedView = null;
	private View mDisabledView = null;
	private float mPercentComplete = 0;
	private boolean mEnabled = true;
	private Direction mDirection = Direction.LeftToRight;
	
	public static enum Direction {
		LeftToRight,
		RightToLeft
	}

	public ProgressView(Context context) {
		super(context);
		setupView(context, null);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context, attrs);
	}

	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupView(context, attrs);
	}
	
	 /**
	  * With attributes, each value falls back to the field's initializer; without them, only the
	  * completed color changes, to a fixed ARGB value. A leftToRight value of false gives
	  * RightToLeft. The overlay is added after the fill, so it draws on top.
	  */
	 private void setupView(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressView);
			mCompletedColor = a.getColor(R.styleable.ProgressView_completedColor, mCompletedColor);
			mDisabledColor = a.getColor(R.styleable.ProgressView_disabledColor, mDisabledColor);
			mPercentComplete = a.getFloat(R.styleable.ProgressView_percentComplete, mPercentComplete);
			mEnabled = a.getBoolean(R.styleable.ProgressView_enabled, mEnabled);
			mDirection = a.getBoolean(R.styleable.ProgressView_leftToRight, mDirection == Direction.LeftToRight) ? Direction.LeftToRight : Direction.RightToLeft;
			a.recycle();
		} else {
			mCompletedColor = 0xFF279BFC;
		}
		
		mCompletedView = new View(context);
		mCompletedView.setBackgroundColor(mCompletedColor);
		addView(mCompletedView);
		
		mDisabledView = new View(context);
		mDisabledView.setBackgroundColor(mDisabledColor);
		if (mEnabled) {
			mDisabledView.setVisibility(View.INVISIBLE);
		} else {
			mDisabledView.setVisibility(View.VISIBLE);
		}
		addView(mDisabledView);
	}

	 @Override
	 protected void onFinishInflate() {
		  // do nothing
	  }
	
	 @Override
	 protected void onLayout(boolean changed, int l, int t, int r, int b) {
		 int width = r - l;
		int height = b - t;
		
		if (!mEnabled) {
			mDisabledView.layout(0,  0, width, height);
		}
		
		// mPercentComplete is a fraction of the width, not a percentage. For example, 0.25 on a
		// 200 px bar fills 50 px, from 0 to 50, or from 150 to 200 when right-to-left.
		int completedWidth = (int)(mPercentComplete * width);
		int left = 0;
		if (mDirection == Direction.RightToLeft) {
			left = width - completedWidth;
		}
		int right = left + completedWidth;
		
		mCompletedView.layout(left, 0, right, height);
	}
	
	public void setPercentComplete(float percentComplete) {
		// Requests a new layout only when the value actually changes.
		if (mPercentComplete != percentComplete) {
			mPercentComplete = percentComplete;

			requestLayout();
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// The overlay is laid out only while disabled, so each change asks for a layout pass.
		super.setEnabled(enabled);
		mEnabled = enabled;
		if (!mEnabled) {
			mDisabledView.setVisibility(View.VISIBLE);
		} else {
			mDisabledView.setVisibility(View.INVISIBLE);
		}
		requestLayout();
	}
	
	public void setDirection(Direction newDirection) {
		mDirection = newDirection;
		
		requestLayout();
	}
	
	public void setCompletedColor(int color) {
		mCompletedColor = color;
		
		mCompletedView.setBackgroundColor(mCompletedColor);
		requestLayout();
	}
}

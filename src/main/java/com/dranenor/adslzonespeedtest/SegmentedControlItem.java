/*
 * A toggle button that also carries an integer value. The value starts at -1 and stays there until
 * setValue is called, so callers can tell an item that was never given a value from one that was.
 */
package com.dranenor.adslzonespeedtest;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class SegmentedControlItem extends ToggleButton {

	protected int mValue = -1;

	public SegmentedControlItem(Context context) {
		super(context);
		configureView(context);
	}

	public SegmentedControlItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAttributeStyles(context, attrs);
		configureView(context);
	}

	public SegmentedControlItem(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setAttributeStyles(context, attrs);
		configureView(context);
	}

	private void setAttributeStyles(Context context, AttributeSet attrs) {

	}

	private void configureView(Context context) {

	}

	public int getValue() {
		return mValue;
	}

	public void setValue(int value) {
		mValue = value;
	}

}

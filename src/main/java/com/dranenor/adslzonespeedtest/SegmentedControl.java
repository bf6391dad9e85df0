/*
 * Lays out SegmentedControlItem children as a single-choice group: clicking an item checks it,
 * unchecks the others and reports its value to a registered listener. After inflation, items
 * without a value take their child index as value, and the item at the starting index, or the
 * first one when none was set, starts checked.
 */
package com.dranenor.adslzonespeedtest;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SegmentedControl extends LinearLayout {
	public static final String LOGTAG = "SegmentedControl";
	
	/**
	 * Index of the checked child, not its value; -1 until one is chosen or set from attributes.
	 */
	protected int mCurrentSelectedItem = -1;
	protected OnSetSelectedItemListener	mOnSetSelectedItemListener;
	public interface OnSetSelectedItemListener {
		void onChange(View view, int newValue);		
	}
	
	public SegmentedControl(Context context)
	{
		super(context);
		mCurrentSelectedItem = -1;		
	}
	
	public SegmentedControl(Context context, AttributeSet attrs) {
        super(context,attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentedControl);
        // The initially selected child index; -1 means none was given.
        mCurrentSelectedItem = a.getInteger(R.styleable.SegmentedControl_selectedItem, -1);
        a.recycle();
    }
	
	@Override
	protected void onFinishInflate()
	{
		for (int i=0;i<getChildCount();i++) {
			View childView = getChildAt(i);
			// Exact class match, so other children and subclasses of SegmentedControlItem get no
			// listener or value here.
			if (childView.getClass() == SegmentedControlItem.class) {
				
				SegmentedControlItem button = (SegmentedControlItem)getChildAt(i);
				// -1 means no value was given, so the child index becomes the value; for example
				// the third item gets 2.
				if (button.getValue() == -1) {
					button.setValue(i);
				}
				
				childView.setOnClickListener(
					new View.OnClickListener() { 
						public void onClick(View v)
						{
							setSelectedItem(((SegmentedControlItem)v).getValue());				
						}
				});
				boolean itemSelected = false;
				// With no starting index the first child is checked; this only sets check marks
				// and does not call the listener.
				if ((i == mCurrentSelectedItem) || ((mCurrentSelectedItem == -1) && (i==0))) {
					itemSelected = true;
				}
				button.setChecked(itemSelected);
			}
		}
	}
	
	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
	    super.onLayout(changed, l, t, r, b);
    }
	
	/**
	 * Items added this way only get the click listener; their value is left as it is.
	 */
	protected void addItem(SegmentedControlItem button) {
		button.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v)
					{
						setSelectedItem(((SegmentedControlItem)v).getValue());				
					}
				});
		addView(button);
	}
	
	/**
	 * Matches by value, not index: every child with that value is checked and the rest unchecked,
	 * and the listener is then told the value even when no child matched.
	 */
	public void setSelectedItem(int value) {	 
		for (int i = 0; i < getChildCount();i++) {
			SegmentedControlItem button = (SegmentedControlItem) getChildAt(i);
			if (value == button.getValue() ) {
				button.setChecked(true);
				mCurrentSelectedItem = i;
			}
			else {
				button.setChecked(false);
			}
		} 
		
		if ( mOnSetSelectedItemListener != null) {
			mOnSetSelectedItemListener.onChange(this, value);
		}
	}
		
	public void setOnSelectedItemChange(OnSetSelectedItemListener l) {
		mOnSetSelectedItemListener = l;
	}
}

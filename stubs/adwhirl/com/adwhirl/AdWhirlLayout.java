/*
 * Stand-in for the AdWhirl ad service's banner view: an ad service can't be had here, so this
 * plain empty frame takes the banner's place and shows no ads. Not part of the app.
 */
package com.adwhirl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdWhirlLayout extends FrameLayout {
	/**
	 * What the hosting screen is called back on.
	 */
	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	private AdWhirlInterface mAdWhirlInterface = null;
	private int mMaxWidth = 0;
	private int mMaxHeight = 0;

	public AdWhirlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
		mAdWhirlInterface = adWhirlInterface;
	}

	/**
	 * Not used in measuring, unlike AdWhirl's layout.
	 */
	public void setMaxWidth(int maxWidth) {
		mMaxWidth = maxWidth;
	}

	public void setMaxHeight(int maxHeight) {
		mMaxHeight = maxHeight;
	}
}

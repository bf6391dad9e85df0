/*
 * Draws a speed gauge as a view group: a background, a needle image rotated by AnimationFactory, a
 * knob on top, nine scale labels around the dial, and text views for the numeric reading and the
 * unit name. The child views are built once in onFinishInflate and placed by hand in onLayout, at
 * density-scaled offsets from the view's center. setSpeed takes a speed in bytes per second, maps
 * it to an angle by linear interpolation in a static speed-to-angle table, and formats the reading
 * text for the current unit. setSpeedUnit must run before any angle lookup because it fills that
 * table, and setupView calls it before its first setSpeed.
 */
package com.dranenor.adslzonespeedtest;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenor.speedtestengine.SpeedUnit;

import java.text.DecimalFormat;

public class GaugeView2 extends ViewGroup {
	
	protected static final String LOGTAG = "GaugeView";
	protected static double piOver180 = Math.PI / 180.0;
	protected static DecimalFormat mZeroPlaceFormat = new DecimalFormat("0");
	protected static DecimalFormat mOnePlaceFormat = new DecimalFormat("0.0");
	protected static DecimalFormat mTwoPlaceFormat = new DecimalFormat("0.00");
	
	public static final int GAUGESPEEDANDANGLES_ANGLE_INDEX = 0;
	public static final int GAUGESPEEDANDANGLES_SPEED_INDEX = 1;
	
	/**
	 * Static, so every gauge instance shares one table, and a setSpeedUnit call on any of them
	 * changes it for all. Each row is {angle in degrees, speed}, and getGaugeAngle compares the
	 * speeds against speed / 128.
	 */
	protected static int[][] mGaugeSpeedsAndAngles = null;	// The mapping of gauge speed to angles. Changes based on speed unit.
	
	private float mCenterX = -1;
	private float mCenterY = -1;
	
	// Gauge rotation
	protected int mSpeed = 0;
	
	/**
	 * Starts at -1, so the first setSpeed animates from -1 degrees to the computed angle. After
	 * that it holds the angle the needle was last sent to, which becomes the start of the next
	 * rotation.
	 */
	protected float mGaugeAngle = -1;
	
	protected SpeedUnit mSpeedUnit = SpeedUnit.kbps;
	
	// Speed reading label
	protected TextView mReadingLabel = null;
	
	// Gauge knob
	protected ImageView mGaugeKnob = null;
	
	// Gauge units display
	protected TextView mUnitText = null;
	
	// Gauge needle
	protected ImageView mGaugeNeedle = null;
	
	protected RelativeLayout mGaugeReadings = null;
	protected TextView mGaugeReading0 = null;
	protected TextView mGaugeReading1 = null;
	protected TextView mGaugeReading2 = null;
	protected TextView mGaugeReading3 = null;
	protected TextView mGaugeReading4 = null;
	protected TextView mGaugeReading5 = null;
	protected TextView mGaugeReading6 = null;
	protected TextView mGaugeReading7 = null;
	protected TextView mGaugeReading8 = null;
	
	/**
	 * Stays -1 until setupView reads the display density; getScaledInt and positionGaugeLabel
	 * multiply by it, so a layout before setupView gives negative coordinates.
	 */
	private float mDensity = -1;
	
	// Scale factor for low density screens
	private float mLowDensityFactor = 1;
	
	/**
	 * Needle rotation pivot in pixels, set in setupView from fixed dp offsets that are scaled like
	 * every other coordinate.
	 */
	private float mPivotX = -1;
	private float mPivotY = -1;

	public GaugeView2(Context context) {
		super(context);
	}

	public GaugeView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GaugeView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * setupView runs only here and not in the constructors, so the children, density and pivot
	 * exist only for a view inflated from XML.
	 */
	@Override
    protected void onFinishInflate() {
		super.onFinishInflate();
		
		setupView(getContext());
    }
	
	/**
	 * Places every child at absolute dp coordinates scaled by getScaledInt. The center must be
	 * stored before positionGaugeLabels runs, because it measures each scale label from that
	 * center.
	 */
	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b) {
		Frame gaugeViewFrame = new Frame(l, t, r - l, b - t);
	    mCenterX = gaugeViewFrame.getWidth() / 2.0f; 		// Relative to entire gauge view
	    mCenterY = gaugeViewFrame.getHeight() / 2.0f; 	// Relative to entire gauge view
		
	    Frame gaugeKnobImageViewFrame = new Frame(0, 0, gaugeViewFrame.getWidth(), gaugeViewFrame.getHeight());
	    gaugeKnobImageViewFrame.layout(mGaugeKnob);
	    
	    Frame gaugeReadingsFrame = new Frame(0, 0, gaugeViewFrame.getWidth(), gaugeViewFrame.getHeight());
	    gaugeReadingsFrame.layout(mGaugeReadings);
	    
	    // Note: frame coordinates are relative to parent view, not the screen
	    Frame gaugeNeedleImageViewFrame = new Frame(getScaledInt(127), getScaledInt(28), getScaledInt(9), getScaledInt(124));
	    gaugeNeedleImageViewFrame.layout(mGaugeNeedle);
	    
	    if (mReadingLabel != null) {
	    	Frame readingLabelFrame = new Frame(getScaledInt(82), getScaledInt(185), getScaledInt(101), getScaledInt(33));
	    	readingLabelFrame.layout(mReadingLabel);
	    }
	    
	    if (mUnitText != null) {
	    	// Unlike the Frame calls, these four numbers go straight to View.layout as left, top,
	    	// right and bottom.
	    	mUnitText.layout(getScaledInt(100), getScaledInt(171), getScaledInt(164), getScaledInt(189));
	    }
	    
	    positionGaugeLabels(getContext());
	}
	
	// Scales a value by the screen density and the low density factor
	private int getScaledInt(int value) {
		// Example: at density 2 with factor 1, 127 becomes 254; at density 0.75 the factor
		// 0.8080808 also applies, and 127 becomes (int)76.97 = 76.
		return (int)(value * mDensity * mLowDensityFactor);
	}
	
	// Animate to 0
	public void reset(Runnable onCompleteRunnable) {
		// The old angle is captured before mGaugeAngle is overwritten, so the rotation starts
		// where the needle currently sits. The runnable is passed to AnimationFactory with a
		// longer duration argument (800) than setSpeed uses (250).
		float prevAngle = mGaugeAngle;
		
		mSpeed = 0;
		mGaugeAngle = getGaugeAngle(mSpeed);
		setSpeedText(mSpeed);
		
		mGaugeNeedle.clearAnimation();	// forget the previous transformations
		
		AnimationFactory.rotateImage(mGaugeNeedle, prevAngle, mGaugeAngle, mPivotX, mPivotY, 800, onCompleteRunnable);
	}
	
	/**
	 * Reads the density first because the text sizes, the pivot and the later layout all depend on
	 * it. Each group of children is built in its own try block, so a failure is logged and leaves
	 * that field null or partly set while the rest are still added. Children are added in drawing
	 * order, so the needle draws above the labels and the knob above the needle.
	 */
	private void setupView(Context context) {
		mDensity = context.getResources().getDisplayMetrics().density;
		Log.v(LOGTAG, String.format("Density is %f", mDensity));
		
		mLowDensityFactor = 1;
		
		// On screens below density 1, this extra factor shrinks every scaled coordinate and text
		// size.
		if (mDensity < 1) {
			Log.v(LOGTAG, "Using low density factor");
			mLowDensityFactor = 0.8080808f;
		}
		mPivotX = 5 * mDensity * mLowDensityFactor;
		// Hardcoded needle pivot
		mPivotY = 104 * mDensity * mLowDensityFactor;
		
		setBackgroundResource(R.drawable.gauge_background);
	    	    
		// Gauge reading label
		try {
	    mReadingLabel = new TextView(context);
	    mReadingLabel.setPadding(0, 0, 0, 0);
	    mReadingLabel.setTextColor(Color.BLACK);
	    mReadingLabel.setTextSize(29 * mLowDensityFactor);
	    mReadingLabel.setText("");
	    mReadingLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	    mReadingLabel.setGravity(Gravity.CENTER);
	    mReadingLabel.setVisibility(View.INVISIBLE);
	    addView(mReadingLabel);
		} catch (Exception e) {
			Log.v(LOGTAG, "Error adding digital speed reading TextView");
		}
		
		// Speed unit label
		try {
			mUnitText = new TextView(context);
			mUnitText.setTextColor(Color.BLACK);
		    mUnitText.setTextSize(11 * mLowDensityFactor);
		    mUnitText.setText("megabits");
		    mUnitText.setGravity(Gravity.CENTER);
		    mUnitText.setVisibility(View.INVISIBLE);
		    addView(mUnitText);
		} catch (Exception e) {
			Log.v(LOGTAG, "Error adding digital speed reading TextView");
		}
		
		try {
	    mGaugeReadings = new RelativeLayout(context);
	    mGaugeReadings.setVisibility(View.INVISIBLE);
	    
	    ViewGroup.LayoutParams layoutParams =
	    	    new ViewGroup.LayoutParams(
	    	        ViewGroup.LayoutParams.MATCH_PARENT,
	    	        ViewGroup.LayoutParams.MATCH_PARENT);
	    
	    mGaugeReadings.setLayoutParams(layoutParams);
	    
	    mGaugeReadings.setBackgroundColor(Color.TRANSPARENT);
	    
	    mGaugeReading0 = new TextView(context);
	    styleGaugeReadingTextView(mGaugeReading0);
	    mGaugeReadings.addView(mGaugeReading0);
	    
	    mGaugeReading1 = new TextView(context);
	    styleGaugeReadingTextView(mGaugeReading1);
	    mGaugeReadings.addView(mGaugeReading1);
	    
	    mGaugeReading2 = new TextView(context);
	    styleGaugeReadingTextView(mGaugeReading2);
	    mGaugeReadings.addView(mGaugeReading2);
	    
	    mGaugeReading3 = new TextView(context);
	    styleGaugeReadingTextView(mGaugeReading3);
	    mGaugeReadings.addView(mGaugeReading3);
	    
	    mGaugeReading4 = new TextView(context);
	    styleGaugeReadingTextView(mGaugeReading4);
	    mGaugeReadings.addView(mGaugeReading4);
	    
	    mGaugeReading5 = new TextView(context);
	    styleGaugeReadingTextView(mGaugeReading5);
	    mGaugeReadings.addView(mGaugeReading5);
	    
	    mGaugeReading6 = new TextView(context);
	    styleGaugeReadingTextView(mGaugeReading6);
	    mGaugeReadings.addView(mGaugeReading6);
	    
	    mGaugeReading7 = new TextView(context);
	    styleGaugeReadingTextView(mGaugeReading7);
	    mGaugeReadings.addView(mGaugeReading7);
	    
	    mGaugeReading8 = new TextView(context);
	    styleGaugeReadingTextView(mGaugeReading8);
	    mGaugeReadings.addView(mGaugeReading8);
	    
	    addView(mGaugeReadings);
		} catch (Exception e) {
			Log.e(LOGTAG, "Error adding Gauge Readings", e);
		}
	    
		// Gauge needle
		mGaugeNeedle = new ImageView(context);
		mGaugeNeedle.setImageResource(R.drawable.gauge_needle);
	    addView(mGaugeNeedle);
	    
		// Gauge pin (knob)
	    mGaugeKnob = new ImageView(context);
	    mGaugeKnob.setImageResource(R.drawable.gauge_knob);
	    addView(mGaugeKnob);
	    
	    try {
	    	// setSpeedUnit fills the static angle table before setSpeed looks it up, and it also
	    	// sets the scale labels and the unit text.
	    	setSpeedUnit(SpeedUnit.kbps);
	    	setSpeed(0);
	    } catch (Exception e) {
	    	Log.v(LOGTAG, "Error adding digital speed reading TextView");
	    }
	}
	
	/**
	 * Applies the styles to the text between the first two occurrences of token and removes both
	 * tokens. Example with "0##M##" and "##": start = 1 + 2 = 3 and end = 4, so "M" is spanned;
	 * deleting [4,6) and then [1,3) leaves "0M", with the span shifted to cover the M. The later
	 * token is deleted first so that start - tokenLen still points at the earlier one.
	 */
	public static CharSequence setSpanBetweenTokens(CharSequence text, String token,
		    CharacterStyle... cs) {
		
		  // Start and end refer to the points where the span will apply
		  int tokenLen = token.length();
		  
		  // Searching for the end token after the start token
		  int start = text.toString().indexOf(token) + tokenLen;
		  int end = text.toString().indexOf(token, start);

		  if (start > -1 && end > -1) {
		    // Copy the spannable string to a mutable spannable string
		    SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		    for (CharacterStyle c : cs)
		      ssb.setSpan(c, start, end, 0);

		    // Delete the tokens before and after the span
		    ssb.delete(end, end + tokenLen);
		    ssb.delete(start - tokenLen, start);

		    text = ssb;
		  }

		  return text;
	}

	private void styleGaugeReadingTextView(TextView tv) {
		Typeface typeface = Typeface.defaultFromStyle(Typeface.BOLD);
		// The placeholder is "0" followed by a half-size "M"; setGaugeReadings replaces this text
		// once a unit is set.
		CharSequence value = setSpanBetweenTokens("0##M##", "##", new RelativeSizeSpan(0.5f));
		tv.setText(value);
		tv.setTextColor(Color.BLACK);
	    tv.setTextSize(23 * mLowDensityFactor);
		tv.setTypeface(typeface);
	}
	
	/**
	 * Offsets are in dp from the gauge center and lie about 90 dp out. The nine points run from
	 * the lower left, round the top, to the lower right; negative y is upward, as in view
	 * coordinates.
	 */
	private void positionGaugeLabels(Context context) {
		positionGaugeLabel(mGaugeReading0, -78, 45);
		positionGaugeLabel(mGaugeReading1, -90, 0);
		positionGaugeLabel(mGaugeReading2, -78, -45);
		positionGaugeLabel(mGaugeReading3, -45, -78);
		positionGaugeLabel(mGaugeReading4, 0, -90);
		positionGaugeLabel(mGaugeReading5, 45, -78);
		positionGaugeLabel(mGaugeReading6, 78, -45);
		positionGaugeLabel(mGaugeReading7, 90, 0);
		positionGaugeLabel(mGaugeReading8, 78, 45);
	}
	
	/**
	 * 
	 * @param tv
	 * @param x Relative to center of gauge
	 * @param y Relative to center of gauge
	 */
	private void positionGaugeLabel(TextView tv, float x, float y) {
        // Manually position the textviews so labels on the right side can be right-aligned
		
		float actualX = x * mDensity * mLowDensityFactor;
		float actualY = y * mDensity * mLowDensityFactor;
		
		try {
			int gravity = Gravity.LEFT;
			float width = 65 * mDensity * mLowDensityFactor;
			float height = 33 * mDensity * mLowDensityFactor;
				
			float xOffset;
			float yOffset;
				
			// The y band sets how far the label box is pulled back from its point: labels low on
			// the dial move up by 0.8 of the height. The top label (y below -78) is centered
			// horizontally on its point with CENTER gravity.
			if (y >= 45) {
		        xOffset = -0.05f * width;
		        yOffset = -0.8f * height;
		    } else if (y >= 0) {
		        xOffset = 0;
		        yOffset = -0.7f * height;
		    } else if (y >= -45) {
		        xOffset = 0;
		        yOffset = -0.4f * height;
		    } else if (y >= -78) {
		        xOffset = -0.1f * width;
		        yOffset = -0.2f * height;
		    } else {
		        xOffset = -0.45f * width;
		        yOffset = -0.25f * height;
		        gravity = Gravity.CENTER;
		    }
			
			// Adjust if on right side
			if (x > 0) {
				xOffset = (-1 * xOffset)
	                		- width
	                		+ (0.1f * width);
				gravity = Gravity.RIGHT;
			}
	
			float left = mCenterX + actualX + xOffset;
	        float top = mCenterY + actualY + yOffset;

	        // The casts truncate toward zero, so fractional offsets are dropped rather than
	        // rounded.
	        tv.layout((int)left, (int)top, (int)(left + width), (int)(top + height));
	        tv.setGravity(gravity);
		} catch (Exception e) {
			Log.e(LOGTAG, "Error adding label to gauge readings", e);
		}
	}

	/**
	 * Rows run in ascending speed and angle order from -123 to 123 degrees, and getGaugeAngle
	 * searches them in that order. kbps and Mbps share one table; a unit not listed here leaves
	 * the previous table in place, or null.
	 */
	private static void setGaugeIncrementsMapping(SpeedUnit speedUnit) {
		switch (speedUnit) {
			case kbps:
			case Mbps:
				mGaugeSpeedsAndAngles = new int[][]
						{ 
						{-123, 0}, 
						{-90, 1024}, 
						{-60, 2560}, 
						{-30, 5120}, 
						{0, 10240},
						{30, 15360}, 
						{60, 20480}, 
						{90, 51200},
						{123, 102400} };
				break;
				
			case kBps:
				mGaugeSpeedsAndAngles = new int[][]
                        {
                          {-123, 0},
                          {-90, 80},
                          {-60, 160},
                          {-30, 400},
                          {0, 800},
                          {30, 4000},
                          {60, 8000},
                          {90, 12000},
                          {123, 16000} };
				break;
		}
	}
	
	// Bytes
	private static float getGaugeAngle(int speed) {
		// Integer division drops the remainder: 983040 becomes 7680.
		int kbpsSpeed = speed / 128;
		
		// The default is the last row's angle, 123. It is kept for values at or above the last
		// row's speed, because those match no row, so the needle is pinned at the end of the dial.
		float lastAngle = mGaugeSpeedsAndAngles[mGaugeSpeedsAndAngles.length - 1][GAUGESPEEDANDANGLES_ANGLE_INDEX];
		
		// Finds the first row whose speed exceeds the value and interpolates linearly from the row
		// before it; speedLower is a float, so the ratio is not truncated. Example: 7680 lies
		// between 5120 (-30) and 10240 (0), which gives 0.5 * 30 - 30 = -15 degrees.
		for (int i = 1; i < mGaugeSpeedsAndAngles.length; i++) {
			float speedUpper = mGaugeSpeedsAndAngles[i][GAUGESPEEDANDANGLES_SPEED_INDEX];
			
			if (kbpsSpeed < speedUpper) {
				float speedLower = mGaugeSpeedsAndAngles[i - 1][GAUGESPEEDANDANGLES_SPEED_INDEX];
				float angleUpper = mGaugeSpeedsAndAngles[i][GAUGESPEEDANDANGLES_ANGLE_INDEX];
				float angleLower = mGaugeSpeedsAndAngles[i - 1][GAUGESPEEDANDANGLES_ANGLE_INDEX];
				
				lastAngle = ((kbpsSpeed - speedLower) / (speedUpper - speedLower)) * (angleUpper - angleLower) + angleLower;
				break;
			}
		}
		
		return lastAngle;
	}
	
	/**
	 * The digital reading is shown only when the scale labels were not yet visible. The labels and
	 * the unit text are made visible on every call.
	 */
	public void setSpeedTestStarting() {
		if (mGaugeReadings.getVisibility() != View.VISIBLE) {
			mReadingLabel.setVisibility(View.VISIBLE);
		}
		
		mGaugeReadings.setVisibility(View.VISIBLE);	// Show gauge readings
		mUnitText.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Stores the speed, then rotates from the previous angle to the new one with duration argument
	 * 250 and no completion callback. It needs the angle table to be filled first.
	 */
	public void setSpeed(int speed) {
		mSpeed = speed;
		
		float prevAngle = mGaugeAngle;
		mGaugeAngle = getGaugeAngle(speed);
		
		setSpeedText(mSpeed);
		AnimationFactory.rotateImage(mGaugeNeedle, prevAngle, mGaugeAngle, mPivotX, mPivotY, 250, null);
	}
	
	protected void setSpeedText(int speed) {
		if (mReadingLabel != null) {
			String speedText = getSpeedText(speed);
			
			mReadingLabel.setText(speedText);
		}
	}
	
	/**
	 * speed is in bytes per second. kbps multiplies by 8 and divides by 1024, Mbps divides by 1024
	 * again, and kBps only divides by 1024. Example: 131072 gives "1024", "1.00" and "128.0"
	 * respectively; a unit not listed leaves null.
	 */
	protected static String getSpeedText(int speed, SpeedUnit speedUnit) {
		String speedText = null;
		float speedUnitDisplay = 0;
		
		switch (speedUnit) {
			case kbps:
				speedUnitDisplay = ((float)speed * 8) / 1024;
				speedText = mZeroPlaceFormat.format(speedUnitDisplay);
				break;
			case kBps:
				speedUnitDisplay = ((float)speed) / 1024;
				speedText = mOnePlaceFormat.format(speedUnitDisplay);
				break;
			case Mbps:
				speedUnitDisplay = (((float)speed * 8) / 1024) / 1024;
				speedText = mTwoPlaceFormat.format(speedUnitDisplay);
				break;
		}
		
		return speedText;
	}
	
	protected String getSpeedText(int speed) {
		return getSpeedText(speed, mSpeedUnit);
	}
	
	public int getSpeedUnitInt() {
		return getSpeedUnitInt(mSpeedUnit);
	}
	
	/**
	 * Returns codes 0, 1 and 2 for kbps, Mbps and kBps; any other unit gives -1.
	 */
	public static int getSpeedUnitInt(SpeedUnit speedUnit) {
		int speedUnitInt = -1;
		
		switch (speedUnit) {
			case kbps:
				speedUnitInt = 0;
				break;
			case Mbps:
				speedUnitInt = 1;
				break;
			case kBps:
				speedUnitInt = 2;
				break;
		}
		
		return speedUnitInt;
	}
	
	/**
	 * Mbps and kbps show the same scale, numbers with a half-size M suffix, while kBps shows plain
	 * numbers. Labels 0 to 8 go from lowest to highest value.
	 */
	private void setGaugeReadings(SpeedUnit unit) {
		switch (unit) {
			case Mbps:
			case kbps:
				mGaugeReading0.setText("0");
				CharSequence value = setSpanBetweenTokens("1##M##", "##", new RelativeSizeSpan(0.5f));
				mGaugeReading1.setText(value);
				value = setSpanBetweenTokens("2.5##M##", "##", new RelativeSizeSpan(0.5f));
				mGaugeReading2.setText(value);
				value = setSpanBetweenTokens("5##M##", "##", new RelativeSizeSpan(0.5f));
				mGaugeReading3.setText(value);
				value = setSpanBetweenTokens("10##M##", "##", new RelativeSizeSpan(0.5f));
				mGaugeReading4.setText(value);
				value = setSpanBetweenTokens("15##M##", "##", new RelativeSizeSpan(0.5f));
				mGaugeReading5.setText(value);
			    value = setSpanBetweenTokens("20##M##", "##", new RelativeSizeSpan(0.5f));
			    mGaugeReading6.setText(value);
			    value = setSpanBetweenTokens("50##M##", "##", new RelativeSizeSpan(0.5f));
			    mGaugeReading7.setText(value);
			    value = setSpanBetweenTokens("100##M##", "##", new RelativeSizeSpan(0.5f));
			    mGaugeReading8.setText(value);
				break;
			case kBps:
				mGaugeReading0.setText("0");
			    mGaugeReading1.setText("10");
			    mGaugeReading2.setText("20");
			    mGaugeReading3.setText("50");
			    mGaugeReading4.setText("100");
			    mGaugeReading5.setText("500");
			    mGaugeReading6.setText("1000");
			    mGaugeReading7.setText("1500");
			    mGaugeReading8.setText("2000");
				break;
		}
	}
	
	public SpeedUnit getSpeedUnit() {
		return mSpeedUnit;
	}
	
	protected static String getSpeedUnitText(SpeedUnit speedUnit) {
		String speedUnitText = "";
		
		switch (speedUnit) {
			case kbps:
				speedUnitText = "kbps";
				break;
			case kBps:
				speedUnitText = "kB/s";
				break;
			case Mbps:
				speedUnitText = "Mbps";
				break;
		}
		
		return speedUnitText;
	}
	
	protected String getSpeedUnitText() {
		return getSpeedUnitText(mSpeedUnit);
	}
	
	/**
	 * Order matters: the table is replaced before setSpeed(mSpeed) recomputes the needle angle for
	 * the unchanged speed, so the needle animates to its position on the new scale. The unit
	 * caption is updated only if its view was created.
	 */
	public void setSpeedUnit(SpeedUnit speedUnit) {
		mSpeedUnit = speedUnit;
		
		setGaugeIncrementsMapping(speedUnit);
		setGaugeReadings(speedUnit);
		setSpeed(mSpeed);
		
		if (mUnitText != null) {
			switch (speedUnit) {
				case kbps:
					mUnitText.setText("kilobits");
					break;
				case kBps:
					mUnitText.setText("kilobytes");
					break;
				case Mbps:
					mUnitText.setText("megabits");
					break;
			}
		}
	}
}

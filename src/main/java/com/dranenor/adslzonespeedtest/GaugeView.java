/*
 * Draws a speed dial as a ViewGroup: a background image, nine dial labels, a digital reading, a
 * unit caption and a needle ImageView turned through a Matrix. setupView, run from
 * onFinishInflate, creates the children and picks the unit tables. onMeasure keeps the
 * background's aspect ratio, and onLayout, on a change of bounds, rescales everything and re-aims
 * the needle. setSpeed maps a speed to an angle through a static piecewise-linear table chosen by
 * setSpeedUnit, then rotateNeedle turns the needle at once or, given a callback, over ten
 * RotateHandler steps. The matrix rotation is cumulative, so mGaugeAngle must always hold the
 * angle already applied to it.
 */
package com.dranenor.adslzonespeedtest;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenor.speedtestengine.SpeedUnit;

import java.text.DecimalFormat;

public class GaugeView extends ViewGroup {

	protected static final String LOGTAG = "GaugeView";
	protected static double piOver180 = Math.PI / 180;
	
	/**
	 * Column indices into each mGaugeSpeedsAndAngles row: element 0 is the needle angle in
	 * degrees, element 1 the speed threshold in the speed/128 units that getGaugeAngle computes.
	 */
	public static final int GAUGESPEEDANDANGLES_ANGLE_INDEX = 0;
	public static final int GAUGESPEEDANDANGLES_SPEED_INDEX = 1;
	
	/**
	 * Formats for the digital reading: getSpeedText uses no decimals for kbps, two for Mbps and
	 * one for kBps.
	 */
	protected static DecimalFormat mZeroPlaceFormat= new DecimalFormat ("0");
	protected static DecimalFormat mOnePlaceFormat= new DecimalFormat ("0.0");
	protected static DecimalFormat mTwoPlaceFormat= new DecimalFormat ("0.00");

	// Pairs of {angle, speed in kbps} used to map a speed onto the needle angle
	protected static int[][] mGaugeSpeedsAndAngles = null;
	
	/**
	 * View-relative center, -1 until the first changed onLayout; positionGaugeLabel measures every
	 * label offset from it.
	 */
	private float mCenterX = -1;
	private float mCenterY = -1;
	protected int mSpeed = 0;
	/**
	 * Degrees of rotation already held in mGaugeNeedleMatrix; rotateNeedle applies only the
	 * difference from this value, so it must be zeroed whenever the matrix is reset.
	 */
	protected float mGaugeAngle = -1;
	protected SpeedUnit mSpeedUnit = SpeedUnit.kbps;
	
	private ImageView mBackgroundImageView = null;
	protected TextView mReadingLabel = null;
	protected TextView mUnitText = null;
	protected ImageView mGaugeNeedle = null;
	protected RelativeLayout mGaugeReadings = null;
	protected Matrix mGaugeNeedleMatrix = null;
	protected TextView mGaugeReading0 = null;
	protected TextView mGaugeReading1 = null;
	protected TextView mGaugeReading2 = null;
	protected TextView mGaugeReading3 = null;
	protected TextView mGaugeReading4 = null;
	protected TextView mGaugeReading5 = null;
	protected TextView mGaugeReading6 = null;
	protected TextView mGaugeReading7 = null;
	protected TextView mGaugeReading8 = null;
	private Frame mGaugeNeedleImageViewFrame = null;
	
	/**
	 * Ratio that fits the background drawable into the laid-out size, used to scale label offsets;
	 * mNeedleScale instead fits the needle drawable's width to the view width.
	 */
	private float mScale = 1;
	private float mNeedleScale = 1;
	private float mDensity = -1;
	/**
	 * Set only to 1.0, so every product it enters is unchanged.
	 */
	private float mLowDensityFactor = 1.0f;
	private float mFontScale = 1.0f;
	/**
	 * Needle rotation pivot in view pixels; stays -1 until onLayout sets it to the center.
	 */
	private float mPivotX = -1;
	private float mPivotY = -1;
		
	/**
	 * Pulls label positions 15% toward the center of the dial.
	 */
	private static final float GaugePositionScaler = 0.85f;
	/**
	 * Relative size of the "M" suffix on the kbps and Mbps dial labels.
	 */
	private static final float SUFFIX_RELATIVE_SIZE = 0.75f;
	
	public GaugeView(Context context)
	{
		super(context);
	}

	public GaugeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GaugeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only inflation calls this, and only setupView creates the children that onMeasure and
	 * onLayout dereference, so the view has to come from XML.
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		
		setupView(getContext());
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{  
		// Skipped when the bounds are unchanged, so child frames, scales and font sizes are
		// recomputed only on a size or position change.
		if (changed)
		{
			Frame thisLayout = new Frame(l, t, r - l, b - t);

			// Offset descendants by this view's center.
			mCenterX = thisLayout.getWidth() / 2f;
			mCenterY = thisLayout.getHeight() / 2f;
			
			// Background image
			Frame frameForBackground = new Frame(0, 0, thisLayout.getWidth(), thisLayout.getHeight());
			frameForBackground.setCenter((int) mCenterX, (int) mCenterY);

			// Position the child within the parent Frame by calling layout().
			frameForBackground.layout(mBackgroundImageView);
	

			// Scale Gauge and position
			mScale = (float)thisLayout.getWidth() / (float)mBackgroundImageView.getDrawable().getIntrinsicWidth();
			// Takes the smaller of the width and height ratios so the background fits both ways;
			// e.g. a 600x500 view over a 400x400 drawable gives min(1.5, 1.25) = 1.25.
			mScale = Math.min(mScale, (float)thisLayout.getHeight()/ (float)mBackgroundImageView.getDrawable().getIntrinsicHeight());

			int gaugeNeedleWidth = mGaugeNeedle.getDrawable().getIntrinsicWidth();
			// The needle is scaled by width alone, with no height check: a 300 px wide needle
			// drawable in a 600 px view gets scale 2.
			mNeedleScale = (float)thisLayout.getWidth() / (float)gaugeNeedleWidth;
			
			// The readings container sits 5 px above this view's top edge, and positionGaugeLabel
			// places labels in its coordinates.
			Frame frameForGaugeReadings = new Frame(0, -5, thisLayout.getWidth(), thisLayout.getHeight());
			frameForGaugeReadings.layout(mGaugeReadings);
			
			mGaugeNeedleImageViewFrame = new Frame(0, 0, thisLayout.getWidth(), thisLayout.getHeight());
			mGaugeNeedleImageViewFrame.setCenter((int) mCenterX, (int) mCenterY);
			
			mGaugeNeedleImageViewFrame.layout(mGaugeNeedle);
			
			// The needle pivots on the view center, which postRotate takes in view pixels, after
			// the needle's scale has been applied.
			mPivotX = mCenterX;
			mPivotY = mCenterY;

			// Rebuild the needle matrix with the new scale, turned about the new pivot to the reading
			resetGaugeNeedleMatrix();
			mGaugeNeedle.setImageMatrix(mGaugeNeedleMatrix);
			// The fresh matrix holds no rotation, so the angle is zeroed before rotateNeedle
			// re-applies the full angle for mSpeed; passing null makes the needle jump there
			// without animation.
			mGaugeAngle = 0.0f;
			rotateNeedle(getGaugeAngle(mSpeed), null);
			
			// Reading label
			if(mReadingLabel != null)
			{
				// getScaledInt turns these sizes into pixels; at density 2, 75 x 27 becomes 150 x
				// 54.
				int readingLabelWidth = getScaledInt(75);
				int readingLabelHeight = getScaledInt(27);
				
				// Centered horizontally, with its top at 73% of the height, below the unit caption
				// whose top is at 65%.
				Frame frameForReadingLabel = new Frame((thisLayout.getWidth() - readingLabelWidth) / 2, (int) (thisLayout.getHeight() * .73f) , readingLabelWidth, readingLabelHeight);
				frameForReadingLabel.layout(mReadingLabel);
			}
			
			// Unit Text
			if(mUnitText != null)
			{
				int unitTextWidth = getScaledInt(140);
				int unitTextHeight = getScaledInt(30);
				
				Frame frameForUnitText = new Frame((thisLayout.getWidth() - unitTextWidth) / 2, (int) (thisLayout.getHeight() * .65f) , unitTextWidth, unitTextHeight);
				frameForUnitText.layout(mUnitText);
			}
			
			
			// Must follow the mScale assignment above, since every label offset is multiplied by
			// it.
			positionGaugeLabels(getContext());
			
			setFontSizes(thisLayout);
		}
	
	}
	
	private void setFontSizes(Frame thisLayout)
	{
		// Font scale from the width and the application's density; e.g. a 600 px view at density 2
		// gives 600/300/2*1.45 = 1.45, so the reading becomes 14*1.45 = 20.3 sp. This replaces the
		// value setupView stored in mFontScale.
		mFontScale = thisLayout.getWidth() / 300.0f / SpeedTestApplication.getInstance().getDensity()*1.45f;

		mReadingLabel.setTextSize(14f * mFontScale);
		mUnitText.setTextSize(8f * mFontScale);
		
		final int gaugeFloatSize = 11;
		
		mGaugeReading0.setTextSize(gaugeFloatSize * mFontScale);
		mGaugeReading1.setTextSize(gaugeFloatSize * mFontScale);
		mGaugeReading2.setTextSize(gaugeFloatSize * mFontScale);
		mGaugeReading3.setTextSize(gaugeFloatSize * mFontScale);
		mGaugeReading4.setTextSize(gaugeFloatSize * mFontScale);
		mGaugeReading5.setTextSize(gaugeFloatSize * mFontScale);
		mGaugeReading6.setTextSize(gaugeFloatSize * mFontScale);
		mGaugeReading7.setTextSize(gaugeFloatSize * mFontScale);
		mGaugeReading8.setTextSize(gaugeFloatSize * mFontScale);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Sizes come from the background drawable's intrinsic size; the measure-spec modes are
		// ignored.
		int width = mBackgroundImageView.getDrawable().getIntrinsicWidth();
		int height = mBackgroundImageView.getDrawable().getIntrinsicHeight();
		
		
		int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		int specHeight = MeasureSpec.getSize(heightMeasureSpec);

		float percentage = (float)specWidth / (float)width;
		// One uniform factor fits both spec sizes; e.g. a 400x300 drawable with 800x900 available
		// gives min(2, 3) = 2 and a measured 800x600.
		percentage = Math.min(percentage, (float)specHeight / (float)height);

		int measuredWidth = (int) (width * percentage);
		int measuredHeight = (int) (height * percentage);
		setMeasuredDimension(measuredWidth, measuredHeight); //maintain aspect ratio
				
	}
	
	
	
	private int getScaledInt(int x)
	{
		// Converts layout sizes to pixels with the display density; e.g. 140 at density 1.5 gives
		// 210.
		return (int) ((x * mDensity * mLowDensityFactor));
	}
	

	/**
	 * Zeroes speed and reading and rebuilds the matrix at 0 degrees, then turns to the angle for
	 * speed 0, which is -123 in both tables. With a runnable the needle sweeps there in ten steps
	 * and the runnable runs about 50 ms after the last one; with null it jumps.
	 */
	public void reset(Runnable onCompleteRunnable)
	{
		mSpeed = 0;
		
		setSpeedText(mSpeed);
		
		resetGaugeNeedleMatrix();
		mGaugeNeedle.setImageMatrix(mGaugeNeedleMatrix);
		
		mGaugeAngle = 0.0f;
		rotateNeedle(getGaugeAngle(mSpeed), onCompleteRunnable);
	}

	/**
	 * Resets with no callback, so the needle jumps to the rest angle immediately.
	 */
	public void testWillStart()
	{
		reset(null);
	}
	
	/**
	 * Drops any rotation and reapplies only the needle scale, leaving the matrix at angle 0;
	 * callers must zero mGaugeAngle to match.
	 */
	private void resetGaugeNeedleMatrix()
	{
		mGaugeNeedleMatrix.reset();
		mGaugeNeedleMatrix.setScale(mNeedleScale, mNeedleScale);
	}
	
	private void setupView(Context context)
	{
	
		// Density from the context's display metrics drives getScaledInt and positionGaugeLabel;
		// setFontSizes uses the application's getDensity instead.
		mDensity = context.getResources().getDisplayMetrics().density;
		Log.v(LOGTAG, String.format("Density is %f", mDensity));
		mLowDensityFactor = 1.00f;

		// Densities below 1 get a fixed 1.2 font scale and densities of 2 or more cut it by a
		// quarter; setFontSizes later overwrites it.
		if (mDensity < 1.0f) {
			Log.v(LOGTAG, "Using low density factor");
			mFontScale = 1.2f;
		} else if (mDensity >= 2.0f) {
			mFontScale *= 0.75f;
		}
		
		// Children are added in drawing order, background first and needle last, so the needle is
		// drawn over the labels and readings.
		mBackgroundImageView = new ImageView(context);
		mBackgroundImageView.setImageResource(R.drawable.gauge_background);
		mBackgroundImageView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		this.addView(mBackgroundImageView);

		// Digital Speed Reading
		try
		{
			mReadingLabel = new TextView(context);
			mReadingLabel.setPadding(0, 0, 0, 0);
			mReadingLabel.setTextColor(Color.BLACK);
			mReadingLabel.setTextSize(30 * mLowDensityFactor);
			mReadingLabel.setText("");
			mReadingLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			mReadingLabel.setGravity(Gravity.CENTER);
			// Reading, caption and dial labels start hidden; setSpeedTestStarting shows them.
			mReadingLabel.setVisibility(View.INVISIBLE);

			this.addView(mReadingLabel);
		}
		catch(Exception e)
		{
			Log.v(LOGTAG, "Error adding digital speed reading TextView");
		}
		
		// Speed Unit text
		try
		{
			mUnitText = new TextView(context);
			mUnitText.setTextColor(Color.BLACK);
			mUnitText.setTextSize(11 * mLowDensityFactor);
			// Placeholder caption, replaced by setSpeedUnit with the unit string.
			mUnitText.setText("megabits");
			mUnitText.setGravity(Gravity.CENTER);
			mUnitText.setVisibility(View.INVISIBLE);

			this.addView(mUnitText);
		}
		catch(Exception e)
		{
			Log.v(LOGTAG, "Error adding digital speed reading TextView");
		}
		
		// Gauge Readings
		try
		{
			mGaugeReadings = new RelativeLayout(context);
			mGaugeReadings.setVisibility(View.INVISIBLE);
			LayoutParams rlLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			mGaugeReadings.setLayoutParams(rlLayoutParams);
			
			mGaugeReadings.setBackgroundColor(Color.TRANSPARENT);
			
			// Each label shows the placeholder "0M" from styleGaugeReadingTextView until
			// setGaugeReadings sets unit-specific text.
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
	
			this.addView(mGaugeReadings	);
			


		}
		catch (Exception ex) {
			Log.e(LOGTAG, "Error adding Gauge Readings", ex);
		}
		
		mGaugeNeedle = new ImageView(context);
		mGaugeNeedle.setImageResource(R.drawable.gauge_needle);
		
		// MATRIX scale type makes the ImageView draw with mGaugeNeedleMatrix as given, so scale
		// and rotation come only from that matrix.
		mGaugeNeedle.setScaleType(ScaleType.MATRIX);
		
		this.addView(mGaugeNeedle);
		
		// The matrix has to exist, at 0 degrees, before setSpeed rotates it
		mGaugeNeedleMatrix = new Matrix();
		// mNeedleScale is still 1 and the pivot still -1 here; the first changed onLayout rebuilds
		// the matrix, discarding this early rotation.
		resetGaugeNeedleMatrix();
		mGaugeNeedle.setImageMatrix(mGaugeNeedleMatrix);
		mGaugeAngle = 0.0f;
		
		try
		{
			// Initialise the unit-dependent labels and the reading
			setSpeedUnit(SpeedUnit.kbps);
			// setSpeedUnit must run first: it fills mGaugeSpeedsAndAngles, which getGaugeAngle
			// reads inside setSpeed.
			setSpeed(0);   
		}
		catch(Exception e)
		{
			Log.v(LOGTAG, "Error adding digital speed reading TextView");
		}
	}
	
	/**
	 * Styles the text between the first two occurrences of token and removes both tokens; e.g.
	 * "0##M##" with "##" gives start 3 and end 4, styles "M", then deletes [4,6) and [1,3) to
	 * leave "0M". The trailing token is deleted first so start still indexes the right characters.
	 */
	public static CharSequence setSpanBetweenTokens(CharSequence text, String token, CharacterStyle... cs) {
        // Start and end refer to the points where the span will apply
        int tokenLen = token.length();
        int start = text.toString().indexOf(token) + tokenLen;
        int end = text.toString().indexOf(token, start);
        
        if (start > -1 && end > -1) {
            //Copy the spannable string to a mutable spannable string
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
		final Typeface typeface = Typeface.defaultFromStyle(Typeface.BOLD);
		// Placeholder with a half-size "M"; setGaugeReadings replaces it.
		CharSequence value = setSpanBetweenTokens("0##M##", "##", new RelativeSizeSpan(0.5f));
		tv.setText(value);
		
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(23 * mLowDensityFactor);
		tv.setTypeface(typeface);
	}

	/**
	 * The nine offsets lie roughly on a circle of radius 90 at 30-degree steps, from lower left up
	 * through the top (0, -90) and down to lower right; negative Y is up.
	 */
	private void positionGaugeLabels(Context context)
	{
		positionGaugeLabel(mGaugeReading0, -78.0f, 45.0f);
		positionGaugeLabel(mGaugeReading1, -90f, 0f);
		positionGaugeLabel(mGaugeReading2, -78.0f, -45.0f);
		positionGaugeLabel(mGaugeReading3, -45, -78.0f);
		positionGaugeLabel(mGaugeReading4, -0, -90f);
		positionGaugeLabel(mGaugeReading5, 45, -78.0f);
		positionGaugeLabel(mGaugeReading6, 78.0f, -45.0f);
		positionGaugeLabel(mGaugeReading7, 90f, 0f);
		positionGaugeLabel(mGaugeReading8, 78.0f, 45.0f);
	}
	
	private void positionGaugeLabel(TextView tv, float originalX, float originalY)
	{
		// Offset of the label from the gauge center, scaled to the current gauge size
		float x = mDensity * (originalX * mScale) * mLowDensityFactor * GaugePositionScaler;
		// Same scaling as x; e.g. at density 2 and mScale 1, an offset of -90 becomes -90*2*0.85 =
		// -153 px.
		float y = mDensity * (originalY * mScale) * mLowDensityFactor * GaugePositionScaler;
		
		// In view coordinates X increases left to right while Y increases from top to bottom
		
		try {
			int gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			
			// Each label box is 65 x 33 scaled units; at density 2 that is 130 x 66 px.
			float readingLabelWidth = (65 * mDensity) * mLowDensityFactor;
			float readingLabelHeight = (33 * mDensity) * mLowDensityFactor;
			
			float xOffset = 0;
			float yOffset = 0;
			
			// Branches on the vertical offset: bottom labels (y 45), side labels (y 0), upper
			// diagonals (y -45), near-top labels (y -78) and the top label (y -90), each nudging
			// the box up by a share of its height.
			if (originalY >= 18.0f)
			{	
				
				gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				xOffset = 0;
				yOffset = -0.10f * readingLabelHeight;
			}
			else if (originalY >= -25.0f)
			{
				xOffset = -0.20f;
				yOffset = -0.05f * readingLabelHeight;
				gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			}
			else if (originalY >= -60.0f)
			{
				xOffset = -0.20f * readingLabelWidth;
				yOffset = -0.08f * readingLabelHeight;
				gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			}
			else if (originalY >= -81.0f)
			{
				xOffset = -0.20f * readingLabelWidth;
				yOffset = -0.20f * readingLabelHeight;
				gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			}
			else
			{
				// The top label is shifted left by 45% of its width and centered, so its text sits
				// over the point.
				xOffset = -0.45f * readingLabelWidth;
				yOffset = -0.20f * readingLabelHeight;
				gravity = Gravity.CENTER;
			}
			
			if (originalY == -0.95f && (originalX == 0.00f))
			{
				gravity = Gravity.CENTER;
			} 
			
			// Labels on the right half are right-aligned and mirrored
			if (originalX > 0.0f)
			{
				// Mirrors the left-side offset and moves the box left by 90% of its width so its
				// right edge lies near the point; e.g. width 130 and xOffset -26 give 26 - 130 +
				// 13 = -91.
				xOffset = (-1.0f * xOffset) - readingLabelWidth + (0.10f * readingLabelWidth);
				gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			}
			
			// These coordinates are relative to mGaugeReadings, which onLayout places 5 px above
			// this view.
			float left = mCenterX + x + xOffset;
			float top = mCenterY + y + yOffset;
	
			tv.layout((int) left, (int)top, (int)(left + readingLabelWidth), (int)(top + readingLabelHeight));
			tv.setGravity(gravity);
		} catch (Exception ex) {
			Log.e(LOGTAG, "Error adding label to gauge readings", ex);
		}
	}

	/**
	 * Each table holds nine {angle, speed} rows matching the nine dial labels in order, with
	 * speeds in speed/128 units. kbps and Mbps share one table because their labels match, and the
	 * kBps speeds are eight times the kB/s label, e.g. 800 for "100".
	 */
	private static void setGaugeIncrementsMapping(SpeedUnit speedUnit)
	{
		 switch (speedUnit)
		 {
			 case kbps:
			 case Mbps:
				 mGaugeSpeedsAndAngles = new int[][]{{-123,0},{-90,1024},{-60,2560},{-30,5120},{0,10240},{30,15360},{60,20480},{90,51200},{123,102400}};
				 break;
				
			 case kBps:
				 mGaugeSpeedsAndAngles = new int[][]{{-123,0},{-90,80},{-60,160},{-30,400},{0,800},{30,4000},{60,8000},{90,12000},{123,16000}};
				 break;
		 }
	}

	/**
	 * Interpolates linearly within the first row whose speed exceeds the reading; speed/128 equals
	 * speed*8/1024, the kbps conversion getSpeedText uses. E.g. speed 983040 gives 7680, the
	 * bounding rows are {-30, 5120} and {0, 10240}, so the angle is -30 + (2560/5120)*30 = -15.
	 * Readings at or above the last row return 123, and the table must already be set.
	 */
	private static float getGaugeAngle(int speed)
	{
		// Integer division truncates, so speeds under 128 map to 0; a negative result still falls
		// in the first segment and yields an angle below -123.
		int kbpsSpeed = speed / 128;
		float angle = 0f;
		for (int i=1; i < mGaugeSpeedsAndAngles.length; i++)
		{
			float upperSpeed = mGaugeSpeedsAndAngles[i][GAUGESPEEDANDANGLES_SPEED_INDEX];
			if(kbpsSpeed < upperSpeed)
			{
				float lowerSpeed = mGaugeSpeedsAndAngles[i-1][GAUGESPEEDANDANGLES_SPEED_INDEX];
				float upperAngle = mGaugeSpeedsAndAngles[i][GAUGESPEEDANDANGLES_ANGLE_INDEX];				
				float lowerAngle = mGaugeSpeedsAndAngles[i-1][GAUGESPEEDANDANGLES_ANGLE_INDEX];
				
				angle = lowerAngle + ((kbpsSpeed - lowerSpeed) / (upperSpeed - lowerSpeed)) * (upperAngle - lowerAngle);
				return angle;
			}
		}
		
		// The reading is beyond the top of the scale
		angle = mGaugeSpeedsAndAngles[mGaugeSpeedsAndAngles.length - 1][GAUGESPEEDANDANGLES_ANGLE_INDEX];
		return angle;
	}

	
	/**
	 * Only mGaugeReadings' visibility is checked; the three views are shown together on the first
	 * call, then reset(null) snaps the needle back to rest.
	 */
	public void setSpeedTestStarting()
	{
		if(mGaugeReadings.getVisibility() != View.VISIBLE)
		{
			mReadingLabel.setVisibility(View.VISIBLE);
			mGaugeReadings.setVisibility(View.VISIBLE);
			mUnitText.setVisibility(View.VISIBLE);
		}
		
		this.reset(null);
	}
	
	/**
	 * Stores the raw speed so onLayout and setSpeedUnit can re-aim the needle later; the needle
	 * jumps without animation.
	 */
	public void setSpeed(int speed)
	{
		mSpeed = speed;
		
		setSpeedText(mSpeed);
		
		float angle = getGaugeAngle(speed);
		rotateNeedle(angle, null);
	}
	
	/**
	 * Applies only the difference from mGaugeAngle, since postRotate adds to the existing
	 * rotation. With a runnable the turn is split into ten equal steps, e.g. 0 to -123 gives -12.3
	 * each, and each step calls back here with null. When the angle is unchanged the runnable runs
	 * at once, on the calling thread.
	 */
	private void rotateNeedle(float newAngle, Runnable onCompleteRunnable)
	{
		if(mGaugeAngle != newAngle)
		{
			if(onCompleteRunnable == null)
			{
				// Going from mGaugeAngle to newAngle
				mGaugeNeedleMatrix.postRotate(newAngle - mGaugeAngle , mPivotX, mPivotY);
				
				mGaugeNeedle.setImageMatrix(mGaugeNeedleMatrix);
				
				mGaugeAngle = newAngle;
			}
			else
			{
				int count = 10;
				float diff = newAngle - mGaugeAngle;
				float angleStepSize = diff / count;
				
				// A new handler per animation; its default constructor binds to the calling
				// thread's Looper, so this path must run on a thread that has one, such as the UI
				// thread.
				RotateHandler rotateHandler = new RotateHandler();
					
				rotateHandler.setStartAngleAndAngleStep(mGaugeAngle, angleStepSize, count, onCompleteRunnable);
				
				rotateHandler.start();
			}
		}
		else
		{
			if(onCompleteRunnable != null)
			{
				onCompleteRunnable.run();
			}
		}
	}
	
	protected void setSpeedText(int speed)
	{
		if(mReadingLabel != null)
		{
			String speedText = getSpeedText(speed);
			
			mReadingLabel.setText(speedText);
		}
	}
	
	/**
	 * Converts a raw speed into the unit's figure; e.g. 1310720 gives "10240" for kbps, "10.00"
	 * for Mbps and "1280.0" for kBps. A unit matching no case returns null.
	 */
	public static String getSpeedText(int speed, SpeedUnit speedUnit) {
		float convertedSpeedFloat;
		String speedText = null;
		
		switch (speedUnit) {
		case kbps:
			convertedSpeedFloat = speed * 8.0f / 1024;
			speedText = mZeroPlaceFormat.format(convertedSpeedFloat);
			break;

		case Mbps:
			convertedSpeedFloat = speed * 8.0f / 1024 / 1024;
			speedText = mTwoPlaceFormat.format(convertedSpeedFloat);
			break;

		case kBps:
			convertedSpeedFloat = speed / 1024.0f;
			speedText = mOnePlaceFormat.format(convertedSpeedFloat);
			break;
		}

		return speedText;
	}
	
	public String getSpeedText(int speed)
	{
		return getSpeedText(speed, mSpeedUnit);
	}
	
	public int getSpeedUnitInt()
	{
		 return getSpeedUnitInt(mSpeedUnit);
	}
	
	/**
	 * Numeric code for a unit: 0 kbps, 1 Mbps, 2 kBps, -1 otherwise.
	 */
	public static int getSpeedUnitInt(SpeedUnit speedUnit)
	{
		int speedUnitInt;
		
		switch(speedUnit)
		{
			case kbps:
				speedUnitInt = 0;
				break;
			case Mbps:
				speedUnitInt = 1;
				break;
			case kBps:
				speedUnitInt = 2;
				break;
			default:
				speedUnitInt = -1;
				break;
		}
		
		return speedUnitInt;
	}

	/**
	 * kbps and Mbps share "M"-suffixed labels with the suffix at 75% size, while kBps uses plain
	 * numbers; the nine labels must already exist, which setupView ensures before calling
	 * setSpeedUnit.
	 */
	private void setGaugeReadings(SpeedUnit speedUnit)
	{
		switch (speedUnit)
		{
			 case kbps:
			 case Mbps:
				 mGaugeReading0.setText("0");
				 CharSequence mb1 = setSpanBetweenTokens("1##M##", "##", new RelativeSizeSpan(SUFFIX_RELATIVE_SIZE));
				 mGaugeReading1.setText(mb1);
				 CharSequence mb2half = setSpanBetweenTokens("2.5##M##", "##", new RelativeSizeSpan(SUFFIX_RELATIVE_SIZE));
				 mGaugeReading2.setText(mb2half);
				 
				 CharSequence mb5 = setSpanBetweenTokens("5##M##", "##", new RelativeSizeSpan(SUFFIX_RELATIVE_SIZE));
				 mGaugeReading3.setText(mb5);

				 CharSequence mb10 = setSpanBetweenTokens("10##M##", "##", new RelativeSizeSpan(SUFFIX_RELATIVE_SIZE));
				 mGaugeReading4.setText(mb10);

				 CharSequence mb15 = setSpanBetweenTokens("15##M##", "##", new RelativeSizeSpan(SUFFIX_RELATIVE_SIZE));
				 mGaugeReading5.setText(mb15);

				 CharSequence mb20 = setSpanBetweenTokens("20##M##", "##", new RelativeSizeSpan(SUFFIX_RELATIVE_SIZE));
				 mGaugeReading6.setText(mb20);

				 CharSequence mb50 = setSpanBetweenTokens("50##M##", "##", new RelativeSizeSpan(SUFFIX_RELATIVE_SIZE));
				 mGaugeReading7.setText(mb50);

				 CharSequence mb100 = setSpanBetweenTokens("100##M##", "##", new RelativeSizeSpan(SUFFIX_RELATIVE_SIZE));
				 mGaugeReading8.setText(mb100);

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

	public SpeedUnit getSpeedUnit()
	{
		return mSpeedUnit;
	}
	
	/**
	 * Returns an empty string when the unit matches no case.
	 */
	public static String getSpeedUnitText(SpeedUnit speedUnit)
	{
		String speedUnitText = "";
		
		switch(speedUnit)
		{
			case kbps:
				speedUnitText = SpeedTestApplication.getInstance().getString(R.string.kbps);
				break;
			case Mbps:
				speedUnitText = SpeedTestApplication.getInstance().getString(R.string.mbps);
				break;
			case kBps:
				speedUnitText = SpeedTestApplication.getInstance().getString(R.string.kb_s);
				break;
		}
		
		return speedUnitText;
	}
	
	public String getSpeedUnitText()
	{
		return getSpeedUnitText(mSpeedUnit);
	}
	
	/**
	 * Order matters: the table is swapped before setSpeed re-aims the needle at the unchanged
	 * mSpeed and reformats the reading in the new unit.
	 */
	public void setSpeedUnit(SpeedUnit speedUnit)
	{
		mSpeedUnit = speedUnit;
		
		setGaugeIncrementsMapping(speedUnit);
		
		// Labels 0 to 8
		setGaugeReadings(speedUnit);
		
		setSpeed(mSpeed);
		
		if(mUnitText != null)
		{
			switch (speedUnit) {
			case kbps:
				mUnitText.setText(SpeedTestApplication.getInstance().getString(R.string.kbps));
				break;

			case Mbps:
				mUnitText.setText(SpeedTestApplication.getInstance().getString(R.string.mbps));
				break;

			case kBps:
				mUnitText.setText(SpeedTestApplication.getInstance().getString(R.string.kb_s));
				break;
			}
		}
	}
	
	/**
	 * Drives the animated sweep: each message advances mIndex and turns the needle by one step,
	 * repeating every 10 ms until mCount steps have run, then posts the completion runnable 50 ms
	 * later.
	 */
	private class RotateHandler extends Handler {
		private float mAngleStep = 0.0f;
		private float mStartAngle = 0.0f;
		private float mCurrentAngle = 0.0f;
		private int mCount = 10;
		/**
		 * Starts at -1 so the first message makes it 0; messages 0 to mCount-1 rotate and the next
		 * one finishes.
		 */
		private int mIndex = -1;
		private Runnable mOnCompleteHandler = null;
		
		public void setStartAngleAndAngleStep(float startAngle, float angleStepSize, int count, Runnable onCompleteHandler)
		{
			mCount = count;
			mStartAngle = startAngle; // Note this is not used - it is assumed to be handled by mCurrentAngle
			mCurrentAngle = startAngle;
			mAngleStep = angleStepSize;
			mOnCompleteHandler = onCompleteHandler;
		}
		
		@Override
		public void handleMessage(Message msg) {
		    super.handleMessage(msg);
		    
		    
		    mIndex++;
		    
		    if(mIndex < mCount)
		    {
		    	// Accumulates the float steps; rotateNeedle turns only by the gap from mGaugeAngle
		    	// and then sets mGaugeAngle to this value.
		    	mCurrentAngle = mCurrentAngle + mAngleStep;
		    	rotateNeedle(mCurrentAngle, null);
		    	// Wait for 10 milliseconds before the next step
		    	sendMessageDelayed(Message.obtain(), 10);
		    }
		    else
		    {
		    	if(mOnCompleteHandler != null)
		    	{
		    		// Wait for 50 milliseconds before running the completion callback
		    		this.postDelayed(mOnCompleteHandler, 50);
		    	}
		    }
		    
		}
	            
		/**
		 * Schedules the first step; with ten steps the last rotation lands about 100 ms in and the
		 * callback about 160 ms after start.
		 */
		private void start()
		{
			// Wait for 10 milliseconds before the first step
			sendMessageDelayed(Message.obtain(), 10);
		}
	}
}

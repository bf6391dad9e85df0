/*
 * SpeedTestView controls the main speed-test screen but is not a View itself. It looks up widgets
 * in the parent activity's content view and drives them as the test moves through its phases. The
 * caller is expected to use it in this order: reset, then startTest, then setActiveTest at each
 * phase change, with setProgress and setDownloadValue/setUploadValue for live readings. After that
 * come the setResult*Value methods, which fill in final figures and lower the matching door, and
 * finally setTestComplete. Each door stores its position as an Integer tag, so every door slides
 * at most once in each direction between state changes. showMessage and showFailedMessage hide the
 * test panel and show plain text instead.
 */
package com.dranenor.adslzonespeedtest;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.dranenor.speedtestengine.SpeedUnit;

public class SpeedTestView implements View.OnClickListener,
		AdWhirlLayout.AdWhirlInterface {
	public static final String LOGTAG = "SpeedTestView";

	public static final boolean LOGGING = true;
	/**
	 * This is an opaque ARGB colour, used for the completed part of the status progress bar.
	 */
	private static final int TINT_COLOR = 0xff279bfc;

	protected Activity mParentActivity = null;
	protected ImageView mLogo = null;
	protected RelativeLayout mButtonArea = null;
	protected TextView mMessageLabel = null;
	protected Button mBeginButton = null;
	protected Button mRestartButton = null;
	protected RelativeLayout mSpeedTestPanel = null;
	protected GaugeView mGaugeView = null;
	protected TextView mIpLabel = null;
	protected TextView mIpValueLabel = null;
	protected TextView mServerLabel = null;
	protected TextView mServerValueLabel = null;
	protected RelativeLayout mSpeedActivityView = null;
	protected RelativeLayout mStatusPanel = null;
	protected ProgressView mStatusProgress = null;
	protected TextView mStatusLabel = null;
	protected RelativeLayout mResultsPanel = null;
	protected TextView mResultsDownloadValue = null;
	protected TextView mResultsUploadValue = null;
	protected TextView mResultsPingValue = null;
	protected ImageView mPingDoor = null;
	protected ImageView mDownloadDoor = null;
	protected ImageView mUploadDoor = null;
	protected TextView mResultsDownloadUnit = null;
	protected TextView mResultsUploadUnit = null;
	protected Button mTabButtonSettings = null;
	protected Button mTabButtonResults = null;
	protected LinearLayout mAdView = null;
	protected ImageButton mTwitterButton = null;

	/**
	 * This holds the phase last passed to setActiveTest. reset() sets it back to None so the next
	 * phase is always set up.
	 */
	protected SpeedTestActivity.TestType mCurrentTestType = SpeedTestActivity.TestType.None;
	
	/**
	 * The delegate supplies the tweet text. When it is null, the Twitter screen starts without a
	 * start message.
	 */
	private TwitterDelegate mDelegate = null;
	
	/**
	 * The parent activity must already have called setContentView with a layout that contains
	 * every id used here. Otherwise findViewById returns null and the following calls throw.
	 */
	public SpeedTestView(Activity parentActivity) {
		mParentActivity = parentActivity;
		mLogo = (ImageView) parentActivity.findViewById(R.id.logo);
		mButtonArea = (RelativeLayout) parentActivity
				.findViewById(R.id.buttonarea);
		mButtonArea.setVisibility(View.VISIBLE);
		mMessageLabel = (TextView) parentActivity
				.findViewById(R.id.messagelabel);
		mMessageLabel.setVisibility(View.VISIBLE);
		mBeginButton = (Button) parentActivity.findViewById(R.id.beginbutton);
		mBeginButton.setVisibility(View.INVISIBLE);
		mRestartButton = (Button) parentActivity
				.findViewById(R.id.restartbutton);
		mRestartButton.setVisibility(View.INVISIBLE);
		mSpeedTestPanel = (RelativeLayout) parentActivity
				.findViewById(R.id.speedtestpanel);
		mSpeedTestPanel.setVisibility(View.INVISIBLE);
		mGaugeView = (GaugeView) parentActivity.findViewById(R.id.gaugeview);
		mIpLabel = (TextView) parentActivity.findViewById(R.id.iplabel);
		mIpValueLabel = (TextView) parentActivity
				.findViewById(R.id.ipvaluelabel);
		mServerLabel = (TextView) parentActivity.findViewById(R.id.serverlabel);
		mServerValueLabel = (TextView) parentActivity
				.findViewById(R.id.servervaluelabel);
		mSpeedActivityView = (RelativeLayout) parentActivity
				.findViewById(R.id.speedactivityview);
		mStatusPanel = (RelativeLayout) parentActivity
				.findViewById(R.id.statuspanel);
		mStatusProgress = (ProgressView) parentActivity
				.findViewById(R.id.statusprogress);
		mStatusProgress.setCompletedColor(TINT_COLOR);
		mStatusLabel = (TextView) parentActivity.findViewById(R.id.statuslabel);
		mResultsPanel = (RelativeLayout) parentActivity
				.findViewById(R.id.resultspanel);
		mResultsDownloadValue = (TextView) parentActivity
				.findViewById(R.id.resultsdownloadvalue);
		mResultsUploadValue = (TextView) parentActivity
				.findViewById(R.id.resultsuploadvalue);
		mResultsPingValue = (TextView) parentActivity
				.findViewById(R.id.resultspingvalue);
		mResultsDownloadUnit = (TextView) parentActivity
				.findViewById(R.id.resultsdownloadunit);
		mResultsUploadUnit = (TextView) parentActivity
				.findViewById(R.id.resultsuploadunit);
		mTwitterButton = (ImageButton) parentActivity
				.findViewById(R.id.twitter);
		mTwitterButton.setVisibility(View.INVISIBLE);
		mTwitterButton.setOnClickListener(this);

		// Doors
		mPingDoor = (ImageView) parentActivity.findViewById(R.id.pingdoor);
		mDownloadDoor = (ImageView) parentActivity
				.findViewById(R.id.downloaddoor);
		mUploadDoor = (ImageView) parentActivity.findViewById(R.id.uploaddoor);
		// The tags must be set before either door animation runs, because both methods unbox the
		// tag as an Integer and an untagged door would throw.
		mPingDoor.setTag(DOOR_STATE_IN_POSITION);
		mDownloadDoor.setTag(DOOR_STATE_IN_POSITION);
		mUploadDoor.setTag(DOOR_STATE_IN_POSITION);

		// Tab bar buttons
		mTabButtonSettings = (Button) parentActivity
				.findViewById(R.id.tabbutton_settings);
		mTabButtonSettings.setOnClickListener(this);
		mTabButtonResults = (Button) parentActivity
				.findViewById(R.id.tabbutton_results);
		mTabButtonResults.setOnClickListener(this);

		configureAdWhirl();
	}

	/**
	 * Initialize the AdWhirl banner ad
	 */
	private void configureAdWhirl() {

		// Ad configuration expires after 1000 * 60 * 5 = 300000 ms, which is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);

		AdWhirlLayout adLayout = (AdWhirlLayout) mParentActivity
				.findViewById(R.id.adwhirl_layout);


		// Adjust ad size based on display density
		int szWidth = 320;
		int szHeight = 52;
		final float density = mParentActivity.getResources().getDisplayMetrics().density;

		// Configure the ad
		adLayout.setAdWhirlInterface(this);
		// The 320x52 dip ad size is converted to pixels. For example, density 1.5 gives 480x78.
		adLayout.setMaxWidth((int) (szWidth * density));
		adLayout.setMaxHeight((int) (szHeight * density));
	}

	public void reset(boolean animated) {

		if (LOGGING)
			Log.v(LOGTAG, "Reset SpeedTestView");

		mSpeedTestPanel.setVisibility(View.VISIBLE);
		mMessageLabel.setVisibility(View.INVISIBLE);

		// Setting the phase back to None makes setActiveTest act on the first phase, even if it
		// matches the phase of the previous run.
		mCurrentTestType = SpeedTestActivity.TestType.None;

		mGaugeView.setSpeed(0);
	}

	public void startTest(boolean animated, Runnable runWhenComplete) {

		mMessageLabel.setVisibility(View.INVISIBLE);
		mBeginButton.setVisibility(View.INVISIBLE);
		mRestartButton.setVisibility(View.INVISIBLE);
		mTwitterButton.setVisibility(View.INVISIBLE);
		mSpeedTestPanel.setVisibility(View.VISIBLE);

		// Only doors lowered by an earlier result slide back up. Doors still in position are left
		// alone.
		animateDoorUpwards(mPingDoor);
		animateDoorUpwards(mDownloadDoor);
		animateDoorUpwards(mUploadDoor);

		mGaugeView.setSpeedTestStarting();		
		
		// The runnable runs synchronously, right after the animations are started, not when they
		// finish.
		if (runWhenComplete != null) {
			runWhenComplete.run();
		}
	}

	public void setActiveTest(SpeedTestActivity.TestType testType) {

		// Repeated calls with the same phase do nothing, so this method can be called on every
		// progress update.
		if (testType != mCurrentTestType) {
			mSpeedTestPanel.setVisibility(View.VISIBLE);			
			mCurrentTestType = testType;
			switch (testType) {
			case Latency:
				if (LOGGING)
					Log.v(LOGTAG, "Active test Latency");
				mGaugeView.setVisibility(View.VISIBLE);

				// Show an animation on the gauge to indicate testing is occurring
				AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 0.4f);
				fadeIn.setDuration(100);
				fadeIn.setFillAfter(true);
				mGaugeView.startAnimation(fadeIn);

				mStatusLabel.setText(mParentActivity
						.getString(R.string.testing_latency));
				
				break;

			case Download:
				mGaugeView.setVisibility(View.VISIBLE);

				// This animation takes the gauge from the 40% level left by the latency phase back
				// to full opacity.
				AlphaAnimation fadeOut = new AlphaAnimation(0.4f, 1.0f);
				fadeOut.setDuration(100);
				fadeOut.setFillAfter(true);
				mGaugeView.startAnimation(fadeOut);

				mStatusLabel.setText(mParentActivity
						.getString(R.string.testing_download));
				// The bar fills right to left during download, and left to right during upload and
				// the throttling check.
				mStatusProgress.setDirection(ProgressView.Direction.RightToLeft);
				break;
			case Upload:
				mGaugeView.setVisibility(View.VISIBLE);
				mStatusLabel.setText(mParentActivity
						.getString(R.string.testing_upload));
				mStatusProgress.setDirection(ProgressView.Direction.LeftToRight);
				break;
			case ThrottlingCheck:
				mGaugeView.setVisibility(View.VISIBLE);
				AlphaAnimation fadeIn2 = new AlphaAnimation(0.0f, 0.4f);
				fadeIn2.setDuration(100);
				fadeIn2.setFillAfter(true);
				mGaugeView.startAnimation(fadeIn2);
				mStatusLabel.setText("Checking throttling delay");
				mStatusProgress.setDirection(ProgressView.Direction.LeftToRight);
				// Only the throttling check clears the progress bar when its phase starts. The
				// other phases keep the previous value until setProgress is called.
				mStatusProgress.setPercentComplete(0);
				break;
			}
		}
	}

	public void setTestComplete() {
		mStatusLabel.setText(mParentActivity.getString(R.string.complete));
		// setPercentComplete takes a fraction (see setProgress), so 0 empties the bar.
		mStatusProgress.setPercentComplete(0);

		mRestartButton.setVisibility(View.VISIBLE);
		mTwitterButton.setVisibility(View.VISIBLE);

		mGaugeView.setSpeed(0);
	}

	public void setSpeedUnit(SpeedUnit unit) {
		mGaugeView.setSpeedUnit(unit);
		// The unit labels take their text from the gauge after its unit changes, so they always
		// match the gauge.
		mResultsDownloadUnit.setText(mGaugeView.getSpeedUnitText());
		mResultsUploadUnit.setText(mGaugeView.getSpeedUnitText());
	}

	public SpeedUnit getSpeedUnit() {
		return mGaugeView.getSpeedUnit();
	}

	public GaugeView getGaugeView() {
		return mGaugeView;
	}

	public void setProgress(int val) {
		// The incoming percentage becomes a fraction. For example, 75 becomes 0.75.
		mStatusProgress.setPercentComplete(val / 100.0f);
	}

	public void setBeginClickListener(View.OnClickListener l) {
		mBeginButton.setOnClickListener(l);
	}

	public void setRestartClickListener(View.OnClickListener l) {
		mRestartButton.setOnClickListener(l);
	}

	public void setResultDownloadValue(String downloadValue,
			Runnable onCompleteRunnable) {
		mResultsDownloadValue.setText(downloadValue);
		// With a null runnable, only the text is updated. A non-null runnable also lowers the door
		// and is handed to the gauge's reset.
		if (onCompleteRunnable != null) {
			animateDoorDownwards(mDownloadDoor);
			mGaugeView.reset(onCompleteRunnable);
		}
	}

	public void setDownloadValue(int downloadVal) {
		mGaugeView.setSpeed(downloadVal);
	}
	
	public void setUploadValue(int uploadVal) {
		mGaugeView.setSpeed(uploadVal);
	}

	public void setResultUploadValue(String uploadValue,
			Runnable onCompleteRunnable) {
		mResultsUploadValue.setText(uploadValue);
		if (onCompleteRunnable != null) {
			animateDoorDownwards(mUploadDoor);
			mGaugeView.reset(onCompleteRunnable);
		}
	}

	public void setResultPingValue(String pingValue,
			Runnable onCompleteRunnable) {
		// A null ping value leaves the label and door untouched, but the runnable still runs
		// immediately.
		if (pingValue != null) {
			mResultsPingValue.setText(pingValue);
			animateDoorDownwards(mPingDoor);
		}
		if (onCompleteRunnable != null) {
			onCompleteRunnable.run();
		}
	}

	/**
	 * These are the values stored in each door's tag. A door starts IN_POSITION and becomes BELOW
	 * once its result is shown.
	 */
	private static final int DOOR_STATE_BELOW = 0;
	private static final int DOOR_STATE_IN_POSITION = 1;

	private void animateDoorDownwards(ImageView door) {
		// Checking the tag makes this step idempotent: a door already below is not animated again.
		if (((Integer) door.getTag()) != DOOR_STATE_BELOW) {
			door.setTag(DOOR_STATE_BELOW);
			Log.v(LOGTAG, "Animating door downwards");
			// The door slides down by its own height. setFillAfter keeps it there, because the
			// view's laid-out position does not change.
			float toYDelta = door.getHeight();
			TranslateAnimation anim = new TranslateAnimation(
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, toYDelta);
			anim.setDuration(300);
			anim.setFillAfter(true);
			door.startAnimation(anim);
		}
	}

	private void animateDoorUpwards(ImageView door) {
		if (((Integer) door.getTag()) == DOOR_STATE_BELOW) {
			door.setTag(DOOR_STATE_IN_POSITION);
			Log.v(LOGTAG, "Animating door upwards");
			float toYDelta = 0;
			// The animation starts from below, where the door rested one height down, and slides
			// back to the door's laid-out position.
			TranslateAnimation anim = new TranslateAnimation(
					Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
					Animation.ABSOLUTE, door.getHeight(),
					Animation.ABSOLUTE, toYDelta);
			anim.setDuration(300);
			anim.setFillAfter(true);
			door.startAnimation(anim);
		}
	}

	public void setSpeedTestReady() {
		// Nothing changes when the begin button is already visible, including the message label.
		if (mBeginButton.getVisibility() == View.INVISIBLE) {
			mBeginButton.setVisibility(View.VISIBLE);
			mMessageLabel.setVisibility(View.INVISIBLE);
			mRestartButton.setVisibility(View.INVISIBLE);
			mTwitterButton.setVisibility(View.INVISIBLE);
		}
	}

	public void setServerValue(String value) {
		mServerValueLabel.setText(value);
	}
	
	public void setPingValue(int pingVal) {
	}
	
	private void setPingProgressCallback(Runnable runnable) {
	}

	public void showMessage(String message) {
		// Unlike showFailedMessage, this method leaves the restart button as it is, so it offers
		// no way to retry on its own.
		mSpeedTestPanel.setVisibility(View.INVISIBLE);
		mBeginButton.setVisibility(View.INVISIBLE);
		mMessageLabel.setVisibility(View.VISIBLE);
		mMessageLabel.setText(message);
	}

	public void showFailedMessage(String message) {
		mSpeedTestPanel.setVisibility(View.INVISIBLE);
		mRestartButton.setVisibility(View.VISIBLE);
		mBeginButton.setVisibility(View.INVISIBLE);
		mMessageLabel.setVisibility(View.VISIBLE);
		mMessageLabel.setText(message);
	}

	public void setIpAddress(String ipAddress) {
		mIpValueLabel.setText(ipAddress);
	}

	public void onClick(View view) {
		// One listener serves three views, told apart by identity. Clicks from any other view are
		// ignored.
		if (view.equals(mTabButtonSettings)) {
			Intent settingsActivityIntent = new Intent(mParentActivity,
					SettingsActivity.class);
			mParentActivity.startActivity(settingsActivityIntent);
		} else if (view.equals(mTabButtonResults)) {
			Intent resultsActivityIntent = new Intent(mParentActivity,
					ResultsActivity.class);
			mParentActivity.startActivity(resultsActivityIntent);
		} else if (view.equals(mTwitterButton)) {
			Intent twitterActivityIntent = new Intent(mParentActivity,
					TwitterActivity.class);
			// The start-message extra is added only when a delegate has been set.
			if (mDelegate != null) {
				twitterActivityIntent.putExtra(TwitterActivity.EXTRA_START_MESSAGE,
						mDelegate.twitterMessage());
			}
			mParentActivity.startActivity(twitterActivityIntent);
		}
	}

	public void setStatusLabel(String status) {
		mStatusLabel.setText(status);
	}

	/**
	 * Callbacks from the advertisement framework
	 */
	public void adWhirlGeneric() {
	}

	public void setTwitterDelegate(TwitterDelegate delegate) {
		mDelegate = delegate;
	}
}

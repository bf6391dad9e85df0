/*
 * This Application subclass runs once per process, before any activity. onCreate opens the
 * SpeedTestDB database if it is not already open, then derives sizing values from the display
 * metrics. Only after that does it publish itself in the static sInstance. Other code reads
 * density, scale factor and max height through getInstance(). getDeviceId_2 dereferences
 * sInstance, so it must not be called before onCreate has run. The EULA and exit flags live only
 * in memory and start as false in every new process.
 */
package com.dranenor.adslzonespeedtest;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dranenor.speedtestengine.SpeedTestDB;

public class SpeedTestApplication extends Application {

	public static final String CUSTOMER_ID = "CUSTOMER_ID_PLACEHOLDER";
	public static final String CONFIG_URL = "http://speedtest.example/mobile-config.php?customer_id="
			+ CUSTOMER_ID;

	public static final boolean DEBUGGING = false;

	public static final String LOGTAG = "SpeedTestApplication";

	private static SpeedTestApplication sInstance = null;

	private Context mContext = null;
	private float mDensity = 1.0f;
	private int mMaxHeight = -1;
	private float mDensityScaleDiff = 1.0f;
	private boolean mExitingApp = false;
	private boolean mEulaAccepted = false;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();

		// Take care of opening the database early in the apps life cycle
		if (!SpeedTestDB.isOpen()) {
			SpeedTestDB.openDatabase(mContext);
		}

		DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
		mDensity = metrics.density;

		// A height of 570 dips is converted to pixels. For example, at density 2.0 this gives 1140
		// px.
		mMaxHeight = (int) (570 * mDensity);

		// The shorter screen side is used, so the result is the same in portrait and landscape.
		int widthHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
		float widthHeightDips = widthHeight / mDensity;

		// Scale relative to a 320dip-wide screen for screens up to 360dip
		if (widthHeightDips <= 360 && widthHeightDips != 320) {
			mDensityScaleDiff = widthHeightDips / 320.0f;
		} else {
			mDensityScaleDiff = 1.0f;
		}

		// sInstance is assigned last, so getInstance() returns null until the database is open and
		// the sizes are computed.
		sInstance = this;
	}

	public float getDensity() {
		return mDensity;
	}

	public float getDensityScaleDiff() {
		return mDensityScaleDiff;
	}

	public static SpeedTestApplication getInstance() {
		return sInstance;
	}

	public static String getDeviceId_2() {

		String deviceId = null;

		// Fall back to the Android ID when no telephony device ID is available
		try {
			// A failure in the telephony lookup is logged and swallowed. A null result from this
			// lookup also leads to the Android ID fallback below.
			TelephonyManager telephonyManager = (TelephonyManager) sInstance.mContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = telephonyManager.getDeviceId();
		} catch (Exception ex) {
			Log.e(LOGTAG, "Error getting device id", ex);
		}
		try {
			if (deviceId == null) {
				deviceId = Settings.Secure.getString(sInstance.mContext
						.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		} catch (Exception ex) {
			Log.e(LOGTAG, "Error getting device id", ex);
		}

		// This method never returns null: when both sources fail, it returns an empty string.
		if (deviceId == null) {
			deviceId = "";
		}

		return deviceId;
	}

	public int getMaxHeight() {
		return mMaxHeight;
	}

	public void setEulaAccepted(boolean accepted) {
		mEulaAccepted = accepted;
	}

	public boolean isEulaAccepted() {
		return mEulaAccepted;
	}

	public void setExitingApp(boolean exitingApp) {
		mExitingApp = exitingApp;
	}

	public boolean isExitingApp() {
		return mExitingApp;
	}
}

/*
 * This screen shows the settings and stores them. onCreate inflates the settings layout and
 * restores two segmented controls from integer settings. Each control writes its new index back
 * through SettingsDb as soon as the selection changes. onResume runs every time the screen becomes
 * visible and refreshes the read-only rows: the stored server name, the stored external IP, the
 * device address and the stored location. Values written by other screens therefore show up when
 * the user returns here. The change-server button is set invisible in both onCreate and onResume.
 */
package com.dranenor.adslzonespeedtest;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dranenor.speedtestengine.LatLon;
import com.dranenor.speedtestengine.ServerConfig;
import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;

public class SettingsActivity extends Activity implements View.OnClickListener {

	public static final String LOGTAG = "SettingsActivity";

	public static final String PREFS_NAME = "SpeedTestSettings";

	/**
	 * Of these keys, SPEEDUNITINDEX and HISTORYSORTORDER are written on this screen. The server,
	 * IP and location keys are only read here, in onResume.
	 */
	public static final String PREF_KEY_USE_MILES = "UseMiles";
	public static final String PREF_KEY_CURRENT_GPS_LOCATION = "myCurrentGpsLocation";
	public static final String PREF_KEY_CURRENT_IP_LOCATION = "myCurrentIpLocation";
	public static final String PREF_KEY_CURRENT_SERVER_ID = "CurrentServerId";
	public static final String PREF_KEY_TOP_SERVER_ID = "TopServerId";
	public static final String PREF_KEY_CURRENT_SERVER = "CurrentServer";
	public static final String PREF_KEY_CURRENT_SERVER_CHANGED = "CurrentServerChanged";
	public static final String PREF_KEY_HISTORYSORTORDER = "historySortOrder";
	public static final String PREF_KEY_SPEEDUNITINDEX = "speedUnitIndex";
	public static final String PREF_KEY_MY_IP = "MyIp";

	protected SharedPreferences settings = null;

	// Interface fields
	protected TextView mCurrentServerTextView = null;
	protected Button mChangeServerBtn = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		Button closeBtn = (Button) findViewById(R.id.closebutton);
		// The activity itself is the click listener, and its onClick finishes the activity for any
		// view. Only the close button should be registered with this listener.
		closeBtn.setOnClickListener(this);

		// Speed unit selector
		SegmentedControl speedUnitSelector = (SegmentedControl) findViewById(R.id.SpeedUnitControl);
		// The saved segment index is restored, with 0 (the first segment) used when nothing has
		// been stored yet.
		speedUnitSelector.setSelectedItem(SettingsDb.getSettingInt(this,
				PREF_KEY_SPEEDUNITINDEX, 0));
		speedUnitSelector
				.setOnSelectedItemChange(new SegmentedControl.OnSetSelectedItemListener() {

					// Each change is saved at once, so closing the screen needs no separate save
					// step.
					public void onChange(View v, int selectedItem) {
						SettingsDb.setSettingInt(SettingsActivity.this,
								SettingsActivity.PREF_KEY_SPEEDUNITINDEX,
								selectedItem);
					}
				});

		// History sort order selector
		SegmentedControl historyOrderSelector = (SegmentedControl) findViewById(R.id.HistorySortOrder);
		historyOrderSelector.setSelectedItem(SettingsDb.getSettingInt(this,
				PREF_KEY_HISTORYSORTORDER, 0));
		historyOrderSelector
				.setOnSelectedItemChange(new SegmentedControl.OnSetSelectedItemListener() {

					public void onChange(View v, int selectedItem) {
						SettingsDb.setSettingInt(SettingsActivity.this,
								SettingsActivity.PREF_KEY_HISTORYSORTORDER,
								selectedItem);
					}
				});

		// Change server row
		mCurrentServerTextView = (TextView) findViewById(R.id.currentserver);
		mChangeServerBtn = (Button) findViewById(R.id.changeserverbutton);
		mChangeServerBtn.setVisibility(View.INVISIBLE);
		mChangeServerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startChangeServerActivity();
			}
		});
	}

	protected void startChangeServerActivity() {
		Intent changeServerActivityIntent = new Intent(this,
				ChangeServerActivity.class);
		startActivity(changeServerActivityIntent);
	}

	/**
	 * The display rows are filled here rather than in onCreate so that values changed elsewhere,
	 * such as a newly stored server, appear after returning to this screen.
	 */
	@Override
	protected void onResume() {

		// Current server
		ServerConfig serverConfig = SettingsDb.getSettingServerConfig(this,
				PREF_KEY_CURRENT_SERVER, null);
		// "Not set" is shown both when no server config is stored and when the stored config has
		// no name.
		if (serverConfig != null && serverConfig.getName() != null) {
			mCurrentServerTextView.setText(serverConfig.getName());
		} else {
			mCurrentServerTextView.setText("Not set");
		}

		// External IP address
		TextView tv = ((TextView) findViewById(R.id.ipaddressexternal));
		tv.setText(SettingsDb.getSettingString(this, PREF_KEY_MY_IP, "unknown"));

		// Device IP
		((TextView) findViewById(R.id.ipaddress)).setText(SettingsDb
				.getLocalAddressText());

		// Get current lat and lon
		LatLon myCurrentLocation = SettingsDb.getSettingLatLon(this,
				PREF_KEY_CURRENT_GPS_LOCATION, null);
		// A stored GPS location takes priority. The IP-based location is read only when no GPS
		// location exists, and "?" is shown when neither is stored.
		if (myCurrentLocation == null) {
			myCurrentLocation = SettingsDb.getSettingLatLon(this,
					PREF_KEY_CURRENT_IP_LOCATION, null);
		}
		if (myCurrentLocation != null) {
			((TextView) findViewById(R.id.latitude)).setText(SpeedTestDB
					.getGeoFormat().format(myCurrentLocation.getLat()));
			((TextView) findViewById(R.id.longitude)).setText(SpeedTestDB
					.getGeoFormat().format(myCurrentLocation.getLon()));
		} else {
			((TextView) findViewById(R.id.latitude)).setText("?");
			((TextView) findViewById(R.id.longitude)).setText("?");
		}

		// The change server button stays hidden
		mChangeServerBtn.setVisibility(View.INVISIBLE);

		super.onResume();
	}

	@Override
	public void onClick(View view) {
		// Any click routed to this listener closes the screen, because the view argument is not
		// checked.
		finish();
	}
}

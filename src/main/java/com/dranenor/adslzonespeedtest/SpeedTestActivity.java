/*
 * Drives an Android network speed test from one screen and reports the result. On resume it
 * downloads the server list (if not done yet), picks a server from saved settings or the nearest
 * location fix, and marks the view ready. A click starts a fixed chain that nextTest advances
 * through mCurrentTestType: latency, then download, then upload. Each step starts a task whose
 * callbacks update the gauge and call nextTest again once the view has shown the result. When the
 * upload finishes, the result is posted to two HTTP endpoints in turn, then stored in SpeedTestDB
 * with the result id the second endpoint returns.
 */
package com.dranenor.adslzonespeedtest;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtestengine.ConnectionType;
import com.dranenor.speedtestengine.HttpPostTask;
import com.dranenor.speedtestengine.HttpPostTaskComplete;
import com.dranenor.speedtestengine.LatLon;
import com.dranenor.speedtestengine.RetrieveServerListTask;
import com.dranenor.speedtestengine.RetrieveServerListTaskComplete;
import com.dranenor.speedtestengine.ServerConfig;
import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.TestParameters;
import com.dranenor.speedtestengine.TestParametersLatency;
import com.dranenor.speedtestengine.TestParametersTransfer;
import com.dranenor.speedtestengine.TestResult;
import com.dranenor.speedtestengine.TestTaskCallbacks;
import com.dranenor.speedtestengine.tasks.DownloadTestTask;
import com.dranenor.speedtestengine.tasks.LatencyTestTask;
import com.dranenor.speedtestengine.tasks.TestTask;
import com.dranenor.speedtestengine.tasks.UploadTestTask;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The activity is also the click listener for the view's begin and restart buttons and the source
 * of the tweet text, so every UI entry point comes back into this class.
 */
public class SpeedTestActivity extends Activity implements View.OnClickListener,TwitterDelegate {
	protected static final String LOGTAG = "SpeedTestActivity";
	protected static final boolean AD_TEST_MODE = false;
	private static final boolean THROTTLING_ENABLED = false;
	private static final int CUSTOMER_ID = 155;
	private static final boolean PING_HIDDEN = false;
	private static final boolean PING_ENABLED = true;
	private static final int UPLOAD_TEST_LENGTH = 15000;
	private static final int DOWNLOAD_TEST_LENGTH = 15000;
	
	/**
	 * Phase of the test chain. nextTest reads the current value to decide which phase to start
	 * next, and None means no test is running.
	 */
	protected enum TestType
	{
		None,
		ThrottlingCheck,
		Latency,
		Download,
		Upload
	}
	
	protected SpeedTestView mSpeedTestView = null;
	
	/**
	 * mServerDownloadComplete is set once a server list download succeeds. onClick and
	 * prepareSpeedTest both check it to decide between fetching the list again and testing.
	 */
	protected boolean mServerDownloadComplete = false;
	/**
	 * Guards prepareSpeedTest against starting a second fetch while one is in progress;
	 * speedTestReady, showFailedMessage and the end of the upload phase clear it.
	 */
	protected boolean mCommunicationBusy = false;
	/**
	 * Once true, later retrieveServerList calls without a location skip the download entirely.
	 */
	protected boolean mServerListFetchComplete = false;

	protected ServerConfig mCurrentServerConfig = null;
	protected TestType mCurrentTestType = TestType.None;
	protected HttpPostTask mHttpPostTask = null;
	protected TestResult mTestResult = new TestResult();
	protected String mDeviceId = null;
	
	protected boolean mTestAuthenticatedComplete = false;
	protected boolean mTestAuthenticatedSuccess = false;
	
	/**
	 * Static, so it is shared by every instance of the activity. It is cleared in onPause and
	 * after the listener's fifth fix.
	 */
	private static boolean mRequestingLocationUpdates = false;

	private Timer mTimer = null;
	protected int mTestCount = 0;
	protected Handler mGaugeUpdateHandler = new Handler();
	
	protected TestTask mCurrentTestTask = null;
	protected int mPingProgressIndex = 0;
	protected ArrayList<Integer> mPingProgressList = new ArrayList<Integer>();
	/**
	 * Seconds still to show in the countdown; -1 means no countdown is running.
	 */
	private int mCountdownSecondsLeft = -1;
	private boolean mFirstUpdate = true;
	
	// Current Location
	protected Location mCurrentLocation = null;
	
	protected boolean mBeginTestBtnVisible = false;
	
	/**
	 * One callbacks object serves every test task, and it branches on mCurrentTestType. That field
	 * must be set before a task is started.
	 */
	protected SpeedTestTaskCallbacks mSpeedTestTaskCallbacks = new SpeedTestTaskCallbacks();
	
	/**
	 * Timer threads cannot touch views, so each tick is posted to the UI thread before the
	 * countdown logic runs.
	 */
	private class CountdownTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					countdownTimerFired();
				}
			});
		}
	}
	
	protected void setCurrentProgress(int progress)
	{
		mSpeedTestView.setProgress(progress);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.speedtest);
		
		View container = findViewById(R.id.container);
		Display display = getWindowManager().getDefaultDisplay();
		int height = display.getHeight();
		
		 DisplayMetrics metrics = new DisplayMetrics();
		 getWindowManager().getDefaultDisplay().getMetrics(metrics);
		 
		 ViewGroup.LayoutParams params = container.getLayoutParams();
		// Example: a display 600 pixels tall gets its container pinned to 569 pixels. A 569-pixel
		// display passes the check and keeps its layout height.
		if (height > 569.33)	// on tall displays, force container height to prevent it from growing
		{
			params.height = 569;
			container.setLayoutParams(params);
		}

		mCommunicationBusy = false;
		
		mTestAuthenticatedComplete = false;
		mTestAuthenticatedSuccess = false;
		
		mSpeedTestView = new SpeedTestView(this); 
		mSpeedTestView.setSpeedUnit(getCurrentSpeedUnitSetting());
		
		// Reading the device id can throw, for example when the permission is missing. In that
		// case mDeviceId stays null and is later sent as the "imei" field with no value.
		TelephonyManager telephonyManager = (TelephonyManager)
		        getSystemService(Context.TELEPHONY_SERVICE);
		try {
			mDeviceId = telephonyManager.getDeviceId();
		} catch (Exception e) {
			Log.e(LOGTAG, "Cannot read the device id", e);
		}
		
		mSpeedTestView.setBeginClickListener(this);
		mSpeedTestView.setRestartClickListener(this);
		mSpeedTestView.setTwitterDelegate(this);

		// The database may already be open from an earlier instance, so it is opened only once.
		if (!SpeedTestDB.isOpen())
		{
			SpeedTestDB.openDatabase(this);
		}
	}
	
	@Override
	public void onPause() {
	    super.onPause();  // Always call the superclass method first
	    
	    // Location updates are stopped while paused, and the flag is reset so that the next
	    // fetchCurrentLocation can register them again.
	    if (mLocationManager != null && mLocationListener != null)
	    {
	    	mLocationManager.removeUpdates(mLocationListener);
	    	mRequestingLocationUpdates = false;
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		prepareSpeedTest();
	}
	
	@Override
	protected void onDestroy() {
		cancelTimer();
		
		super.onDestroy();
	}
	
	/**
	 * Cancelling and nulling the timer lets startCountdown create a fresh one, because a cancelled
	 * Timer cannot schedule again.
	 */
	private void cancelTimer()
	{
		if (mTimer != null)
		{
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * Example with a delay of 3: the ticks show 3, 2, 1 and then 0. The fourth tick, four seconds
	 * after the start, cancels the timer, starts the next test and resets the counter to -1.
	 */
	private void countdownTimerFired()
	{
		Log.v(LOGTAG, "Countdown second fired");

		showCountdownValue();
		
		// The zero check comes after the display, so "Starting in 0 seconds" is shown briefly
		// before the test begins.
		if (mCountdownSecondsLeft == 0)
		{
			cancelTimer();				
			countdownComplete();
			mCountdownSecondsLeft = -1;
		}
		else
		{
			mCountdownSecondsLeft--;
		}
	}

	private void countdownComplete() {
		
		Log.v(LOGTAG, "Countdown complete");

		// starts next test
		nextTest();
	}
	
	/**
	 * The plural "s" is dropped only for exactly one second.
	 */
	private void showCountdownValue()
	{
		mSpeedTestView.setStatusLabel(String.format("Starting in %d second%s", mCountdownSecondsLeft, (mCountdownSecondsLeft==1)?"":"s"));
	}
	
	private void startCountdown(int delay)
	{
		mCountdownSecondsLeft = delay;
		mTimer = new Timer("SpeedTestActivityTimer");
		Log.v(LOGTAG,"Starting Countdown Timer");
		TimerTask task = new CountdownTimerTask();
		
		// The first tick comes one second after scheduling, not immediately.
		mTimer.schedule(task, 1000, 1000);	// tick every second
	}
	
	private ServerConfig getServer(long serverId) {
		return SpeedTestDB.getServer(serverId);
	}
	
	private ServerConfig getClosestServer(double latitude, double longitude)
	{
		return SpeedTestDB.getClosestServer(latitude, longitude);
	}
	
	/**
	 * Runs on every resume. The first time, it downloads the server list. Later, it reloads the
	 * chosen server if the settings flag says it changed, then refreshes location and readiness.
	 */
	private void prepareSpeedTest()
	{
		updateReadings();	// update unit abbrevations (in case unit has changed)
		
		// If a fetch is already running, this resume does nothing further, and the running fetch's
		// callbacks finish the preparation.
		if (!mCommunicationBusy)
		{
			mCommunicationBusy = true;
			if (!mServerDownloadComplete)
			{
				showMessage(getString(R.string.testing_network));
				retrieveServerList(null);
			}
			else
			{
				// The "CurrentServerChanged" flag is cleared right after reading, so a changed
				// server is reloaded only once.
				if (mCurrentServerConfig == null || SettingsDb.getSettingBoolean(this, "CurrentServerChanged", false))
				{
					mCurrentServerConfig = SettingsDb.getSettingServerConfig(this, "CurrentServer", null);
					SettingsDb.setSettingBoolean(this, "CurrentServerChanged", false);	// update "flag" so we'll know next time if the settings have changed
				}
				
				// update location/distance
				fetchCurrentLocation(getApplicationContext(), true);
				speedTestReady();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	
		super.onConfigurationChanged(newConfig);
		
	}
	
	
	/**
	 * Re-renders completed download and upload results in the current unit. Phases not yet
	 * completed keep their placeholder text.
	 */
	protected void updateReadings()
	{
		SpeedUnit speedUnit = getCurrentSpeedUnitSetting();
		mSpeedTestView.setSpeedUnit(speedUnit);
		
		if (mTestResult != null)
		{
			if (mTestResult.getDownloadComplete())
			{
				String speedText = mSpeedTestView.getGaugeView().getSpeedText(mTestResult.getDownload());
				mSpeedTestView.setResultDownloadValue(speedText, null);	// set total download value
			}
			if (mTestResult.getUploadComplete())
			{
				String speedText = mSpeedTestView.getGaugeView().getSpeedText(mTestResult.getUpload());
				mSpeedTestView.setResultUploadValue(speedText, null);	// set total upload value
			}
		}
	}

	private LocationManager mLocationManager;
	private LocationListener mLocationListener;
	
	/**
	 * Downloads the server list. With a null latLon it runs only until one fetch has succeeded. A
	 * non-null latLon always refetches, adding coordinates to the request.
	 */
	protected void retrieveServerList(LatLon latLon)
	{
		try
		{
			// Example: on the first resume both flags are false, so the list is fetched and the
			// completion then looks up location. A later call with coordinates refetches and then
			// re-selects the server.
			if (!mServerListFetchComplete || latLon != null)	
			{
				final RetrieveServerListTask retrieveServerListTask = new RetrieveServerListTask();
				retrieveServerListTask.setRemoveAllServersFirst(true);
				retrieveServerListTask.setCustomClientFeed(true);
			
				retrieveServerListTask.setPostExecute(new RetrieveServerListTaskComplete());
				retrieveServerListTask.getPostExecute().setRun(new Runnable() {
					 
					@Override
					public void run() {
						Boolean result = retrieveServerListTask.getPostExecute().getResult();
						
						// A null or false result leaves mServerDownloadComplete false, so the
						// Restart click in onClick retries the fetch.
						if (result != null && result == true)
						{
							mServerDownloadComplete = true;
							
							if (!mServerListFetchComplete)
							{
								// if we were downloading server list to find local server, then we should now fetch location and find local server
								fetchCurrentLocation(getApplicationContext(), false);
							}
							else
							{
								// otherwise we were using the preferred/selected server, and can continue testing other data with the server updated
								setCurrentServerConfig();
							}
							
							mServerListFetchComplete = true;
						}
						else
						{
							// frees the screen and shows Restart, which fetches the list again
							showFailedMessage("Could not download list of servers. Please check your network connection and try again.");
						}
					}
				});
				
				retrieveServerListTask.setContext(getApplicationContext());
				
				// The config request carries the fixed customer id 155 as a query parameter.
				StringBuilder sb = new StringBuilder("http://");
				sb.append("results-api.example");
				sb.append("/mobile-config.php?customer_id=");
				sb.append(CUSTOMER_ID);
				
				// Coordinates are formatted with the database's shared geo format, so they match
				// the format used for results.
				if (latLon != null)
				{
					sb.append(String.format("&lat=%s&lon=%s", SpeedTestDB.getGeoFormat().format(latLon.getLat()), SpeedTestDB.getGeoFormat().format(latLon.getLon())));
				}
				
				retrieveServerListTask.execute(new String[] { sb.toString() });
			}
		}
		catch (Exception e) {
			Log.e(LOGTAG,e.getMessage());
			showMessage("Could not download list of servers. Please check your network connection and try again.");
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {

		// Until a server list has downloaded, the button works as a retry for the fetch instead of
		// starting a test.
		if (!mServerDownloadComplete)
		{
			// re-retrieve server list
			retrieveServerList(null);
		}
		else
		{
			// A non-zero mTestCount stops speedTestReady from resetting the view to its ready
			// state after this run.
			mTestCount++;
			setCurrentServerConfig();	// re-determine the server to use before re-running a test
	
			mCurrentTestType = TestType.None;
			// Resetting to None before the view calls back makes the runnable's nextTest start
			// from the latency phase.
			mSpeedTestView.startTest(true, getThrottlingDataRunnable(mCurrentServerConfig.getServerId()) );
		}
	}
	
	/**
	 * The returned runnable just advances the chain. Because onClick set the phase to None, its
	 * first call starts latency.
	 */
	private Runnable getThrottlingDataRunnable(long serverId)
	{
		return new Runnable() {
			
			@Override
			public void run() {
				nextTest();
			}
		};
	}
	
	/**
	 * Index 0 is the default unit when no setting has been saved.
	 */
	protected SpeedUnit getCurrentSpeedUnitSetting()
	{
		return SpeedUnit.getSpeedUnit(SettingsDb.getSettingInt(this, "speedUnitIndex", 0));
	}
	
	/**
	 * Server priority: a saved preferred server, reloaded from the local database so that its
	 * fields are current, then the saved "TopServerId". If neither resolves, mCurrentServerConfig
	 * keeps its previous value.
	 */
	protected void setCurrentServerConfig()
	{
		// check for preferred server first
		ServerConfig preferredServerConfig = SettingsDb.getSettingServerConfig(this,"CurrentServer", null);
		if (preferredServerConfig != null)
		{
			// got preferred server. reload its configuration from the local db
		  preferredServerConfig = getServer(preferredServerConfig.getServerId());
		}

		if (preferredServerConfig != null)
		{
			mCurrentServerConfig = preferredServerConfig;
		}
		else
		{
			// no preferred server found. see if top server id is available
			long topServerId = SettingsDb.getSettingLong(this, "TopServerId", -1L);
			
			// -1 is the default that marks no saved top server.
			if (topServerId > -1L)
			{
				// use the previously determined top server id as long as preferred server wasn't found
				mCurrentServerConfig = getServer(topServerId);
			}
		}
	}
	
	
	/*
	 * If getting current location, location may not have changed but services may have been toggled via here,
	 * so should still notify that test is ready
	 */
	protected void fetchCurrentLocation(Context context, boolean ignoreServerConfig)
	{		
		// With ignoreServerConfig false, the server is chosen and readiness is posted before
		// location is requested. The ready state therefore does not wait for a fix, and a later
		// fix may still switch to the closest server.
		try {
			
			if (!ignoreServerConfig)
			{
				// check for preferred server first
				setCurrentServerConfig();
				
				// notify speed test is ready (if test has already run, this will be the server selected in the popup or the top server)
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						speedTestReady();
					}
				});
			}
			
			// Registration happens at most once until onPause or the fifth fix clears the flag.
			// Otherwise repeated resumes would stack duplicate listeners.
			if (!mRequestingLocationUpdates)
			{
				mRequestingLocationUpdates = true;	// make sure this can only called once at a time
						
				if (mLocationManager == null)
					mLocationManager = (LocationManager) context
							.getSystemService(Context.LOCATION_SERVICE);

				if (mLocationListener == null)
				{
					mLocationListener = new MyLocationListener();
				}
				
				
				// Both a coarse and a fine provider are registered with the same listener, so
				// fixes from either source reach onLocationChanged.
				Criteria fineCriteria = new Criteria();
				fineCriteria.setAccuracy(Criteria.ACCURACY_FINE);
				Criteria coarseCriteria = new Criteria();
				coarseCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
			
				try
				{
					// Each request sits in its own try block. If no provider matches one
					// criterion, that request fails and is logged, and the other still runs.
					mLocationManager.requestLocationUpdates(mLocationManager.getBestProvider(coarseCriteria, true), 60000, 10, mLocationListener);	// 1 minute OR 10 meters
				}
				catch (Exception e)
				{
					Log.e(LOGTAG, "Cannot find current location using triangulation", e);
				}
				
				try
				{
					mLocationManager.requestLocationUpdates(mLocationManager.getBestProvider(fineCriteria, true), 60000, 10, mLocationListener);	// 1 minute OR 10 meters
				}
				catch (Exception e)
				{
					Log.e(LOGTAG, "Cannot find current location using GPS", e);
				}
				
				
			} 
		} catch (Exception e) {
			Log.e(LOGTAG, "Cannot find location", e);
		}
	}
	
	/**
	 * A fix is saved as the GPS location (preferred by getBestLocation) and replaces the current
	 * server with the one closest to it.
	 */
	protected void currentLocationUpdated(Location location)
	{
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		
			SettingsDb.setSettingLatLon(this, "myCurrentGpsLocation", new LatLon(LatLon.Source.GPS,latitude, longitude));
			
			mCurrentServerConfig = getClosestServer(latitude, longitude);
			
			speedTestReady();
	}
	
	/**
	 * Persists the chosen server under both the id and the full-config keys. Those keys are what
	 * setCurrentServerConfig and prepareSpeedTest read back later.
	 */
	public void speedTestReady()
	{
		Log.v(LOGTAG,"SpeedTestReady");

		mCommunicationBusy = false;

		if (mCurrentServerConfig != null)
		{
			SettingsDb.setSettingLong(this, "CurrentServerId", mCurrentServerConfig.getServerId());		// save id of server that is current
			SettingsDb.setSettingServerConfig(this, "CurrentServer", mCurrentServerConfig);
			
			// Only before the first test run is the view put in its ready state. After a run, it
			// keeps showing the results.
			if (mTestCount == 0) {
				mSpeedTestView.setSpeedTestReady();
			}
		}
	}

	// GPS location if known, otherwise the IP-based location
	protected LatLon getBestLocation()
	{
		// A GPS fix saved by currentLocationUpdated wins over the IP-based location. The result
		// may be null if neither was saved.
		LatLon myCurrentLocation = SettingsDb.getSettingLatLon(this, "myCurrentGpsLocation", null);
		
		if (myCurrentLocation == null)
		{
			myCurrentLocation = SettingsDb.getSettingLatLon(this, "myCurrentIpLocation", null);
		}
		
		return myCurrentLocation;
	}

	/**
	 * Called once per phase: from the start runnable, from the view's result animations and from
	 * the countdown. Each call finishes the phase named in mCurrentTestType and starts the next
	 * one.
	 */
	public void nextTest() {
		try {
			// Any exception in setup, such as no active network or no current server, is caught
			// below and shows the no-connection message. The phase stays wherever it had reached.
			switch (mCurrentTestType) {
			case None: {
				
				// Start Latency (ping) test
				
				// Get best location to add to result object
				mCommunicationBusy = true;
				LatLon bestLocation = getBestLocation();
				
				// check connectivity type
				ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo ni = cm.getActiveNetworkInfo();
				// With no active network getActiveNetworkInfo returns null, and the exception
				// lands in the outer catch.
				if (ni.getTypeName().equalsIgnoreCase("WIFI")){
					mTestResult.setConnectionType(ConnectionType.Wifi);
				} else {
					try
					{
						TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
						
						int networkType = telephonyManager.getNetworkType();
	
	
						// Only GPRS, EDGE and UMTS are named. Every other mobile type, and any
						// failure reading the type, is recorded as generic Cell.
						switch (networkType) {
						case TelephonyManager.NETWORK_TYPE_GPRS:
							mTestResult.setConnectionType(ConnectionType.Gprs);
							break;
						case TelephonyManager.NETWORK_TYPE_EDGE:
							mTestResult.setConnectionType(ConnectionType.Edge);
							break;
						case TelephonyManager.NETWORK_TYPE_UMTS:
							mTestResult.setConnectionType(ConnectionType.Umts);
							break;
						default:
							mTestResult.setConnectionType(ConnectionType.Cell);
							break;
						}
					}
					catch (Exception e)
					{
						Log.e(LOGTAG,e.getLocalizedMessage());
						mTestResult.setConnectionType(ConnectionType.Cell);
					}
				}
				
				if (bestLocation != null)
				{
					mTestResult.setLatitude(bestLocation.getLat());
					mTestResult.setLongitude(bestLocation.getLon());
				}
				// The server must be chosen before a test starts. Its URL is the base for every
				// test request below.
				mTestResult.setServerId(mCurrentServerConfig.getServerId());
				mTestResult.setServerName(mCurrentServerConfig.getName());
				mTestResult.setServerUrl(mCurrentServerConfig.getUrl());
				mTestResult.setInternalIp(SettingsDb.getLocalAddressText());
				mTestResult.setExternalIp(SettingsDb.getSettingString(this, "MyIp", "unknown"));
				mTestResult.setDate(new Date());
				
				mSpeedTestView.setIpAddress(mTestResult.getExternalIp());
	
				mSpeedTestView.setServerValue(mTestResult.getServerName());
				
				setCurrentProgress(0);
	
				mCurrentTestType = TestType.Latency;
				mSpeedTestView.setActiveTest(mCurrentTestType);

				// Reset ping display
				mPingProgressIndex = -1;
				mPingProgressList.clear(); 

				Log.v(LOGTAG,"Starting Latency Test.");

				// Start Latency Test	
				mCurrentTestTask = new LatencyTestTask(mSpeedTestTaskCallbacks);
				((LatencyTestTask)mCurrentTestTask).setSampleCount(5); // take 5 samples
				// resolve() is relative to the server URL. "latency.txt" replaces the last path
				// segment unless the URL ends with a slash.
				mCurrentTestTask.testStart(URI.create(mTestResult.getServerUrl()).resolve("latency.txt").toURL());	// start latency (ping) test
				break;
			}
	
			// Reached after the latency callback stored the minimum ping and the view finished
			// showing it.
			case Latency: {
	
				// The ping text is rendered here with no follow-up runnable, because this call
				// itself starts the download.
				mSpeedTestView.setResultPingValue(Integer.toString(mTestResult.getLatency()),null);
	
				mTestResult.setLatencyComplete(true);
	
				{
					mCurrentTestType = TestType.Download;
					mSpeedTestView.setActiveTest(mCurrentTestType);
					setCurrentProgress(0);
					
					Log.v(LOGTAG,"Starting Download Test.");
	
					// Start Download Test	
					mCurrentTestTask = new DownloadTestTask(mSpeedTestTaskCallbacks, 1);
					mCurrentTestTask.setTestLength(DOWNLOAD_TEST_LENGTH);
					mCurrentTestTask.testStart(URI.create(mTestResult.getServerUrl()).resolve("random2000x2000.jpg").toURL());	// start download test (15 second max limit)
				}
				break;
			}
	
			// The final download speed is already in mTestResult, put there by updateGaugeView
			// during the transfer.
			case Download: {
	
				mTestResult.setDownloadComplete(true);
	
				mCurrentTestType = TestType.Upload;
				mSpeedTestView.setActiveTest(mCurrentTestType);
				setCurrentProgress(0);
				
				Log.v(LOGTAG,"Starting Upload Test.");
				
				// Start Upload Test	
				mCurrentTestTask = new UploadTestTask(mSpeedTestTaskCallbacks, 1);
				mCurrentTestTask.setTestLength(UPLOAD_TEST_LENGTH);
				// The upload goes to the server URL itself, not to a resolved file.
				mCurrentTestTask.testStart(URI.create(mTestResult.getServerUrl()).toURL());	// start upload test (15 second max limit)
				
				break;
			}
	
			// Marks the run finished and resets the phase to None, which lets location fixes
			// change the server again. It then starts the chain of two result posts.
			case Upload:
				mTestResult.setUploadComplete(true);
				endSpeedTest();	// Ended
				mCommunicationBusy = false;
	
				postResultToClient();
				break;
				
			default:
				break;
			}
		} catch (MalformedURLException e) {
			Log.e(LOGTAG,e.getMessage());
		} catch (Exception ex) {
			Log.e(LOGTAG,"Error in next test",ex);
			showMessage(getString(R.string.no_internet_connect));
		}
	}
	
	protected void showMessage(String text)
	{
		mSpeedTestView.showMessage(text);
	}
	
	protected void showFailedMessage(String text)
	{
		mCommunicationBusy = false;
		mSpeedTestView.showFailedMessage(text);
	}
	
	/**
	 * Sends the result in kbps to the first endpoint. Only when that post completes does the
	 * second post start, so the two never overlap.
	 */
	private void postResultToClient()
	{
		String downloadText = SpeedUnit.kbps.getSpeedText(mTestResult.getDownload());
		// A speed text of "-0" is sent as "-1".
		if (downloadText.equals("-0")) downloadText = "-1";
		
		String uploadText = SpeedUnit.kbps.getSpeedText(mTestResult.getUpload());
		if (uploadText.equals("-0")) uploadText = "-1";
		
		// Example: upload "800", download "4000" and latency 25 give
		// "800-4000-25-CLIENT_HASH_SALT", sent as the "hash" field.
		String hash = String.format("%s-%s-%d-CLIENT_HASH_SALT",uploadText, downloadText,mTestResult.getLatency());
		
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("download", downloadText));
		postData.add(new BasicNameValuePair("upload", uploadText));
		postData.add(new BasicNameValuePair("ping", Integer.toString(mTestResult.getLatency())));
		postData.add(new BasicNameValuePair("connection",Integer.toString(mTestResult.getConnectionType().getValue())));
		postData.add(new BasicNameValuePair("latitude",SpeedTestDB.getGeoFormat().format(mTestResult.getLatitude())));
		postData.add(new BasicNameValuePair("longitude",SpeedTestDB.getGeoFormat().format(mTestResult.getLongitude())));
		postData.add(new BasicNameValuePair("customer_server_id",Long.toString(mTestResult.getServerId())));
		postData.add(new BasicNameValuePair("imei",mDeviceId));
		postData.add(new BasicNameValuePair("fingerprint",Build.FINGERPRINT));
		postData.add(new BasicNameValuePair("hash",hash));
		postData.add(new BasicNameValuePair("customer_id",Integer.toString(CUSTOMER_ID)));
		
		// Runs the POST on its own task; the run hook below fires on completion.
		mHttpPostTask = new HttpPostTask("http://client-results.example/speedtest/api-android.php",postData);
		mHttpPostTask.setPostComplete(new HttpPostTaskComplete());
		mHttpPostTask.getPostComplete().setRun(new Runnable() {
			
			@Override
			public void run() {
				Log.v(LOGTAG,"Posting result to client complete.");
				
				postResultToDranenor();
			}
		});
		
		mHttpPostTask.execute(new Void[]{});
	}
	
	
	/**
	 * Posts the same fields to the second endpoint, with a different suffix in the hash field. Its
	 * reply supplies the result id that is saved with the local record.
	 */
	private void postResultToDranenor()
	{
		String downloadText = SpeedUnit.kbps.getSpeedText(mTestResult.getDownload());
		if (downloadText.equals("-0")) downloadText = "-1";
		
		String uploadText = SpeedUnit.kbps.getSpeedText(mTestResult.getUpload());
		if (uploadText.equals("-0")) uploadText = "-1";
		
		String hash = String.format("%s-%s-%d-HASH_SALT",uploadText, downloadText,mTestResult.getLatency());
		Log.v(LOGTAG,"Posting result to server.");
		
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("download", downloadText));
		postData.add(new BasicNameValuePair("upload", uploadText));
		postData.add(new BasicNameValuePair("ping", Integer.toString(mTestResult.getLatency())));
		postData.add(new BasicNameValuePair("connection",Integer.toString(mTestResult.getConnectionType().getValue())));
		postData.add(new BasicNameValuePair("latitude",SpeedTestDB.getGeoFormat().format(mTestResult.getLatitude())));
		postData.add(new BasicNameValuePair("longitude",SpeedTestDB.getGeoFormat().format(mTestResult.getLongitude())));
		postData.add(new BasicNameValuePair("customer_server_id",Long.toString(mTestResult.getServerId())));
		postData.add(new BasicNameValuePair("imei",mDeviceId));
		postData.add(new BasicNameValuePair("fingerprint",Build.FINGERPRINT));
		postData.add(new BasicNameValuePair("hash",hash));
		postData.add(new BasicNameValuePair("customer_id",Integer.toString(CUSTOMER_ID)));
		
		mHttpPostTask = new HttpPostTask("http://results-api.example/api/android.php",postData);
		mHttpPostTask.setPostComplete(new HttpPostTaskComplete());
		mHttpPostTask.getPostComplete().setRun(new Runnable() {
			
			@Override
			public void run() {
				Log.v(LOGTAG,"Posting result complete. Adding to local db.");
				
				int resultId = 0;
				
				// process response
				String responseText = mHttpPostTask.getResponseText();
				
				// Example: "resultid=4821" passes the checks, and substring(9) yields "4821". A
				// shorter or differently prefixed reply leaves the id at 0.
				if (responseText != null && responseText.length() >= 10 && responseText.startsWith("resultid="))	// expecting response in format resultid=<id>
				{
					try
					{
						// A non-numeric id is logged and leaves resultId at 0. The result is still
						// saved.
						resultId = Integer.parseInt(responseText.substring(9));
						Log.v(LOGTAG,String.format("Adding result with id:%d", resultId));
					}
					catch (Exception e)
					{
						Log.e(LOGTAG,String.format("Result save response not in expected format. %s", mHttpPostTask.getResponseText()));
					}
				}
				
				// add result to local db
				insertTestResultInDB(resultId);
			}
		});
		
		mHttpPostTask.execute(new Void[]{});
	}
	
	/////////////////////////////////////////
	
	private class MyLocationListener implements LocationListener 
	{
		/**
		 * Counts fixes since this listener was created; onLocationChanged checks it to stop
		 * updates.
		 */
		protected int mUpdateCount = 0;
		
		@Override
		public void onLocationChanged(Location location) {
			// -1 marks that there is no earlier fix to measure from.
			float distance = -1;
			
			if (mCurrentLocation != null)
				distance = mCurrentLocation.distanceTo(location);
			
			mCurrentLocation = location;
			 
			// While a test runs, the fix is stored but the server is left alone.
			if (mCurrentTestType == TestType.None)	// a running test keeps its server
				currentLocationUpdated(location);
			mUpdateCount++;
			
			// if distance is 130km or more (first update regardless of distance), notify current location has changed
			if (location.hasAltitude() && (distance == -1 || distance > 130000))
			{
				if (mCurrentTestType == TestType.None)	// only do if test isn't active
				{
					currentLocationUpdated(location);
				}
			}
			
			// The fifth fix (count 5 > 4) unregisters the listener and clears the static flag, so
			// the next fetchCurrentLocation registers again.
			if (mUpdateCount > 4)
			{
				Log.v(LOGTAG,"Removing GPS updates as threshold has been reached");
				mLocationManager.removeUpdates(this);	// remove updates until next fetch. we have location at this point.
				mRequestingLocationUpdates = false;
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status,
				Bundle extras) {
		}
		
	}
	
	
	
	/////////////////////////////////////
	
	
	/**
	 * Updates gauge view and result with the current transfer speed.
	 * @param speed
	 */
	protected void updateGaugeView(int speed)
	{
		// Zero or negative readings are ignored, so the last positive speed stays in the result
		// and on the gauge.
		if (speed > 0)
		{
			switch (mCurrentTestType)
			{
			case Download:
				mTestResult.setDownload(speed);	
				mSpeedTestView.setDownloadValue(speed);
				break;
			case Upload:
				mTestResult.setUpload(speed);
				mSpeedTestView.setUploadValue(speed);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Setting the phase to None lets onClick start a fresh chain and lets location fixes update
	 * the server again.
	 */
	public void endSpeedTest()
	{
		mSpeedTestView.setTestComplete();
		
		mCurrentTestType = TestType.None;
	}

	public void insertTestResultInDB(int resultId) {
		
		// 0 comes from postResultToDranenor when the reply gave no usable id. It is stored as -1.
		if (resultId == 0)
			resultId = -1;	// no id was returned by the server
		
		mTestResult.setResultId(resultId);
		
		SpeedTestDB.insertResult(mTestResult);
	}
	
	

	// set text for tweet
	@Override
	public String twitterMessage() {
		
		// The template takes four values: the download text and unit, then the upload text and
		// unit, in the current speed unit.
		String text = null;
		
		if (mTestResult != null)
		{
			SpeedUnit speedUnit = getCurrentSpeedUnitSetting();
			
			String template = getString(R.string.twitter_post_template);
			text = String.format(template, speedUnit.getSpeedText(mTestResult.getDownload()), speedUnit.toString(), speedUnit.getSpeedText(mTestResult.getUpload()), speedUnit.toString());
		}
		
		return text;
	}
	
	/**
	 * Receives events from whichever task is current. Completion hands control to the view, which
	 * runs mNextTestRunnable after its result display, and that calls nextTest.
	 */
	protected class SpeedTestTaskCallbacks implements TestTaskCallbacks
	{
		/**
		 * The same runnable is reused for every phase, because nextTest picks the next step from
		 * mCurrentTestType.
		 */
		private Runnable mNextTestRunnable = new Runnable() {
			
			@Override
			public void run() {
				nextTest();
			}
		}; 
		
		@Override
		public void onTestComplete(TestParameters result) {
			switch (mCurrentTestType)
			{
			case Latency:
				TestParametersLatency testParametersLatency = (TestParametersLatency)result;
				Log.v(LOGTAG,String.format("Latency test complete: %d", testParametersLatency.getMinPing()));
				mTestResult.setLatency(testParametersLatency.getMinPing());
	
				// A negative minimum ping means no sample succeeded. The chain stops with a
				// failure message, and the phase stays at Latency.
				if (testParametersLatency.getMinPing() >= 0)
				{
					mSpeedTestView.setResultPingValue(null,mNextTestRunnable);
				}
				else
				{
					showFailedMessage(getString(R.string.latency_test_failed));
				}
				break; 
			// The gauge is set to the stored final speed, not a live reading, so it matches the
			// result text shown next.
			case Download: {

				mSpeedTestView.setDownloadValue(mTestResult.getDownload());
				String speedText = mSpeedTestView.getGaugeView().getSpeedText(mTestResult.getDownload());
				// download test complete. show result, then run next test
				mSpeedTestView.setResultDownloadValue(speedText, mNextTestRunnable);
				break;
			}
			case Upload: {
				mSpeedTestView.setUploadValue(mTestResult.getUpload());
				String speedText = mSpeedTestView.getGaugeView().getSpeedText(mTestResult.getUpload());
				// upload test complete. show result, then run next test
				mSpeedTestView.setResultUploadValue(speedText, mNextTestRunnable);
				break;
			}
			default:
				break;
			}
			
			
		}
		
		/**
		 * Runs when a task begins and re-labels the view with the current server and phase.
		 */
		@Override
		public void onBeginTest()
		{
			mSpeedTestView.setServerValue(mCurrentServerConfig.getName());
			mSpeedTestView.setActiveTest(mCurrentTestType);
		}
		
		@Override
		public void onTestUpdate(TestParameters... progress) {
			
			switch (mCurrentTestType)
			{	
			case Latency:
				
				TestParametersLatency testParametersLatency = (TestParametersLatency)progress[0];
				
				// Progress is a fraction. Example: 0.42 gives 42 on the progress bar.
				setCurrentProgress((int)(testParametersLatency.getProgress() * 100));
	
				// A failed ping sample cancels the whole latency task and shows the failure. No
				// further nextTest call happens.
				if (mCurrentTestTask.getSuccess())
				{
					mSpeedTestView.setPingValue(testParametersLatency.getPing());
				}
				else
				{
					mCurrentTestTask.cancel(true);
					showFailedMessage(getString(R.string.latency_test_failed));
				}
				break;
				
			case Upload:
			case Download:
				
				// Upload and download share one path. updateGaugeView routes the speed by the
				// current phase.
				TestParametersTransfer testParameters = (TestParametersTransfer)progress[0];
				
				setCurrentProgress((int)(testParameters.getProgress() * 100));
				
				updateGaugeView(testParameters.getSpeed());
				
				break;
				
			default:
				break;
			}
		}

		/**
		 * Failures are only logged. The chain does not advance, and the busy flag and phase stay
		 * as they were.
		 */
		@Override
		public void onTestFailed(SpeedTestError error, TestParameters parameters) {
			// log failure
			Log.e(LOGTAG,String.format("Test failed: %s",error.getEnglishText()));
		}
	}
}

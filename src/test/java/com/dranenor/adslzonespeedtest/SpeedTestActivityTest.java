package com.dranenor.adslzonespeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Start.shows;
import static standin.Start.text;
import static standin.Start.waitFor;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.TestResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.Start;
import standin.StandInServer;

/** The main screen from its start against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestActivityTest {
	private StandInServer mServer;
	private ActivityController<? extends Activity> mController;
	private Activity mActivity;

	@Before
	public void setUp() throws Exception {
		SpeedTestDB.openDatabase(RuntimeEnvironment.getApplication());
		mServer = Start.startServers();
	}

	@After
	public void tearDown() {
		if (mController != null) {
			mController.pause();
		}
		mServer.stop();
	}

	/**
	 * Returns as soon as the screen exists, without waiting for startup, so a test can check the
	 * screen while the server list is still being fetched.
	 */
	private void launch() throws Exception {
		mController = Start.launch();
		mActivity = mController.get();
	}

	private void launchUntilReady() throws Exception {
		launch();
		waitFor(() -> shows(mActivity, R.id.beginbutton));
	}

	private List<TestResult> storedResults() {
		return SpeedTestDB.getAllResultsIntoArray(SpeedTestDB.ResultSortField.Date);
	}

	/**
	 * Results are stored after the restart button appears, so the test waits for both the button
	 * and the expected number of stored results.
	 */
	private void runTest(int buttonId, int storedCount) throws Exception {
		mActivity.findViewById(buttonId).performClick();
		waitFor(() -> shows(mActivity, R.id.restartbutton) && storedResults().size() == storedCount);
	}

	@Test
	public void startFetchesServersAndShowsBegin() throws Exception {
		launch();
		assertEquals(mActivity.getString(R.string.testing_network), text(mActivity, R.id.messagelabel));
		waitFor(() -> shows(mActivity, R.id.beginbutton));
		assertEquals("127.0.0.1", SettingsDb.getSettingString(mActivity, "MyIp", null));
		assertEquals(40.4168, SettingsDb.getSettingLatLon(mActivity, "myCurrentIpLocation", null).getLat(), 1e-6);
		assertEquals(1L, SettingsDb.getSettingLong(mActivity, "TopServerId", -1));
		assertEquals("Madrid", SettingsDb.getSettingServerConfig(mActivity, "CurrentServer", null).getName());
	}

	@Test
	public void startWithoutServersShowsCouldNotDownload() throws Exception {
		// With the servers stopped before launch, fetching the server list fails and the begin
		// button stays hidden.
		mServer.stop();
		launch();
		waitFor(() -> text(mActivity, R.id.messagelabel).startsWith("Could not download list of servers"));
		assertTrue(!shows(mActivity, R.id.beginbutton));

		// After the servers are back, the restart button fetches the list again and the screen
		// reaches the begin button.
		mServer = Start.startServers();
		assertTrue(shows(mActivity, R.id.restartbutton));
		mActivity.findViewById(R.id.restartbutton).performClick();
		waitFor(() -> shows(mActivity, R.id.beginbutton));
	}

	@Test
	public void startWithoutPhoneStatePermissionShowsBegin() throws Exception {
		// Refusing the phone state permission must not stop the screen from getting ready.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
				.setReadPhoneStatePermission(false);
		launchUntilReady();
	}

	@Test
	public void speedTestShowsAndStoresResultInChosenUnit() throws Exception {
		SettingsDb.setSettingInt(RuntimeEnvironment.getApplication(), "speedUnitIndex", SpeedUnit.Mbps.ordinal());
		launchUntilReady();
		runTest(R.id.beginbutton, 1);

		assertEquals(mActivity.getString(R.string.complete), text(mActivity, R.id.statuslabel));
		assertTrue(shows(mActivity, R.id.twitter));
		assertEquals(1, mServer.getClientResults().size());
		assertEquals(1, mServer.getResults().size());
		TestResult stored = storedResults().get(0);
		assertEquals(1, stored.getResultId());
		assertEquals("Madrid", stored.getServerName());
		assertTrue(stored.getLatency() >= 0 && stored.getDownload() > 0 && stored.getUpload() > 0);
		// The ping sent to the server is the stored latency, written as a plain integer.
		assertEquals(Integer.toString(stored.getLatency()), mServer.getResults().get(0).get("ping"));
		assertEquals(SpeedUnit.Mbps.getSpeedText(stored.getDownload()), text(mActivity, R.id.resultsdownloadvalue));
		assertEquals("Mbps", text(mActivity, R.id.resultsuploadunit));
	}

	@Test
	public void restartStoresSecondResult() throws Exception {
		launchUntilReady();
		runTest(R.id.beginbutton, 1);
		// A restart adds a second result with id 2. It comes first in date order, so the newest
		// result is listed first.
		runTest(R.id.restartbutton, 2);
		assertEquals(2, storedResults().get(0).getResultId());
		assertEquals(2, mServer.getResults().size());
	}

	@Test
	public void unreachableTestServerFailsLatency() throws Exception {
		launchUntilReady();
		// The servers stop only after startup, so the server list is known but the latency test
		// cannot reach its server, and nothing is stored.
		mServer.stop();
		mActivity.findViewById(R.id.beginbutton).performClick();
		waitFor(() -> shows(mActivity, R.id.restartbutton));
		assertEquals(mActivity.getString(R.string.latency_test_failed), text(mActivity, R.id.messagelabel));
		assertEquals(0, storedResults().size());
	}

	@Test
	public void noActiveNetworkShowsNoInternet() throws Exception {
		launchUntilReady();
		// With no active network, pressing begin shows the no-internet message.
		shadowOf((ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		mActivity.findViewById(R.id.beginbutton).performClick();
		waitFor(() -> shows(mActivity, R.id.messagelabel));
		assertEquals(mActivity.getString(R.string.no_internet_connect), text(mActivity, R.id.messagelabel));
	}

	@Test
	public void locationFixStoresItAndPicksClosestServer() throws Exception {
		launchUntilReady();
		// A fix near London is stored as the GPS location, and London becomes the current server,
		// being closest to it.
		Location london = new Location(LocationManager.GPS_PROVIDER);
		london.setLatitude(51.5);
		london.setLongitude(-0.12);
		shadowOf((LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(london);
		waitFor(() -> SettingsDb.getSettingLatLon(mActivity, "myCurrentGpsLocation", null) != null);

		assertEquals(51.5, SettingsDb.getSettingLatLon(mActivity, "myCurrentGpsLocation", null).getLat(), 1e-6);
		assertEquals("London", SettingsDb.getSettingServerConfig(mActivity, "CurrentServer", null).getName());
	}
}

package com.dranenor.adslzonespeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Start.shows;
import static standin.Start.text;
import static standin.Start.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dranenor.speedtestengine.ConnectionType;
import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.TestResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import standin.Start;
import standin.StandInServer;

/** The settings, results, result detail and change server screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private StandInServer mServer;
	/**
	 * Stays null in tests that never launch the main screen, which is why tearDown checks it.
	 */
	private ActivityController<? extends Activity> mController;
	private Activity mMain;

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

	private void launchMain() throws Exception {
		mController = Start.launch();
		mMain = mController.get();
		waitFor(() -> shows(mMain, R.id.beginbutton));
	}

	/**
	 * getNextStartedActivity takes the intent off the queue, so each call checks a new start. The
	 * screen is then built from that same intent, with any extras it carries.
	 */
	private <T extends Activity> T open(Activity from, Class<T> activityClass) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(activityClass.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/**
	 * The longitude is never set. It therefore reads as 0.000000 in the CSV export, and the IPs
	 * and latitude are fixed so the screens can compare exact text.
	 */
	private static TestResult insertResult(int id, long date, int download, int upload, int latency, String server) {
		TestResult result = new TestResult();
		result.setResultId(id);
		result.setDate(new Date(date));
		result.setConnectionType(ConnectionType.Wifi);
		result.setLatitude(40.4168);
		result.setDownload(download);
		result.setUpload(upload);
		result.setLatency(latency);
		result.setServerName(server);
		result.setInternalIp("10.0.0.2");
		result.setExternalIp("127.0.0.1");
		SpeedTestDB.insertResult(result);
		return result;
	}

	/**
	 * Sharing is expected as a chooser intent that wraps an ACTION_SEND intent, and the shared
	 * text is carried in EXTRA_TEXT.
	 */
	private static String sentText(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void settingsShowAndSaveChoices() throws Exception {
		launchMain();
		mMain.findViewById(R.id.tabbutton_settings).performClick();
		SettingsActivity settings = open(mMain, SettingsActivity.class);
		assertEquals("Madrid", text(settings, R.id.currentserver));
		assertEquals("127.0.0.1", text(settings, R.id.ipaddressexternal));
		assertEquals("40.416800", text(settings, R.id.latitude));
		assertEquals(SettingsDb.getLocalAddressText(), text(settings, R.id.ipaddress));

		settings.findViewById(R.id.SpeedUnitControl_kBps).performClick();
		settings.findViewById(R.id.HistorySortOrder_Up).performClick();
		// The kB/s and Up choices are saved at once as index 2, before the screen is closed.
		assertEquals(2, SettingsDb.getSettingInt(settings, "speedUnitIndex", 0));
		assertEquals(2, SettingsDb.getSettingInt(settings, "historySortOrder", 0));
		settings.findViewById(R.id.closebutton).performClick();
		assertTrue(settings.isFinishing());

		mMain.findViewById(R.id.tabbutton_settings).performClick();
		SettingsActivity again = open(mMain, SettingsActivity.class);
		assertTrue(((SegmentedControlItem) again.findViewById(R.id.SpeedUnitControl_kBps)).isChecked());
		assertFalse(((SegmentedControlItem) again.findViewById(R.id.SpeedUnitControl_kbps)).isChecked());
		assertTrue(((SegmentedControlItem) again.findViewById(R.id.HistorySortOrder_Up)).isChecked());
		// Pausing and resuming the main screen makes it read the unit again, so its result labels
		// switch to kB/s.
		mController.pause().resume();
		assertEquals("kB/s", text(mMain, R.id.resultsdownloadunit));
	}

	@Test
	public void settingsWithoutServerOrLocationShowPlaceholders() {
		// Built without launching the main screen, so no server or location has been saved and the
		// placeholders show.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("Not set", text(settings, R.id.currentserver));
		assertEquals("?", text(settings, R.id.latitude));
		assertEquals("?", text(settings, R.id.longitude));
	}

	@Test
	public void resultsListInChosenOrderAndUnitAndOpenDetail() throws Exception {
		// Speeds are in bytes per second. 131072 × 8 = 1048576 bits, so it reads 1.00 at two
		// decimals in megabits, and 262144 reads 2.00.
		insertResult(11, 1000000L, 131072, 65536, 20, "Madrid");
		insertResult(12, 2000000L, 262144, 1024, 30, "Sevilla");
		// Sort order 1 lists the later date first, so result 12 (date 2000000) is row 0.
		SettingsDb.setSettingInt(RuntimeEnvironment.getApplication(), "historySortOrder", 1);
		SettingsDb.setSettingInt(RuntimeEnvironment.getApplication(), "speedUnitIndex", 1);
		launchMain();
		mMain.findViewById(R.id.tabbutton_results).performClick();
		ResultsActivity results = open(mMain, ResultsActivity.class);

		ListView list = results.getListView();
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("2.00", text(first, R.id.results_download));
		assertEquals("1.00", text(list.getAdapter().getView(1, null, list), R.id.results_download));
		assertTrue(shows(first, R.id.results_conntype));
		assertFalse(shows(results, R.id.results_message));

		// Clicking a row opens the detail screen with both the result's id and its date as extras.
		first.performClick();
		Intent detail = shadowOf(results).getNextStartedActivity();
		assertEquals(12, detail.getIntExtra("testResultId", -1));
		assertEquals(2000000L, detail.getLongExtra("testDate", -1));
	}

	@Test
	public void resultsMenuExportsCsvAndDeletesAll() throws Exception {
		// The quotes in the server name test CSV escaping: the field is wrapped in quotes and each
		// inner quote is doubled.
		insertResult(11, 1000000L, 131072, 65536, 20, "The \"best\" server");
		ResultsActivity results = Robolectric.buildActivity(ResultsActivity.class).setup().get();

		shadowOf(results).clickMenuItem(ResultsActivity.MENU_MAKECSVANDEMAIL_RESULTS);
		// The chooser starts later rather than during the click, so the test waits for it before
		// reading it.
		waitFor(() -> shadowOf(results).peekNextStartedActivity() != null);
		String csv = sentText(results);
		assertTrue(csv.contains("Date,ConnType,Lat,Lon,Download,Upload,Latency,ServerName,InternalIp,ExternalIp\n"));
		// In kbps, 131072 B/s × 8 / 1024 = 1024 and 65536 B/s gives 512. Text fields are quoted
		// and the numbers are not.
		assertTrue(csv.contains(",\"Wifi\",\"40.416800\",\"0.000000\",1024(kbps),512(kbps),20,\"The \"\"best\"\" server\",\"10.0.0.2\",\"127.0.0.1\"\n"));

		// Deleting empties both the database and the shown list, and the empty-list message then
		// appears.
		shadowOf(results).clickMenuItem(ResultsActivity.MENU_DELETEALL_RESULTS);
		assertEquals(0, SpeedTestDB.getAllResultsIntoArray(SpeedTestDB.ResultSortField.Date).size());
		assertEquals(0, results.getListView().getAdapter().getCount());
		assertTrue(shows(results, R.id.results_message));
	}

	@Test
	public void detailShowsResultAndEmailsAndDeletesIt() {
		// A latency of 0 hides the whole ping row, which is checked below through its parent view.
		TestResult stored = insertResult(5, 1000000L, 131072, 65536, 0, "Madrid");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultsDetailActivity.class)
				.putExtra("testResultId", 5).putExtra("testDate", stored.getDate().getTime());
		ResultsDetailActivity detail = Robolectric.buildActivity(ResultsDetailActivity.class, intent).setup().get();
		assertEquals("1024 kbps", text(detail, R.id.results_details_download));
		assertEquals("512 kbps", text(detail, R.id.results_details_upload));
		assertEquals("Wifi", text(detail, R.id.results_details_conntype));
		assertEquals("Madrid", text(detail, R.id.results_details_server));
		assertEquals("10.0.0.2", text(detail, R.id.results_details_internalip));
		assertEquals("40.416800", text(detail, R.id.results_details_latitude));
		assertEquals(View.GONE, ((View) detail.findViewById(R.id.results_details_ping).getParent()).getVisibility());

		// The emailed text and the deletion both go through the options menu. Deleting the result
		// also closes the screen.
		shadowOf(detail).clickMenuItem(ResultsDetailActivity.MENU_EMAIL_RESULT);
		assertTrue(sentText(detail).contains("Server: Madrid\nDownload: 1024 kbps\nUpload: 512 kbps\n"));
		shadowOf(detail).clickMenuItem(ResultsDetailActivity.MENU_DELETE_RESULT);
		assertNull(SpeedTestDB.getResult(5));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void detailFindsResultByDateAndReportsMissingOnes() throws Exception {
		// An id of -1 makes the detail screen find the result by its date extra instead.
		insertResult(-1, 3000000L, 131072, 65536, 25, "Sevilla");
		Intent byDate = new Intent(RuntimeEnvironment.getApplication(), ResultsDetailActivity.class)
				.putExtra("testResultId", -1).putExtra("testDate", 3000000L);
		ResultsDetailActivity detail = Robolectric.buildActivity(ResultsDetailActivity.class, byDate).setup().get();
		assertEquals("Sevilla", text(detail, R.id.results_details_server));
		assertEquals("25 ms", text(detail, R.id.results_details_ping));
		assertTrue(((View) detail.findViewById(R.id.results_details_ping).getParent()).isShown());

		insertResult(1, 4000000L, 131072, 65536, 25, "Paris");
		// With an id and no date extra, the result is found by its id alone.
		Intent firstId = new Intent(RuntimeEnvironment.getApplication(), ResultsDetailActivity.class).putExtra("testResultId", 1);
		assertEquals("Paris", text(Robolectric.buildActivity(ResultsDetailActivity.class, firstId).setup().get(), R.id.results_details_server));

		// No result has id 77, so a not-found dialog shows, and its positive button finishes the
		// screen.
		Intent missing = new Intent(RuntimeEnvironment.getApplication(), ResultsDetailActivity.class).putExtra("testResultId", 77);
		ResultsDetailActivity notFound = Robolectric.buildActivity(ResultsDetailActivity.class, missing).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(notFound.getString(R.string.result_not_found), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> notFound.isFinishing());
	}

	@Test
	public void changedServerIsUsedByNextTest() throws Exception {
		launchMain();
		ChangeServerActivity change = Robolectric.buildActivity(ChangeServerActivity.class,
				new Intent(mMain, ChangeServerActivity.class)).setup().get();
		ListView list = change.getListView();
		String[] names = { "Madrid", "Sevilla", "Barcelona", "Paris", "London" };
		View[] rows = new View[names.length];
		for (int i = 0; i < names.length; i++) {
			rows[i] = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], text(rows[i], R.id.changeserver_servername));
		}
		// The current server, Madrid, starts checked, and distances are shown with one decimal in
		// km.
		assertTrue(((CheckBox) rows[0].findViewById(R.id.changeserver_checkbox)).isChecked());
		assertTrue(text(rows[4], R.id.changeserver_distance).matches("\\d+\\.\\d km"));

		// Choosing London unchecks Madrid, since only one server can be checked.
		rows[4].performClick();
		assertFalse(((CheckBox) rows[0].findViewById(R.id.changeserver_checkbox)).isChecked());
		change.findViewById(R.id.closebutton).performClick();
		assertTrue(change.isFinishing());

		// After resuming, the main screen runs its next test against London and shows London as
		// its server.
		mController.pause().resume();
		mMain.findViewById(R.id.beginbutton).performClick();
		waitFor(() -> shows(mMain, R.id.restartbutton) && !SpeedTestDB.getAllResultsIntoArray(SpeedTestDB.ResultSortField.Date).isEmpty());
		assertEquals("London", SpeedTestDB.getAllResultsIntoArray(SpeedTestDB.ResultSortField.Date).get(0).getServerName());
		assertEquals("London", text(mMain, R.id.servervaluelabel));
	}
}

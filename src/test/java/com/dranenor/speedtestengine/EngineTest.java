/*
 * Robolectric tests of the speed-test engine, run against SpeedTestDB, SettingsDb and the HTTP
 * server that standin.Start launches on loopback. The tests cover parsing a server feed, finding
 * the closest server and distances, sorting and deleting stored results, the latency, download and
 * upload tasks, and speed text for each unit. Each task reports through a Recorder. run starts the
 * task and pumps the main looper with waitFor until onTestComplete sets the result. setUp opens
 * the database before each test, because every test reads or writes it.
 */
package com.dranenor.speedtestengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.Start.waitFor;

import android.content.Context;

import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtestengine.tasks.DownloadTestTask;
import com.dranenor.speedtestengine.tasks.LatencyTestTask;
import com.dranenor.speedtestengine.tasks.TestTask;
import com.dranenor.speedtestengine.tasks.UploadTestTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.Start;
import standin.StandInServer;

/** The rules the jobs rest on: the feed, the server and result store, the test tasks, speed text. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
	/**
	 * Client at 51.0/0.0, with server 7 at Madrid's coordinates and server 8 at London's, so
	 * London is the nearer one. The &amp; in server 7's name checks that entities are decoded.
	 */
	private static final String FEED = "<settings><client ip=\"1.2.3.4\" lat=\"51.0\" lon=\"0.0\"/><servers>"
			+ "<server id=\"7\" name=\"A &amp; B\" url=\"http://a.example/speedtest/upload.php\" lat=\"40.4168\" lon=\"-3.7038\"/>"
			+ "<server id=\"8\" name=\"London\" url=\"http://b.example/speedtest/upload.php\" lat=\"51.5074\" lon=\"-0.1278\"/>"
			+ "</servers></settings>";

	private final Context mContext = RuntimeEnvironment.getApplication();

	/**
	 * Keeps the first argument of each progress update, the final result and the last error.
	 * onBeginTest is ignored.
	 */
	private static class Recorder implements TestTaskCallbacks {
		final List<TestParameters> mUpdates = new ArrayList<TestParameters>();
		/**
		 * volatile so that the polling condition in run sees the write, whichever thread the task
		 * completes on.
		 */
		volatile TestParameters mResult = null;
		SpeedTestError mError = null;

		public void onBeginTest() {
		}

		public void onTestUpdate(TestParameters... progress) {
			mUpdates.add(progress[0]);
		}

		public void onTestComplete(TestParameters result) {
			mResult = result;
		}

		public void onTestFailed(SpeedTestError error, TestParameters parameters) {
			mError = error;
		}
	}

	@Before
	public void setUp() {
		SpeedTestDB.openDatabase(mContext);
	}

	/**
	 * Blocks until onTestComplete, so a task must complete even after it fails. Otherwise waitFor
	 * throws after Start's 60-second timeout.
	 */
	private static Recorder run(TestTask task, Recorder recorder, String url) throws Exception {
		task.testStart(new URL(url));
		waitFor(() -> recorder.mResult != null);
		return recorder;
	}

	@Test
	public void feedReplacesServersAndStoresClient() throws Exception {
		SpeedTestDB.insertServer(new ServerConfig(9, "Old", "http://old.example/upload.php", 0, 0));
		RetrieveServerListTask task = new RetrieveServerListTask();
		task.setContext(mContext);
		task.setRemoveAllServersFirst(true);
		task.setCustomClientFeed(true);
		assertTrue(task.storeFeed(FEED));
		assertNull(SpeedTestDB.getServer(9));
		assertEquals("A & B", SpeedTestDB.getServer(7).getName());
		assertEquals("1.2.3.4", SettingsDb.getSettingString(mContext, "MyIp", null));
		assertEquals(51.0, SettingsDb.getSettingLatLon(mContext, "myCurrentIpLocation", null).getLat(), 1e-9);
		// With a custom client feed, the top server is expected to be 7, the first one listed,
		// even though London is nearer.
		assertEquals(7L, SettingsDb.getSettingLong(mContext, "TopServerId", -1));

		task.setCustomClientFeed(false);
		assertTrue(task.storeFeed(FEED));
		// Without the custom flag, the top server is expected to be 8, London, which is the
		// nearest to the client at 51.0/0.0.
		assertEquals(8L, SettingsDb.getSettingLong(mContext, "TopServerId", -1));

		// A feed with no servers is expected to return false and leave the stored servers in
		// place, so London is still found on the next line.
		assertFalse(task.storeFeed("<settings><client ip=\"5.6.7.8\" lat=\"1\" lon=\"1\"/><servers/></settings>"));
		assertEquals("London", SpeedTestDB.getServer(8).getName());
	}

	@Test
	public void closestServerAndDistances() {
		SpeedTestDB.insertServer(new ServerConfig(1, "Madrid", "http://m.example/upload.php", 40.4168, -3.7038));
		SpeedTestDB.insertServer(new ServerConfig(5, "London", "http://l.example/upload.php", 51.5074, -0.1278));
		// A point at 50/0 is nearest London, and a point at 38/-4 is nearest Madrid.
		assertEquals("London", SpeedTestDB.getClosestServer(50.0, 0.0).getName());
		assertEquals("Madrid", SpeedTestDB.getClosestServer(38.0, -4.0).getName());
		// Distances are measured from Madrid and the list is expected to be ordered nearest first.
		// Madrid to London comes to about 1264 km, and the test allows 5 km either way.
		List<ServerConfig> servers = SpeedTestDB.getAllServersIntoArray(new LatLon(LatLon.Source.IP, 40.4168, -3.7038));
		assertEquals(0, servers.get(0).getDistance(), 1e-6);
		assertEquals(1264, servers.get(1).getDistance(), 5);
		// With no location, every distance is expected to stay 0.
		assertEquals(0, SpeedTestDB.getAllServersIntoArray(null).get(1).getDistance(), 0);
	}

	@Test
	public void resultsSortLookupAndDelete() {
		// Each row is {id, download, upload}. The date is id × 1000 ms, so id 3 is the newest.
		int[][] rows = { { 1, 100, 30 }, { 2, 300, 10 }, { 3, 200, 20 } };
		for (int[] row : rows) {
			TestResult result = new TestResult();
			result.setResultId(row[0]);
			result.setDate(new Date(row[0] * 1000L));
			result.setDownload(row[1]);
			result.setUpload(row[2]);
			SpeedTestDB.insertResult(result);
		}
		// Sort field 0 gives id 3 first (newest date). Field 1 gives id 2 (download 300). Field 2
		// gives id 1 (upload 30). So indexes 0–2 are expected to sort by date, download and
		// upload, each from high to low.
		assertEquals(3, SpeedTestDB.getAllResultsIntoArray(SpeedTestDB.ResultSortField.getSortField(0)).get(0).getResultId());
		assertEquals(2, SpeedTestDB.getAllResultsIntoArray(SpeedTestDB.ResultSortField.getSortField(1)).get(0).getResultId());
		assertEquals(1, SpeedTestDB.getAllResultsIntoArray(SpeedTestDB.ResultSortField.getSortField(2)).get(0).getResultId());

		assertEquals(300, SpeedTestDB.getResult(2).getDownload());
		assertEquals(3, SpeedTestDB.getResultByDate(3000L).getResultId());
		assertNull(SpeedTestDB.getResult(4));
		SpeedTestDB.removeResult(2);
		// Date 1000 ms belongs to id 1, so after the two removals only id 3 is left.
		SpeedTestDB.removeResultByDate(1000L);
		assertNull(SpeedTestDB.getResult(2));
		assertNull(SpeedTestDB.getResultByDate(1000L));
		assertEquals(1, SpeedTestDB.getAllResultsIntoArray(SpeedTestDB.ResultSortField.Date).size());
	}

	@Test
	public void latencyTaskKeepsMinPingAndReportsFailedSamples() throws Exception {
		StandInServer server = Start.startServers();
		try {
			Recorder ok = new Recorder();
			LatencyTestTask task = new LatencyTestTask(ok);
			task.setSampleCount(3);
			run(task, ok, "http://madrid.speedtest.example/speedtest/latency.txt");
			// One update is expected per sample.
			assertEquals(3, ok.mUpdates.size());
			int min = Integer.MAX_VALUE;
			for (TestParameters update : ok.mUpdates) {
				min = Math.min(min, ((TestParametersLatency) update).getPing());
			}
			assertEquals(min, ((TestParametersLatency) ok.mResult).getMinPing());
			assertTrue(task.getSuccess());
			assertNull(ok.mError);

			Recorder failed = new Recorder();
			LatencyTestTask failing = new LatencyTestTask(failed);
			// The server answers 404 for any path it does not know, so every sample fails.
			run(failing, failed, "http://madrid.speedtest.example/speedtest/missing.txt");
			// A failed sample is expected to report a ping of -1, and the minimum then stays -1.
			assertEquals(-1, ((TestParametersLatency) failed.mUpdates.get(0)).getPing());
			assertEquals(-1, ((TestParametersLatency) failed.mResult).getMinPing());
			assertFalse(failing.getSuccess());
			assertEquals(SpeedTestError.ConnectionFailed, failed.mError);
		} finally {
			server.stop();
		}
	}

	@Test
	public void transferTasksMeasureSpeedAndCompleteAfterFailure() throws Exception {
		StandInServer server = Start.startServers();
		try {
			Recorder download = new Recorder();
			run(new DownloadTestTask(download, 2), download, "http://madrid.speedtest.example/speedtest/random2000x2000.jpg");
			assertTrue(((TestParametersTransfer) download.mResult).getSpeed() > 0);
			// A finished download is expected to report progress 1.
			assertEquals(1, download.mResult.getProgress(), 0);
			assertNull(download.mError);

			Recorder upload = new Recorder();
			UploadTestTask uploadTask = new UploadTestTask(upload, 1);
			// A test length of 0 is expected to give a speed of 0.
			uploadTask.setTestLength(0);
			run(uploadTask, upload, "http://madrid.speedtest.example/speedtest/upload.php");
			assertEquals(0, ((TestParametersTransfer) upload.mResult).getSpeed());

			// The server is stopped before the third run, so the connection fails. The task is
			// still expected to complete with speed 0 after reporting TransferFailed.
			server.stop();
			Recorder failed = new Recorder();
			run(new UploadTestTask(failed, 1), failed, "http://madrid.speedtest.example/speedtest/upload.php");
			assertEquals(SpeedTestError.TransferFailed, failed.mError);
			assertEquals(0, ((TestParametersTransfer) failed.mResult).getSpeed());
		} finally {
			server.stop();
		}
	}

	@Test
	public void speedTextPerUnit() {
		// 131072 B/s is 1,048,576 bit/s. That gives 1024 kbps with no decimals, 1.00 Mbps with
		// two, and 128.0 kB/s with one, using 1024 as the step between units.
		assertEquals("1024", SpeedUnit.kbps.getSpeedText(131072));
		assertEquals("1.00", SpeedUnit.Mbps.getSpeedText(131072));
		assertEquals("128.0", SpeedUnit.kBps.getSpeedText(131072));
		assertEquals(SpeedUnit.kBps, SpeedUnit.getSpeedUnit(2));
		// Index 7 is expected to give kbps.
		assertEquals(SpeedUnit.kbps, SpeedUnit.getSpeedUnit(7));
	}
}

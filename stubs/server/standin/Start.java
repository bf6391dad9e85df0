/*
 * The start: stands in for Android's launcher on this machine, where Robolectric is the host. It
 * starts the stand-in servers (StandInServer), points the JVM's http:// requests and twitter4j at
 * them, and launches the manifest's launcher activity under its application as Android does, with
 * the manifest's permissions granted as at install. Run by the README's start command; the tests
 * use its helpers. Not part of the app.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dranenor.adslzonespeedtest.R;
import com.dranenor.speedtestengine.ServerConfig;
import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.TestResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final long TIMEOUT = 60000;

	/**
	 * Starts the stand-in servers on a free loopback port and points the app's requests at them.
	 */
	public static StandInServer startServers() throws Exception {
		StandInServer server = StandInServer.start(0);
		String port = Integer.toString(server.getPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
		System.setProperty("twitter4j.restBaseURL", "http://127.0.0.1:" + port + "/1.1/");
		System.setProperty("twitter4j.oauth.accessTokenURL", "HTTP://127.0.0.1:" + port + "/oauth/access_token");
		return server;
	}

	/**
	 * Grants the manifest's permissions and starts its launcher activity, on a device whose active
	 * network is Wi-Fi.
	 */
	public static ActivityController<? extends Activity> launch() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// The active network here is always a connected Wi-Fi, whatever the host's network is. A
		// device reports its real one.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
				0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		PackageManager packageManager = application.getPackageManager();
		String packageName = application.getPackageName();
		shadowOf(application).grantPermissions(
				packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions);
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup();
	}

	/**
	 * Runs the main looper, its clock moving on as a device's would, until the condition holds.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for the app");
			}
			Thread.sleep(20);
		}
	}

	public static boolean shows(Activity activity, int id) {
		return shows(activity.getWindow().getDecorView(), id);
	}

	public static boolean shows(View root, int id) {
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void start() throws Exception {
		StandInServer server = startServers();
		try {
			Activity activity = launch().get();
			System.out.println("Screen: " + text(activity, R.id.messagelabel));
			waitFor(() -> shows(activity, R.id.beginbutton) || !text(activity, R.id.messagelabel).startsWith("Testing"));
			ServerConfig current = SettingsDb.getSettingServerConfig(activity, "CurrentServer", null);
			System.out.println(shows(activity, R.id.beginbutton) ? "Screen: Begin" : "Screen: " + text(activity, R.id.messagelabel));
			System.out.println("Server: " + (current == null ? "none" : current.getName()));
			System.out.println("IP: " + SettingsDb.getSettingString(activity, "MyIp", "unknown"));
			if (Boolean.getBoolean("begin") && shows(activity, R.id.beginbutton)) {
				activity.findViewById(R.id.beginbutton).performClick();
				waitFor(() -> shows(activity, R.id.restartbutton) && server.getResults().size() > 0
						&& SpeedTestDB.getAllResultsIntoArray(SpeedTestDB.ResultSortField.Date).size() > 0);
				System.out.println("Screen: " + text(activity, R.id.statuslabel));
				System.out.println("Ping: " + text(activity, R.id.resultspingvalue) + " ms");
				System.out.println("Download: " + text(activity, R.id.resultsdownloadvalue) + " " + text(activity, R.id.resultsdownloadunit));
				System.out.println("Upload: " + text(activity, R.id.resultsuploadvalue) + " " + text(activity, R.id.resultsuploadunit));
				TestResult stored = SpeedTestDB.getAllResultsIntoArray(SpeedTestDB.ResultSortField.Date).get(0);
				System.out.println(String.format("Stored result: id %d, server %s, latency %d ms, download %d B/s, upload %d B/s",
						stored.getResultId(), stored.getServerName(), stored.getLatency(), stored.getDownload(), stored.getUpload()));
			}
		} finally {
			server.stop();
		}
	}
}

package com.dranenor.adslzonespeedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Start.shows;
import static standin.Start.text;
import static standin.Start.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dranenor.speedtestengine.SettingsDb;
import com.dranenor.speedtestengine.SpeedTestDB;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.TestResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.Start;
import standin.StandInServer;

/** The Twitter screen against the stand-in of Twitter's API. */
@RunWith(RobolectricTestRunner.class)
public class TwitterActivityTest {
	private StandInServer mServer;
	private ActivityController<? extends Activity> mController;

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
	 * Builds the Twitter screen from the given intent, which may be the one the main screen
	 * started.
	 */
	private static TwitterActivity open(Intent intent) {
		return Robolectric.buildActivity(TwitterActivity.class, intent).setup().get();
	}

	private static void login(TwitterActivity twitter, String username, String password) {
		((TextView) twitter.findViewById(R.id.twitter_username)).setText(username);
		((TextView) twitter.findViewById(R.id.twitter_password)).setText(password);
		twitter.findViewById(R.id.twitter_loginbutton).performClick();
	}

	@Test
	public void tweetsTestResultAfterLogin() throws Exception {
		mController = Start.launch();
		Activity main = mController.get();
		waitFor(() -> shows(main, R.id.beginbutton));
		main.findViewById(R.id.beginbutton).performClick();
		// The Twitter button and the stored result may appear at different times, so the test
		// waits for both.
		waitFor(() -> shows(main, R.id.twitter) && !SpeedTestDB.getAllResultsIntoArray(SpeedTestDB.ResultSortField.Date).isEmpty());
		main.findViewById(R.id.twitter).performClick();
		TwitterActivity twitter = open(shadowOf(main).getNextStartedActivity());

		TestResult result = SpeedTestDB.getAllResultsIntoArray(SpeedTestDB.ResultSortField.Date).get(0);
		// The expected post fills the template with both speeds in kbps and the unit text "kbps",
		// whatever unit the settings hold.
		String message = String.format(main.getString(R.string.twitter_post_template),
				SpeedUnit.kbps.getSpeedText(result.getDownload()), "kbps", SpeedUnit.kbps.getSpeedText(result.getUpload()), "kbps");
		assertEquals(message, text(twitter, R.id.twitter_post_text));
		assertTrue(shows(twitter, R.id.twitter_login));

		login(twitter, "speedtester", "s3cret-pass");
		// A successful login swaps the login form for the post form and saves a non-empty OAuth
		// token.
		waitFor(() -> shows(twitter, R.id.twitter_post));
		assertFalse(shows(twitter, R.id.twitter_login));
		assertFalse(SettingsDb.getSettingString(twitter, "TwitterOAuthToken", "").isEmpty());

		twitter.findViewById(R.id.twitter_sendbutton).performClick();
		waitFor(() -> "Twitter update successful.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(message, mServer.getStatuses().get(0));
	}

	@Test
	public void loginAndPostErrorsAndLogout() throws Exception {
		TwitterActivity twitter = open(new Intent(RuntimeEnvironment.getApplication(), TwitterActivity.class));
		// Empty credentials are refused at once with a toast, so no wait is needed.
		login(twitter, "", "");
		assertEquals("Please enter your twitter credentials.", ShadowToast.getTextOfLatestToast());
		// A wrong password only logs under the screen's tag. The login form stays and no token is
		// saved.
		login(twitter, "speedtester", "wrong");
		waitFor(() -> !ShadowLog.getLogsForTag(TwitterActivity.LOGTAG).isEmpty());
		assertTrue(shows(twitter, R.id.twitter_login));
		assertEquals("", SettingsDb.getSettingString(twitter, "TwitterOAuthToken", ""));

		login(twitter, "speedtester", "s3cret-pass");
		waitFor(() -> shows(twitter, R.id.twitter_post));
		((TextView) twitter.findViewById(R.id.twitter_post_text)).setText("");
		twitter.findViewById(R.id.twitter_sendbutton).performClick();
		assertEquals("Please enter your status update", ShadowToast.getTextOfLatestToast());

		// A new screen opens already logged in, because the token was saved in the settings.
		TwitterActivity reopened = open(new Intent(RuntimeEnvironment.getApplication(), TwitterActivity.class));
		assertTrue(shows(reopened, R.id.twitter_post));
		mServer.stop();
		((TextView) reopened.findViewById(R.id.twitter_post_text)).setText("Hello");
		reopened.findViewById(R.id.twitter_sendbutton).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("An error occured updating your twitter account."));

		// Logging out brings back the login form and stores an empty token rather than removing
		// the setting, so the null default is not returned.
		reopened.findViewById(R.id.logoutbutton).performClick();
		assertTrue(shows(reopened, R.id.twitter_login));
		assertEquals("", SettingsDb.getSettingString(reopened, "TwitterOAuthToken", null));
	}
}

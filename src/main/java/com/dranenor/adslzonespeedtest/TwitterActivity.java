/*
 * Shows a screen for posting a status update to Twitter through twitter4j. It switches between a
 * login panel and a post panel depending on whether an OAuth access token is available. onCreate
 * wires the buttons and picks the panel through isAuthorized, which lazily builds the client via
 * getTwitter and getTwitterFactory and restores any saved token pair from SettingsDb. Login trades
 * a username and password for an access token on a worker thread, stores it and shows the post
 * panel. Logout blanks the stored pair and returns to the login panel. Posting also runs on a
 * worker thread and reports back through showToast, while mTwitterFactory, mTwitter and
 * mIsAuthorized are cached state shared by the UI thread and these worker threads.
 */
package com.dranenor.adslzonespeedtest;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dranenor.speedtestengine.SettingsDb;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.BasicAuthorization;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterActivity extends Activity {
    public static final String LOGTAG = "TwitterActivity";
    /**
     * Intent extra key whose string value prefills the post text field when the activity opens.
     */
    public static final String EXTRA_START_MESSAGE = "StartMessage";
    /**
     * Consumer key and secret given to ConfigurationBuilder in getTwitterFactory; the per-user
     * access token is added separately by getTwitter or authorize.
     */
    private static final String TWITTER_CONSUMER = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String TWITTER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    /**
     * Built on first use by getTwitterFactory and reset to null by deauthorize, so the next call
     * builds a fresh factory.
     */
    private TwitterFactory mTwitterFactory = null;
    /**
     * Created lazily in getTwitter, or replaced in authorize by an instance built from the user's
     * basic credentials.
     */
    private Twitter mTwitter = null;
    /**
     * Set true once a token pair has been restored or obtained; isAuthorized reads it to choose
     * which panel to show.
     */
    private boolean mIsAuthorized = false;

    private static final int DIALOG_AUTHORIZE = 0;

    private EditText mUsername = null;
    private EditText mPostText = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.twitter);

        Button cancelButton = (Button)findViewById(R.id.closebutton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                finish();
            }
        });

        mUsername = (EditText)findViewById(R.id.twitter_username);
        mPostText = (EditText)findViewById(R.id.twitter_post_text);

        // Prefills the post with the text the launching Intent supplied under EXTRA_START_MESSAGE.
        mPostText.setText(this.getIntent().getStringExtra(EXTRA_START_MESSAGE));

        Button loginButton = (Button)findViewById(R.id.twitter_loginbutton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String username = mUsername.getText().toString();
                // The password field is looked up on each click rather than kept in a field like
                // the username.
                TextView textView = (TextView)findViewById(R.id.twitter_password);
                String password = textView.getText().toString();
                // Both fields must be non-empty; otherwise a toast asks for credentials and no
                // login thread is started.
                if (username == null || password == null || username.length() <= 0 || password.length() <= 0) {
                    Toast toast = Toast.makeText(TwitterActivity.this, "Please enter your twitter credentials.", Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                authorize(username, password);
            }
        });

        Button logoutButton = (Button)findViewById(R.id.logoutbutton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Clearing the stored token first and then the password means the login panel
                // reappears with an empty password.
                deauthorize();
                TextView passwordView = (TextView)findViewById(R.id.twitter_password);
                passwordView.setText("");
                showLoginView();
            }
        });

        Button sendButton = (Button)findViewById(R.id.twitter_sendbutton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // length() is the length of the field's text, so an empty field shows a toast
                // instead of starting a post.
                if (mPostText == null || mPostText.length() <= 0) {
                    Toast toast = Toast.makeText(TwitterActivity.this, "Please enter your status update", Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                sendUpdate(mPostText.getText().toString());
            }
        });

        // isAuthorized also builds the client and restores a saved token, so the panel shown
        // depends on whether a non-empty token pair was stored earlier.
        if (!isAuthorized()) {
            showLoginView();
        } else {
            showPostView();
        }

        View overlayPanel = findViewById(R.id.overlaypanel);
        overlayPanel.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // hide the soft keyboard when the overlay is touched
                InputMethodManager mgr = (InputMethodManager) TwitterActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // The username field's window token identifies this activity's window, so the
                // keyboard closes whichever field has focus.
                mgr.hideSoftInputFromWindow(mUsername.getWindowToken(), 0);

                // do not consume the event
                return false;
            }
        });
    }

    /**
     * The login and post panels are shown one at a time, and logout is hidden together with the
     * post panel; INVISIBLE keeps their layout space.
     */
    private void showLoginView() {
        findViewById(R.id.twitter_login).setVisibility(View.VISIBLE);
        findViewById(R.id.twitter_post).setVisibility(View.INVISIBLE);
        findViewById(R.id.logoutbutton).setVisibility(View.INVISIBLE);
    }

    private void showPostView() {
        findViewById(R.id.twitter_login).setVisibility(View.INVISIBLE);
        findViewById(R.id.twitter_post).setVisibility(View.VISIBLE);
        findViewById(R.id.logoutbutton).setVisibility(View.VISIBLE);
    }

    /**
     * Builds the factory once from the consumer key and secret; if construction throws, the field
     * stays null, null is returned and the next call tries again.
     */
    private TwitterFactory getTwitterFactory() {
        if (mTwitterFactory == null) {
            try {
                ConfigurationBuilder cb = new ConfigurationBuilder()
                        .setOAuthConsumerKey(TWITTER_CONSUMER)
                        .setOAuthConsumerSecret(TWITTER_SECRET);
                mTwitterFactory = new TwitterFactory(cb.build());
            } catch(Exception e) {
              // What kind of exceptions does this throw?
            }
        }
        return mTwitterFactory;
    }

    // Creates the Twitter instance, restoring a stored OAuth access token if there is one
    private Twitter getTwitter() {
        if (mTwitter == null) {
            mTwitter = getTwitterFactory().getInstance();
            // These are the same keys authorize writes and deauthorize blanks; the null default
            // covers a pair that was never stored.
            String accessToken = SettingsDb.getSettingString(this, "TwitterOAuthToken", null);
            String accessTokenSecret = SettingsDb.getSettingString(this, "TwitterOAuthTokenSecret", null);
            
            // The length checks treat the empty strings written by deauthorize as no token, so the
            // client gets no token and mIsAuthorized stays false.
            if (accessToken != null && accessTokenSecret != null && accessToken.length() > 0 && accessTokenSecret.length() > 0) {
            	AccessToken token = new AccessToken(accessToken, accessTokenSecret);
            
	            if (token != null) {
	                mTwitter.setOAuthAccessToken(token);
	                mIsAuthorized = true;
	            }
            }
        }
        return mTwitter;
    }

    

    /**
     * Restores a stored token through getTwitter before reporting mIsAuthorized.
     */
    private boolean isAuthorized() {
        getTwitter();
        return mIsAuthorized;
    }

    /**
     * Drops the cached factory and the flag, and overwrites the stored pair with empty strings,
     * which getTwitter treats as absent.
     */
    private void deauthorize() {
        mTwitterFactory = null;
        mIsAuthorized = false;
        SettingsDb.setSettingString(this, "TwitterOAuthToken", "");
        SettingsDb.setSettingString(this, "TwitterOAuthTokenSecret", "");
    }

    /**
     * On success, the token pair is saved so later sessions can skip the password. A
     * TwitterException is only logged, so the login panel stays visible and the user sees no
     * message. The exchange runs off the UI thread, where Android refuses network calls.
     */
    private void authorize(final String username, final String password) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    TwitterFactory factory = getTwitterFactory();

                    BasicAuthorization auth = new BasicAuthorization(username, password);

                    // Replaces the cached client, so a later sendUpdate calls getTwitter and posts
                    // with this authenticated instance.
                    mTwitter = factory.getInstance(auth);

                    // exchange the credentials for an OAuth access token and store it
                    AccessToken token = mTwitter.getOAuthAccessToken();
                    SettingsDb.setSettingString(TwitterActivity.this, "TwitterOAuthToken", token.getToken());
                    SettingsDb.setSettingString(TwitterActivity.this, "TwitterOAuthTokenSecret", token.getTokenSecret());
                    mIsAuthorized = true;

                    // View visibility must be changed on the UI thread, so the switch to the post
                    // panel is posted back to it.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showPostView();
                        }
                    });
                } catch (TwitterException e) {
                    Log.e(LOGTAG, "Twitter Exception", e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Every exception, not only TwitterException, is caught and reported to the user as one
     * generic error toast. The post runs off the UI thread and its toast is shown back on it.
     */
    private void sendUpdate(final String update) {
        // post the status update
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Returns the instance cached by authorize or one built with the restored
                    // token.
                    Twitter twitter = getTwitter();
                    twitter.updateStatus(update);
                    showToast("Twitter update successful.");
                } catch (Exception e) {
                    showToast("An error occured updating your twitter account. Check your network connection and try again.");
                    Log.e(LOGTAG, "Twitter Exception", e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Can be called from any thread, because the toast is created and shown inside a Runnable run
     * on the UI thread.
     */
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(TwitterActivity.this, text, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }
}

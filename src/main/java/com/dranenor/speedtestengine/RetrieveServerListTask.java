/*
 * Downloads the XML feed named by the first url in the background and parses it. Its servers go to
 * SpeedTestDB and the client details go to SettingsDb. doInBackground fetches the text, storeFeed
 * parses and stores it, and onPostExecute passes the Boolean outcome to the completion and runs it
 * on the UI thread. A non-200 status, a parse error or an empty server list gives false. storeFeed
 * uses SpeedTestDB and mContext, so the database must be open and setContext called before
 * execute.
 */
package com.dranenor.speedtestengine;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the config feed in the background and stores its servers, the client's external IP
 * ("MyIp"), its IP-based location ("myCurrentIpLocation") and the top server ("TopServerId").
 * The feed:
 * <pre>
 * &lt;settings&gt;
 *   &lt;client ip=".." lat=".." lon=".."/&gt;
 *   &lt;servers&gt;&lt;server id=".." name=".." url=".." lat=".." lon=".."/&gt;...&lt;/servers&gt;
 * &lt;/settings&gt;
 * </pre>
 */
public class RetrieveServerListTask extends AsyncTask<String, Void, Boolean> {
	private static final String LOGTAG = "RetrieveServerListTask";
	private static final int TIMEOUT = 15000;

	private boolean mRemoveAllServersFirst = false;
	private boolean mCustomClientFeed = false;
	private RetrieveServerListTaskComplete mPostExecute = null;
	private Context mContext = null;

	public void setRemoveAllServersFirst(boolean removeAllServersFirst) {
		mRemoveAllServersFirst = removeAllServersFirst;
	}

	/**
	 * A custom client feed lists the customer's servers best first, so its first server becomes
	 * the top server; otherwise the server closest to the client's IP location does.
	 */
	public void setCustomClientFeed(boolean customClientFeed) {
		mCustomClientFeed = customClientFeed;
	}

	public void setPostExecute(RetrieveServerListTaskComplete postExecute) {
		mPostExecute = postExecute;
	}

	public RetrieveServerListTaskComplete getPostExecute() {
		return mPostExecute;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	protected Boolean doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Only exactly 200 is accepted here, whereas HttpPostTask accepts any 2xx status.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(LOGTAG, String.format("Server list answered %d", connection.getResponseCode()));
				return false;
			}
			return storeFeed(HttpPostTask.readAll(connection.getInputStream()));
		} catch (Exception e) {
			Log.e(LOGTAG, "Could not retrieve the server list", e);
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The whole feed is parsed before storage is touched, so a missing or malformed id, lat or lon
	 * attribute throws before any server is removed or inserted.
	 */
	boolean storeFeed(String feed) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(feed));
		List<ServerConfig> servers = new ArrayList<ServerConfig>();
		String ip = null;
		LatLon ipLocation = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			// When several client tags appear, the last one wins.
			if (parser.getName().equals("client")) {
				ip = parser.getAttributeValue(null, "ip");
				ipLocation = new LatLon(LatLon.Source.IP, Double.parseDouble(parser.getAttributeValue(null, "lat")),
						Double.parseDouble(parser.getAttributeValue(null, "lon")));
			} else if (parser.getName().equals("server")) {
				servers.add(new ServerConfig(Long.parseLong(parser.getAttributeValue(null, "id")),
						parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "url"),
						Double.parseDouble(parser.getAttributeValue(null, "lat")),
						Double.parseDouble(parser.getAttributeValue(null, "lon"))));
			}
		}
		// Returning before the removal keeps the stored list intact when the feed lists no
		// servers.
		if (servers.isEmpty()) {
			Log.e(LOGTAG, "The server list is empty");
			return false;
		}

		if (mRemoveAllServersFirst) {
			SpeedTestDB.removeAllServers();
		}
		// Inserts replace rows with the same server id, so a fetch without removal updates
		// existing servers and keeps those absent from the feed.
		for (ServerConfig server : servers) {
			SpeedTestDB.insertServer(server);
		}

		if (ip != null) {
			SettingsDb.setSettingString(mContext, "MyIp", ip);
		}
		if (ipLocation != null) {
			SettingsDb.setSettingLatLon(mContext, "myCurrentIpLocation", ipLocation);
		}
		// The first server in feed order is the default; with no client tag it stays the top
		// server even for a non-custom feed.
		ServerConfig topServer = servers.get(0);
		// getClosestServer searches the whole servers table, so when older servers were kept it
		// can pick one that is not in this feed.
		if (!mCustomClientFeed && ipLocation != null) {
			topServer = SpeedTestDB.getClosestServer(ipLocation.getLat(), ipLocation.getLon());
		}
		SettingsDb.setSettingLong(mContext, "TopServerId", topServer.getServerId());
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The result is set before run, so the completion can read it through getResult.
		if (mPostExecute != null) {
			mPostExecute.setResult(result);
			mPostExecute.run();
		}
	}
}

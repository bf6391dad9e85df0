package com.dranenor.speedtestengine;

import java.util.Comparator;

/**
 * A test server. The url is the upload address; the other test files sit beside it.
 */
public class ServerConfig {
	/**
	 * Nearest first. This only means something for servers read with a location; otherwise every
	 * distance is 0.
	 */
	public static final Comparator<ServerConfig> DISTANCE_ASCENDING_ORDER = new Comparator<ServerConfig>() {
		@Override
		public int compare(ServerConfig a, ServerConfig b) {
			return Double.compare(a.mDistance, b.mDistance);
		}
	};

	private final long mServerId;
	private final String mName;
	private final String mUrl;
	/**
	 * Package-visible without getters. SettingsDb and SpeedTestDB read these to store coordinates.
	 */
	final double mLat;
	final double mLon;
	/**
	 * Never stored. Only getAllServersIntoArray sets it, so servers built anywhere else have 0.
	 */
	double mDistance = 0;

	public ServerConfig(long serverId, String name, String url, double lat, double lon) {
		mServerId = serverId;
		mName = name;
		mUrl = url;
		mLat = lat;
		mLon = lon;
	}

	public long getServerId() {
		return mServerId;
	}

	public String getName() {
		return mName;
	}

	public String getUrl() {
		return mUrl;
	}

	/**
	 * Distance in km from the location the server was looked up from; 0 when none was given.
	 */
	public double getDistance() {
		return mDistance;
	}
}

/*
 * Holds an immutable latitude and longitude, together with whether the fix came from GPS or from
 * the client's IP address.
 */
package com.dranenor.speedtestengine;

/**
 * A location and where it came from.
 */
public class LatLon {
	public enum Source {
		GPS,
		IP
	}

	final Source mSource;
	private final double mLat;
	private final double mLon;

	public LatLon(Source source, double lat, double lon) {
		mSource = source;
		mLat = lat;
		mLon = lon;
	}

	public double getLat() {
		return mLat;
	}

	public double getLon() {
		return mLon;
	}
}

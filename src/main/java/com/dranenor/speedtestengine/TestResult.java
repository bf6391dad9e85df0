/*
 * Mutable holder for one test's values, filled field by field through setters and stored or
 * rebuilt by SpeedTestDB. Unset fields keep their defaults: -1 for ids and latency, 0 for speeds
 * and coordinates, null for the date and strings, and Unknown for the connection type. The three
 * completion flags record which phases have finished.
 */
package com.dranenor.speedtestengine;

import java.util.Date;

/**
 * One speed test: where and how it ran, and what it measured. Speeds are bytes per second,
 * latency is in ms.
 */
public class TestResult {
	/**
	 * Stays -1 until an id is assigned; SpeedTestDB stores it and reads it back as an int.
	 */
	private int mResultId = -1;
	/**
	 * Must be set before SpeedTestDB.insertResult, which calls getTime on it.
	 */
	private Date mDate = null;
	/**
	 * Stored in the database by its enum name.
	 */
	private ConnectionType mConnectionType = ConnectionType.Unknown;
	private double mLatitude = 0;
	private double mLongitude = 0;
	private int mDownload = 0;
	private int mUpload = 0;
	/**
	 * -1 matches what LatencyTestTask reports as the minimum ping when no sample succeeded.
	 */
	private int mLatency = -1;
	private long mServerId = -1;
	private String mServerName = null;
	private String mServerUrl = null;
	private String mInternalIp = null;
	private String mExternalIp = null;
	private boolean mLatencyComplete = false;
	/**
	 * The completion flags live in memory only: insertResult does not write them, and results read
	 * back by queryResults keep them false.
	 */
	private boolean mDownloadComplete = false;
	private boolean mUploadComplete = false;

	public int getResultId() {
		return mResultId;
	}

	public void setResultId(int resultId) {
		mResultId = resultId;
	}

	public Date getDate() {
		return mDate;
	}

	public void setDate(Date date) {
		mDate = date;
	}

	public ConnectionType getConnectionType() {
		return mConnectionType;
	}

	public void setConnectionType(ConnectionType connectionType) {
		mConnectionType = connectionType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public int getDownload() {
		return mDownload;
	}

	public void setDownload(int download) {
		mDownload = download;
	}

	public int getUpload() {
		return mUpload;
	}

	public void setUpload(int upload) {
		mUpload = upload;
	}

	public int getLatency() {
		return mLatency;
	}

	public void setLatency(int latency) {
		mLatency = latency;
	}

	public long getServerId() {
		return mServerId;
	}

	public void setServerId(long serverId) {
		mServerId = serverId;
	}

	public String getServerName() {
		return mServerName;
	}

	public void setServerName(String serverName) {
		mServerName = serverName;
	}

	public String getServerUrl() {
		return mServerUrl;
	}

	public void setServerUrl(String serverUrl) {
		mServerUrl = serverUrl;
	}

	public String getInternalIp() {
		return mInternalIp;
	}

	public void setInternalIp(String internalIp) {
		mInternalIp = internalIp;
	}

	public String getExternalIp() {
		return mExternalIp;
	}

	public void setExternalIp(String externalIp) {
		mExternalIp = externalIp;
	}

	public void setLatencyComplete(boolean latencyComplete) {
		mLatencyComplete = latencyComplete;
	}

	public boolean getDownloadComplete() {
		return mDownloadComplete;
	}

	public void setDownloadComplete(boolean downloadComplete) {
		mDownloadComplete = downloadComplete;
	}

	public boolean getUploadComplete() {
		return mUploadComplete;
	}

	public void setUploadComplete(boolean uploadComplete) {
		mUploadComplete = uploadComplete;
	}
}

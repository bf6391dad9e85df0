package com.dranenor.speedtestengine.tasks;

import android.os.AsyncTask;

import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtestengine.TestParameters;
import com.dranenor.speedtestengine.TestTaskCallbacks;

import java.net.URL;

/**
 * A test run on a background thread; its callbacks arrive on the UI thread. A failure is reported
 * through onTestFailed before onTestComplete; a cancelled test reports neither.
 */
public abstract class TestTask extends AsyncTask<URL, TestParameters, TestParameters> {
	/**
	 * Connect and read timeout in ms for the connections that subclasses open.
	 */
	protected static final int TIMEOUT = 10000;

	protected final TestTaskCallbacks mCallbacks;
	protected int mTestLength = 15000;
	/**
	 * fail() writes these from transfer threads and onPostExecute reads them on the UI thread, so
	 * both are volatile.
	 */
	protected volatile boolean mSuccess = true;
	protected volatile SpeedTestError mError = null;

	protected TestTask(TestTaskCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	public void testStart(URL url) {
		executeOnExecutor(THREAD_POOL_EXECUTOR, url);
	}

	/**
	 * @param testLength the longest the test may run, in ms
	 */
	public void setTestLength(int testLength) {
		mTestLength = testLength;
	}

	/**
	 * False once any part of the test has failed.
	 */
	public boolean getSuccess() {
		return mSuccess;
	}

	protected void fail(SpeedTestError error) {
		// mError is set before mSuccess, so a reader that sees mSuccess false also sees an error.
		// When several threads fail, the last error written is the one kept.
		mError = error;
		mSuccess = false;
	}

	@Override
	protected void onPreExecute() {
		mCallbacks.onBeginTest();
	}

	@Override
	protected void onProgressUpdate(TestParameters... progress) {
		mCallbacks.onTestUpdate(progress);
	}

	@Override
	protected void onPostExecute(TestParameters result) {
		// On failure both callbacks run, onTestFailed first.
		if (!mSuccess) {
			mCallbacks.onTestFailed(mError, result);
		}
		mCallbacks.onTestComplete(result);
	}
}

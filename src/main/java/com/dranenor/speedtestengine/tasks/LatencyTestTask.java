/*
 * Measures latency as the wall time of whole fetches of a small file, repeated up to a sample
 * count within the test length. doInBackground loops over samplePing, keeps the lowest successful
 * sample and publishes an update after each one. A failed sample gives -1 and also calls fail with
 * ConnectionFailed, yet the loop goes on. The returned result carries the last sample and the
 * minimum.
 */
package com.dranenor.speedtestengine.tasks;

import android.util.Log;

import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtestengine.TestParameters;
import com.dranenor.speedtestengine.TestParametersLatency;
import com.dranenor.speedtestengine.TestTaskCallbacks;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Times a number of fetches of a small file. Each sample is reported as it ends; the result's
 * minimum ping is -1 when no sample succeeded.
 */
public class LatencyTestTask extends TestTask {
	private static final String LOGTAG = "LatencyTestTask";

	private int mSampleCount = 5;

	public LatencyTestTask(TestTaskCallbacks callbacks) {
		super(callbacks);
	}

	public void setSampleCount(int sampleCount) {
		mSampleCount = sampleCount;
	}

	@Override
	protected TestParameters doInBackground(URL... urls) {
		int ping = -1;
		int minPing = -1;
		long start = System.nanoTime();
		// The loop stops at the sample count, on cancel, or once mTestLength ms have passed,
		// checked before each sample; for example, 400 ms samples with a 1000 ms limit stop after
		// 3.
		for (int i = 0; i < mSampleCount && !isCancelled() && (System.nanoTime() - start) / 1000000 < mTestLength; i++) {
			ping = samplePing(urls[0]);
			if (ping >= 0 && (minPing < 0 || ping < minPing)) {
				minPing = ping;
			}
			// Progress is (i+1)/count, for example 2/5 = 0.4 after the second sample, so an early
			// stop reaches 1 only in the returned result.
			publishProgress(new TestParametersLatency((i + 1) / (float) mSampleCount, ping, minPing));
		}
		return new TestParametersLatency(1, ping, minPing);
	}

	// One timed fetch in ms, or -1 when it failed
	private int samplePing(URL url) {
		HttpURLConnection connection = null;
		try {
			long sampleStart = System.nanoTime();
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setUseCaches(false);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("Latency file answered " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			// The body is read byte by byte to its end, so the whole transfer is inside the
			// timing.
			while (in.read() != -1) {
			}
			in.close();
			// Dividing the nanoTime difference by 1,000,000 truncates to whole ms; for example,
			// 84,600,000 ns gives 84.
			return (int) ((System.nanoTime() - sampleStart) / 1000000);
		} catch (Exception e) {
			Log.e(LOGTAG, "Latency sample failed", e);
			fail(SpeedTestError.ConnectionFailed);
			return -1;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

/*
 * Supplies the transfer step of TransferTestTask for downloads. Each call fetches one url, adds
 * the advertised length to the expected total, and reports every chunk it reads through addBytes.
 * Reading stops at the end of the stream or once timeUp reports that the test time has passed.
 */
package com.dranenor.speedtestengine.tasks;

import com.dranenor.speedtestengine.TestTaskCallbacks;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Measures download speed by fetching a file over the given number of connections.
 */
public class DownloadTestTask extends TransferTestTask {
	public DownloadTestTask(TestTaskCallbacks callbacks, int connections) {
		super(callbacks, connections);
	}

	@Override
	protected void transfer(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setUseCaches(false);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Download file answered " + connection.getResponseCode());
			}
			// getContentLengthLong returns -1 when the length is unknown, so Math.max adds 0
			// instead of lowering the total.
			addExpectedBytes(Math.max(0, connection.getContentLengthLong()));
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[16384];
			int count;
			// The time check comes before each read, so once the deadline has passed no further
			// chunk is counted.
			while (!timeUp() && (count = in.read(buffer)) != -1) {
				addBytes(count);
			}
			in.close();
		} finally {
			connection.disconnect();
		}
	}
}

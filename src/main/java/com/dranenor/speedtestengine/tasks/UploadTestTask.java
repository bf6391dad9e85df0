/*
 * Uploads random bytes with HTTP POST over one connection; TransferTestTask runs this method on
 * each connection's thread and turns the counts into speed and progress. Each call sends up to 4
 * MiB in 64 KiB chunks, stopping early when timeUp() holds, and a reply other than 200 becomes an
 * IOException, which the caller reports as a failed transfer.
 */
package com.dranenor.speedtestengine.tasks;

import com.dranenor.speedtestengine.TestTaskCallbacks;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * Measures upload speed by posting random data over the given number of connections.
 */
public class UploadTestTask extends TransferTestTask {
	private static final int UPLOAD_SIZE = 4 * 1024 * 1024;
	private static final int CHUNK_SIZE = 65536;

	public UploadTestTask(TestTaskCallbacks callbacks, int connections) {
		super(callbacks, connections);
	}

	@Override
	protected void transfer(URL url) throws IOException {
		byte[] chunk = new byte[CHUNK_SIZE];
		new Random().nextBytes(chunk);
		// Added before connecting, so the byte-based progress already counts this connection.
		addExpectedBytes(UPLOAD_SIZE);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setChunkedStreamingMode(CHUNK_SIZE);
			OutputStream out = connection.getOutputStream();
			// 4 MiB / 64 KiB allows at most 64 writes of the same random chunk.
			for (int sent = 0; sent < UPLOAD_SIZE && !timeUp(); sent += CHUNK_SIZE) {
				out.write(chunk);
				addBytes(CHUNK_SIZE);
			}
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Upload answered " + connection.getResponseCode());
			}
			connection.getInputStream().close();
		} finally {
			connection.disconnect();
		}
	}
}

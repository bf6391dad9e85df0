package com.dranenor.speedtestengine.tasks;

import android.util.Log;

import com.dranenor.enums.SpeedTestError;
import com.dranenor.speedtestengine.TestParameters;
import com.dranenor.speedtestengine.TestParametersTransfer;
import com.dranenor.speedtestengine.TestTaskCallbacks;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A timed transfer over a number of parallel connections. It ends when every connection's
 * transfer is done or the test length has passed, whichever comes first, and reports the speed
 * in bytes per second about four times a second.
 */
abstract class TransferTestTask extends TestTask {
	private static final String LOGTAG = "TransferTestTask";
	private static final int UPDATE_INTERVAL = 250;

	private final int mConnections;
	/**
	 * All connection threads add to these counts at once, so they are atomic.
	 */
	private final AtomicLong mBytes = new AtomicLong();
	private final AtomicLong mExpectedBytes = new AtomicLong();
	/**
	 * Set in doInBackground before any connection thread starts, so the threads see it.
	 */
	private long mStartTime = 0;

	protected TransferTestTask(TestTaskCallbacks callbacks, int connections) {
		super(callbacks);
		mConnections = connections;
	}

	/**
	 * Transfers over one connection, adding to the counts as it goes, until done or timeUp().
	 */
	protected abstract void transfer(URL url) throws IOException;

	protected void addExpectedBytes(long count) {
		mExpectedBytes.addAndGet(count);
	}

	protected void addBytes(long count) {
		mBytes.addAndGet(count);
	}

	protected boolean timeUp() {
		return isCancelled() || elapsed() >= mTestLength;
	}

	private long elapsed() {
		// Floored at 1 ms so the speed division in current() never divides by zero.
		return Math.max(1, (System.nanoTime() - mStartTime) / 1000000);
	}

	private TestParametersTransfer current(boolean done) {
		long elapsed = elapsed();
		long expected = mExpectedBytes.get();
		// Progress is whichever is further along, time or bytes. For example, 3000 of 15000 ms
		// gives 0.2 and 2 of 4 MiB gives 0.5, so 0.5. Before any expected bytes are added, only
		// time counts.
		float progress = Math.max(elapsed / (float) mTestLength, expected > 0 ? mBytes.get() / (float) expected : 0);
		// Bytes per second. For example, 1048576 bytes in 500 ms gives 2097152. Capped so the int
		// cast cannot overflow.
		int speed = (int) Math.min(Integer.MAX_VALUE, mBytes.get() * 1000 / elapsed);
		// The final report is always complete, even when the test ended early.
		return new TestParametersTransfer(done ? 1 : Math.min(progress, 1), speed);
	}

	@Override
	protected TestParameters doInBackground(final URL... urls) {
		mStartTime = System.nanoTime();
		Thread[] threads = new Thread[mConnections];
		for (int i = 0; i < mConnections; i++) {
			threads[i] = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Every connection uses only the first URL.
						transfer(urls[0]);
					} catch (IOException e) {
						Log.e(LOGTAG, "Transfer failed", e);
						fail(SpeedTestError.TransferFailed);
					}
				}
			});
			threads[i].start();
		}
		try {
			for (Thread thread : threads) {
				while (thread.isAlive()) {
					// The join is bounded so progress is published every 250 ms while waiting.
					// Threads are waited on in order, so a later thread that finishes early is
					// only checked after the earlier ones end.
					thread.join(UPDATE_INTERVAL);
					publishProgress(current(false));
				}
			}
		} catch (InterruptedException e) {
			// Keeps the interrupt flag and still returns what has been counted so far.
			Thread.currentThread().interrupt();
		}
		return current(true);
	}
}

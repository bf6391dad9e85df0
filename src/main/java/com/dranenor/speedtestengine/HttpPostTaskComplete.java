package com.dranenor.speedtestengine;

/**
 * What runs on the UI thread once an HttpPostTask has ended, after success or failure.
 */
public class HttpPostTaskComplete implements Runnable {
	/**
	 * With no runnable set, run does nothing.
	 */
	private Runnable mRun = null;

	public void setRun(Runnable run) {
		mRun = run;
	}

	@Override
	public void run() {
		if (mRun != null) {
			mRun.run();
		}
	}
}

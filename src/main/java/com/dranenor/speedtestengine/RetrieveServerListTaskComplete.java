package com.dranenor.speedtestengine;

/**
 * What runs on the UI thread once the server list fetch has ended; getResult tells whether it
 * succeeded.
 */
public class RetrieveServerListTaskComplete implements Runnable {
	private Runnable mRun = null;
	/**
	 * Null until the task has finished, so "not run yet" differs from false.
	 */
	private Boolean mResult = null;

	public void setRun(Runnable run) {
		mRun = run;
	}

	public Boolean getResult() {
		return mResult;
	}

	/**
	 * Package-private; the task sets it just before run.
	 */
	void setResult(Boolean result) {
		mResult = result;
	}

	@Override
	public void run() {
		if (mRun != null) {
			mRun.run();
		}
	}
}

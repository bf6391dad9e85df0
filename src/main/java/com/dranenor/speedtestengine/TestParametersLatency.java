package com.dranenor.speedtestengine;

/**
 * Latency test state in ms. A value of -1 means failed or none, so check before showing it.
 */
public class TestParametersLatency extends TestParameters {
	private final int mPing;
	private final int mMinPing;

	/**
	 * @param ping the last sample in ms, -1 when it failed
	 * @param minPing the lowest successful sample in ms, -1 when none succeeded
	 */
	public TestParametersLatency(float progress, int ping, int minPing) {
		super(progress);
		mPing = ping;
		mMinPing = minPing;
	}

	public int getPing() {
		return mPing;
	}

	public int getMinPing() {
		return mMinPing;
	}
}

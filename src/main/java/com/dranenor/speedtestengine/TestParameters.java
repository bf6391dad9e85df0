package com.dranenor.speedtestengine;

/**
 * State of a running test, handed to the callbacks.
 */
public class TestParameters {
	/**
	 * Subclasses carry the values specific to each test.
	 */
	private final float mProgress;

	public TestParameters(float progress) {
		mProgress = progress;
	}

	/**
	 * Fraction of the test done, 0 to 1.
	 */
	public float getProgress() {
		return mProgress;
	}
}

package com.dranenor.speedtestengine;

/**
 * Transfer test state, in the bytes-per-second unit SpeedUnit.getSpeedText takes.
 */
public class TestParametersTransfer extends TestParameters {
	private final int mSpeed;

	/**
	 * @param speed bytes per second so far
	 */
	public TestParametersTransfer(float progress, int speed) {
		super(progress);
		mSpeed = speed;
	}

	public int getSpeed() {
		return mSpeed;
	}
}

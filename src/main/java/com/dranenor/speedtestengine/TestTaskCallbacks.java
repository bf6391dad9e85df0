package com.dranenor.speedtestengine;

import com.dranenor.enums.SpeedTestError;

/**
 * Events of a test task, all delivered on the UI thread.
 */
public interface TestTaskCallbacks {
	void onBeginTest();

	/**
	 * Varargs, so one call may carry several updates; handle each element.
	 */
	void onTestUpdate(TestParameters... progress);

	void onTestComplete(TestParameters result);

	void onTestFailed(SpeedTestError error, TestParameters parameters);
}

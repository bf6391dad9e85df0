/*
 * Names the two ways a test task can fail, each with an English message that can be shown to the
 * user.
 */
package com.dranenor.enums;

/**
 * Why a test task failed.
 */
public enum SpeedTestError {
	ConnectionFailed("Could not connect to the test server"),
	TransferFailed("The transfer was interrupted");

	private final String mEnglishText;

	SpeedTestError(String englishText) {
		mEnglishText = englishText;
	}

	public String getEnglishText() {
		return mEnglishText;
	}
}

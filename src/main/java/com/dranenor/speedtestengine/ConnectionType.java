package com.dranenor.speedtestengine;

/**
 * Kind of network a test ran over; the value is what the result servers receive.
 */
public enum ConnectionType {
	/**
	 * Stored results keep the constant's name, not this number, so renaming a constant breaks
	 * reading them back.
	 */
	Unknown(0),
	Wifi(1),
	Gprs(2),
	Edge(3),
	Umts(4),
	Cell(5);

	private final int mValue;

	ConnectionType(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}

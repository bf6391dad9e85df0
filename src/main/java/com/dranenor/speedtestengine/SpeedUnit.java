package com.dranenor.speedtestengine;

import com.dranenor.adslzonespeedtest.GaugeView;

/**
 * Units a speed is shown in. The ordinal is the index stored in the "speedUnitIndex" setting.
 */
public enum SpeedUnit {
	/**
	 * The ordinal is the stored index, so reordering or inserting constants changes saved choices.
	 * Out-of-range values fall back to kbps.
	 */
	kbps,
	Mbps,
	kBps;

	public static SpeedUnit getSpeedUnit(int index) {
		if (index < 0 || index >= values().length) {
			return kbps;
		}
		return values()[index];
	}

	/**
	 * @param bytesPerSecond speed in bytes per second
	 */
	public String getSpeedText(int bytesPerSecond) {
		// The formatting itself lives in GaugeView.
		return GaugeView.getSpeedText(bytesPerSecond, this);
	}
}

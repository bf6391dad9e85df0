/*
 * Stand-in for the AdWhirl ad service's configuration manager: there is no ad service here, so
 * it only keeps the value it is given. Not part of the app.
 */
package com.adwhirl;

public class AdWhirlManager {
	private static long sConfigExpireTimeout = 0;

	public static void setConfigExpireTimeout(long configExpireTimeout) {
		sConfigExpireTimeout = configExpireTimeout;
	}
}

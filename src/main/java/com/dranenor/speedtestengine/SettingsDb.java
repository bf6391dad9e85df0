/*
 * Reads and writes named settings in one private SharedPreferences file, and each getter returns
 * the caller's default when the key is absent. Server and location values pass through the string
 * setters, and their getters fall back to the default when the stored text is missing or is not
 * valid JSON. Every setter commits synchronously. getLocalAddressText reads the device's network
 * interfaces rather than the preferences.
 */
package com.dranenor.speedtestengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dranenor.adslzonespeedtest.SettingsActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The app's settings, kept in the shared preferences that SettingsActivity.PREFS_NAME names.
 * Server configurations and locations are stored as JSON text.
 */
public class SettingsDb {
	private static final String LOGTAG = "SettingsDb";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(SettingsActivity.PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getSettingBoolean(Context context, String key, boolean defaultValue) {
		return getPrefs(context).getBoolean(key, defaultValue);
	}

	public static void setSettingBoolean(Context context, String key, boolean value) {
		// commit writes to disk before it returns, so the value is persisted once the setter
		// returns; its boolean result is ignored here and in the other setters.
		getPrefs(context).edit().putBoolean(key, value).commit();
	}

	public static int getSettingInt(Context context, String key, int defaultValue) {
		return getPrefs(context).getInt(key, defaultValue);
	}

	public static void setSettingInt(Context context, String key, int value) {
		getPrefs(context).edit().putInt(key, value).commit();
	}

	public static long getSettingLong(Context context, String key, long defaultValue) {
		return getPrefs(context).getLong(key, defaultValue);
	}

	public static void setSettingLong(Context context, String key, long value) {
		getPrefs(context).edit().putLong(key, value).commit();
	}

	public static String getSettingString(Context context, String key, String defaultValue) {
		return getPrefs(context).getString(key, defaultValue);
	}

	public static void setSettingString(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}

	/**
	 * The keys read here must match those that setSettingServerConfig writes; the distance is not
	 * stored, so the returned server always has distance 0.
	 */
	public static ServerConfig getSettingServerConfig(Context context, String key, ServerConfig defaultValue) {
		String text = getSettingString(context, key, null);
		if (text == null) {
			return defaultValue;
		}
		try {
			JSONObject json = new JSONObject(text);
			return new ServerConfig(json.getLong("id"), json.getString("name"), json.getString("url"),
					json.getDouble("lat"), json.getDouble("lon"));
		} catch (JSONException e) {
			Log.e(LOGTAG, "Stored server not readable: " + key, e);
			return defaultValue;
		}
	}

	public static void setSettingServerConfig(Context context, String key, ServerConfig value) {
		try {
			JSONObject json = new JSONObject();
			json.put("id", value.getServerId());
			json.put("name", value.getName());
			json.put("url", value.getUrl());
			// lat and lon are read from the package-private fields, because ServerConfig has no
			// getters for them.
			json.put("lat", value.mLat);
			json.put("lon", value.mLon);
			setSettingString(context, key, json.toString());
		} catch (JSONException e) {
			Log.e(LOGTAG, "Server not storable: " + key, e);
		}
	}

	public static LatLon getSettingLatLon(Context context, String key, LatLon defaultValue) {
		String text = getSettingString(context, key, null);
		if (text == null) {
			return defaultValue;
		}
		try {
			JSONObject json = new JSONObject(text);
			// The source round-trips by its enum name, such as "GPS", so the stored text must name
			// an existing Source constant.
			return new LatLon(LatLon.Source.valueOf(json.getString("source")), json.getDouble("lat"), json.getDouble("lon"));
		} catch (JSONException e) {
			Log.e(LOGTAG, "Stored location not readable: " + key, e);
			return defaultValue;
		}
	}

	public static void setSettingLatLon(Context context, String key, LatLon value) {
		try {
			JSONObject json = new JSONObject();
			// The enum's name is stored so that getSettingLatLon can rebuild it with valueOf.
			json.put("source", value.mSource.name());
			json.put("lat", value.getLat());
			json.put("lon", value.getLon());
			setSettingString(context, key, json.toString());
		} catch (JSONException e) {
			Log.e(LOGTAG, "Location not storable: " + key, e);
		}
	}

	/**
	 * The device's own IPv4 address on its first active non-loopback interface, or "unknown".
	 */
	public static String getLocalAddressText() {
		try {
			// Interfaces and their addresses are walked in the order the platform returns them;
			// the first IPv4 address that is not loopback is returned, and IPv6 addresses are
			// skipped.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			// Any exception raised while enumerating is logged, and the method falls through to
			// "unknown".
			Log.e(LOGTAG, "Cannot read the device's addresses", e);
		}
		return "unknown";
	}
}

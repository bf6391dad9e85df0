/*
 * Keeps one shared SQLiteDatabase in a static field, opened by openDatabase, and every server and
 * result read or write goes through it. Each data method assumes openDatabase has already run.
 * Servers are keyed by their feed id and replaced on re-insert, while results get an autoincrement
 * _id and are matched by result_id or date. Server queries can compute a great-circle distance to
 * a given location, and getClosestServer uses it to pick the nearest. Result rows are mapped to
 * TestResult column by column in RESULT_COLUMNS order.
 */
package com.dranenor.speedtestengine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The local SQLite store of test servers and test results.
 */
public class SpeedTestDB {
	private static final String LOGTAG = "SpeedTestDB";
	private static final String DATABASE_NAME = "speedtest.db";
	/**
	 * onUpgrade is empty, so raising this version alone does not change existing tables.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Mean Earth radius used by distanceKm.
	 */
	private static final double EARTH_RADIUS_KM = 6371.0;

	/**
	 * queryResults reads these columns by position, so this order must match the indexes used
	 * there.
	 */
	private static final String[] RESULT_COLUMNS = { "result_id", "date", "conn_type", "lat", "lon", "download",
			"upload", "latency", "server_id", "server_name", "server_url", "internal_ip", "external_ip" };

	/**
	 * Set by openDatabase; the data methods use it without synchronization and need it to be
	 * non-null, so openDatabase must run first.
	 */
	private static SQLiteDatabase sDb = null;

	/**
	 * Order of the results list; the index is the "historySortOrder" setting.
	 */
	public enum ResultSortField {
		Date("date DESC"),
		Down("download DESC"),
		Up("upload DESC");

		private final String mOrderBy;

		ResultSortField(String orderBy) {
			mOrderBy = orderBy;
		}

		/**
		 * An out-of-range index falls back to Date; for example, 1 gives Down and 3 gives Date.
		 */
		public static ResultSortField getSortField(int index) {
			if (index < 0 || index >= values().length) {
				return Date;
			}
			return values()[index];
		}
	}

	private static class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// server_id is the primary key, which is what lets insertWithOnConflict with REPLACE
			// overwrite a server that has the same id.
			db.execSQL("CREATE TABLE servers (server_id INTEGER PRIMARY KEY, name TEXT, url TEXT, lat REAL, lon REAL)");
			db.execSQL("CREATE TABLE results (_id INTEGER PRIMARY KEY AUTOINCREMENT, result_id INTEGER, date INTEGER,"
					+ " conn_type TEXT, lat REAL, lon REAL, download INTEGER, upload INTEGER, latency INTEGER,"
					+ " server_id INTEGER, server_name TEXT, server_url TEXT, internal_ip TEXT, external_ip TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public static synchronized boolean isOpen() {
		return sDb != null && sDb.isOpen();
	}

	public static synchronized void openDatabase(Context context) {
		// The helper gets the application context, so it holds no activity; on first use
		// getWritableDatabase runs onCreate, and each further call replaces the field with a new
		// connection.
		sDb = new OpenHelper(context.getApplicationContext()).getWritableDatabase();
	}

	/**
	 * Latitude and longitude text, the same in every locale.
	 */
	public static DecimalFormat getGeoFormat() {
		// Each call returns a new instance, so callers never share a DecimalFormat, which is not
		// thread-safe; US symbols keep '.' as the separator, so 40.4 becomes "40.400000".
		return new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US));
	}

	/**
	 * Distance text in km or miles, the same in every locale.
	 */
	public static DecimalFormat getDistanceFormat() {
		// For example, 12.345 gives "12.3" and 0.04 gives "0.0".
		return new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
	}

	// Great-circle distance in km
	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		// Haversine formula, where the result is 2R·asin(√a); from (0,0) to (0,1), a = sin²(0.5°)
		// ≈ 7.6e-5 and √a ≈ 0.008727, giving 2 × 6371 × 0.008727 ≈ 111.2 km.
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Math.min clamps √a to 1, because rounding can push it just above 1 for nearly opposite
		// points, and asin of a value above 1 is NaN.
		return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	// Servers

	public static void removeAllServers() {
		// Results keep their own copy of the server name and url, so removing servers leaves past
		// results readable.
		sDb.delete("servers", null, null);
	}

	public static void insertServer(ServerConfig server) {
		ContentValues values = new ContentValues();
		values.put("server_id", server.getServerId());
		values.put("name", server.getName());
		values.put("url", server.getUrl());
		values.put("lat", server.mLat);
		values.put("lon", server.mLon);
		// With REPLACE, a row with an existing server_id is replaced instead of the insert
		// failing.
		sDb.insertWithOnConflict("servers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Column positions match the projection used by getServer and getAllServersIntoArray.
	 */
	private static ServerConfig readServer(Cursor cursor) {
		return new ServerConfig(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getDouble(3),
				cursor.getDouble(4));
	}

	public static ServerConfig getServer(long serverId) {
		Cursor cursor = sDb.query("servers", new String[] { "server_id", "name", "url", "lat", "lon" },
				"server_id = ?", new String[] { Long.toString(serverId) }, null, null, null);
		try {
			// Returns null when no server has that id.
			return cursor.moveToFirst() ? readServer(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * All servers, each with its distance from the given location (0 when the location is null).
	 */
	public static ArrayList<ServerConfig> getAllServersIntoArray(LatLon from) {
		ArrayList<ServerConfig> servers = new ArrayList<ServerConfig>();
		// Ordering by server_id also fixes which server getClosestServer keeps when distances tie.
		Cursor cursor = sDb.query("servers", new String[] { "server_id", "name", "url", "lat", "lon" }, null, null,
				null, null, "server_id");
		try {
			while (cursor.moveToNext()) {
				ServerConfig server = readServer(cursor);
				if (from != null) {
					// The distance is only ever set here, on fresh objects, so servers built
					// elsewhere report 0.
					server.mDistance = distanceKm(from.getLat(), from.getLon(), server.mLat, server.mLon);
				}
				servers.add(server);
			}
		} finally {
			cursor.close();
		}
		return servers;
	}

	public static ServerConfig getClosestServer(double latitude, double longitude) {
		ServerConfig closest = null;
		// The strict < keeps the first of equal distances, which is the lowest server_id; an empty
		// table returns null.
		for (ServerConfig server : getAllServersIntoArray(new LatLon(LatLon.Source.GPS, latitude, longitude))) {
			if (closest == null || server.getDistance() < closest.getDistance()) {
				closest = server;
			}
		}
		return closest;
	}

	// Results

	public static void insertResult(TestResult result) {
		ContentValues values = new ContentValues();
		values.put("result_id", result.getResultId());
		values.put("date", result.getDate().getTime());
		// The connection type is stored by its enum name and read back with valueOf, so renaming a
		// constant affects rows already stored.
		values.put("conn_type", result.getConnectionType().name());
		values.put("lat", result.getLatitude());
		values.put("lon", result.getLongitude());
		values.put("download", result.getDownload());
		values.put("upload", result.getUpload());
		values.put("latency", result.getLatency());
		values.put("server_id", result.getServerId());
		values.put("server_name", result.getServerName());
		values.put("server_url", result.getServerUrl());
		values.put("internal_ip", result.getInternalIp());
		values.put("external_ip", result.getExternalIp());
		// result_id has no unique constraint, so the same id can be inserted more than once.
		sDb.insert("results", null, values);
	}

	/**
	 * Shared reader for the result queries; selection uses ? placeholders that are filled from
	 * args.
	 */
	private static ArrayList<TestResult> queryResults(String selection, String[] args, String orderBy) {
		ArrayList<TestResult> results = new ArrayList<TestResult>();
		Cursor cursor = sDb.query("results", RESULT_COLUMNS, selection, args, null, null, orderBy);
		try {
			while (cursor.moveToNext()) {
				TestResult result = new TestResult();
				result.setResultId(cursor.getInt(0));
				result.setDate(new Date(cursor.getLong(1)));
				result.setConnectionType(ConnectionType.valueOf(cursor.getString(2)));
				result.setLatitude(cursor.getDouble(3));
				result.setLongitude(cursor.getDouble(4));
				// Download, upload and latency are read as int, matching TestResult's fields.
				result.setDownload(cursor.getInt(5));
				result.setUpload(cursor.getInt(6));
				result.setLatency(cursor.getInt(7));
				result.setServerId(cursor.getLong(8));
				result.setServerName(cursor.getString(9));
				result.setServerUrl(cursor.getString(10));
				result.setInternalIp(cursor.getString(11));
				result.setExternalIp(cursor.getString(12));
				results.add(result);
			}
		} finally {
			cursor.close();
		}
		return results;
	}

	public static ArrayList<TestResult> getAllResultsIntoArray(ResultSortField sortField) {
		// "_id DESC" breaks ties in the chosen order, putting the most recently inserted result
		// first.
		return queryResults(null, null, sortField.mOrderBy + ", _id DESC");
	}

	public static TestResult getResult(int resultId) {
		ArrayList<TestResult> results = queryResults("result_id = ?", new String[] { Integer.toString(resultId) }, null);
		// When several rows share the result_id, the first row the database returns is used; no
		// order is given.
		return results.isEmpty() ? null : results.get(0);
	}

	public static TestResult getResultByDate(long date) {
		ArrayList<TestResult> results = queryResults("date = ?", new String[] { Long.toString(date) }, null);
		return results.isEmpty() ? null : results.get(0);
	}

	public static void removeResult(int resultId) {
		// Deletes every row that has this result_id.
		sDb.delete("results", "result_id = ?", new String[] { Integer.toString(resultId) });
	}

	public static void removeResultByDate(long date) {
		// date holds the milliseconds that insertResult stored, so only an exact match is deleted.
		sDb.delete("results", "date = ?", new String[] { Long.toString(date) });
	}

	public static void removeAllResults() {
		sDb.delete("results", null, null);
	}
}

/*
 * Creates and accesses the local SQLite database TripShow.db with four tables; action and media
 * rows refer to a trip through trip_id. Insert methods return the new row id, and update methods
 * change rows matched by _id. Query methods return open Cursors that the caller must close. Every
 * call, reads included, goes through getWritableDatabase. deleteTrip is the one method that groups
 * several statements in a transaction.
 */
package com.quademex.tripshow.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quademex.tripshow.bean.Actions;
import com.quademex.tripshow.bean.Image;
import com.quademex.tripshow.bean.Trips;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.util.Tools;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = DatabaseHelper.class.getSimpleName();

	public static final String AUTHORITY = "com.quademex.pathbook";

	private AppContext appContext;

	private Context mContext;

	/**
	 * Opens or creates TripShow.db at schema version 1; onCreate runs only when the file does not
	 * exist yet.
	 */
	public DatabaseHelper(final Context context) {
		super(context, "TripShow.db", null, 1);
		mContext = context;
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE trip"
				+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " name TEXT," + " creationtime INTEGER NOT NULL,"
				+ " completed INTEGER DEFAULT 0,"
				+ " cover_data BLOB,"
				+ " cover_url TEXT,"
				+ " user_id INTEGER,"
				+ " is_sync INTEGER DEFAULT 0,"
				+ " sync_key TEXT DEFAULT '',"
				+ " is_public INTEGER DEFAULT 0,"
				+ " voice TEXT,"
				+ " duration INTEGER" + ");");
		db.execSQL("CREATE TABLE action"
				+ "( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " is_sync INTEGER DEFAULT 0,"
				+ " trip_id INTEGER," + " creationtime INTEGER NOT NULL,"
				+ " x REAL," + " y REAL," + " value TEXT,"
				+ " sync_key TEXT," + " type TEXT,"
				+ " order_id INTEGER" + ");");
		db.execSQL("CREATE TABLE media" + "( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " altitude REAL," + " latitude REAL,"
						+ "longitude REALL," + "source BLOB,"
						+ "width INTEGER NOT NULL,"
						+ "url TEXT," + "create_time INTEGER NOT NULL,"
						+ "height INTEGER NOT NULL,"
						+ " is_sync INTEGER DEFAULT 0," + " sync_key TEXT,"
						+ " trip_id INTEGER NOT NULL,"
						+ " order_id INTEGER"
						+ ");");
		db.execSQL("CREATE TABLE user" + "( user_id TEXT,"
						+ " nickname TEXT,"
						+ " creationtime INTEGER NOT NULL," + " gender TEXT,"
						+ " avatar TEXT,"
						+ " distance INTEGER DEFAULT 0" + ");");
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
	}

	/**
	 * VACUUM runs on a new thread so rebuilding the file does not block the caller; the method
	 * returns before the work ends.
	 */
	public void vacuum() {
		new Thread() {
			@Override
			public void run() {
				getWritableDatabase().execSQL(
						"VACUUM"); // Clean up the database
			}
		}.start();
	}

	/**
	 * is_sync is always written as 0, so a new trip starts as not yet synced. Returns the new _id,
	 * or -1 if SQLite rejected the row.
	 */
	public long insertTrip(Trips trip, String uid) {
		final ContentValues args = new ContentValues();

		args.put("name", trip.getName());
		args.put("creationtime", trip.getCreatetime());
		args.put("sync_key", trip.getSyncKey());
		args.put("cover_data", trip.getCover());
		args.put("voice", trip.getVoice());
		args.put("is_sync", 0);
		args.put("sync_key", trip.getSyncKey());
		args.put("is_public", trip.getIsPublic());
		args.put("user_id", trip.getUserId());
		args.put("duration", trip.getDurationTime());
		long tripId = getWritableDatabase().insert("trip", null, args);
		return tripId;
	}

	/**
	 * Stores the action under the tripId argument and returns the new _id, or -1 on failure.
	 */
	public long insertAction(long tripId, Actions action) {
		SQLiteDatabase sqldb = getWritableDatabase();
		final ContentValues args = new ContentValues();

		args.put("trip_id", tripId);
		args.put("is_sync", action.getIsSync());
		args.put("type", action.getType());
		args.put("value", action.getValue());
		args.put("x", action.getX());
		args.put("y", action.getY());
		args.put("sync_key", action.getSyncKey());
		args.put("creationtime", action.getTime());
		args.put("order_id", action.getOrderId());
		long actionId = sqldb.insert("action", null, args);
		Log.e(TAG, "actionid:" + actionId);
		return actionId;
	}

	public long insertImage(int tripId, Image image) {
		SQLiteDatabase sqldb = getWritableDatabase();
		final ContentValues args = new ContentValues();

		args.put("sync_key", image.getSyncKey());
		args.put("create_time", image.getCreateTime());
		args.put("latitude", image.getLat());
		args.put("longitude", image.getLng());
		args.put("url", image.getSourcePath());
		args.put("width", image.getWidth());
		// This later put replaces the image's own key, so the stored sync_key is the device id
		// from Tools.getUDID followed by the creation time. Two images with the same creation time
		// on one device get the same key.
		args.put("sync_key", Tools.getUDID(mContext) + image.getCreateTime());
		args.put("height", image.getHeight());
		args.put("altitude", image.getAltitude());
		args.put("trip_id", image.getTripId());
		args.put("order_id", image.getOrderId());
		long mediaId = sqldb.insert("media", null, args);
		Log.e(TAG, "media pid:" + mediaId);
		return mediaId;
	}

	/**
	 * Deletes each action of the trip one at a time, then the trip row, and returns the total rows
	 * removed; a trip with 3 actions yields 4. If any step throws, setTransactionSuccessful is
	 * skipped and endTransaction rolls back every deletion.
	 */
	public int deleteTrip(long tripId) {
		SQLiteDatabase sqldb = getWritableDatabase();
		int rows = 0;
		Cursor cursor = null;
		try {
			sqldb.beginTransaction();
			// Delete all actions belonging to this trip
			cursor = sqldb.query("action",
					new String[] { "_id" }, "trip_id= ?",
					new String[] { String.valueOf(tripId) }, null, null, null,
					null);
			if (cursor.moveToFirst()) {
				do {
					final long actionId = cursor.getLong(0);
					rows += deleteAction(sqldb, tripId, actionId);
				} while (cursor.moveToNext());
			} else {
				Log.e(TAG, "Did not find the last active segment");
			}
			// Delete the trip itself
			rows += sqldb.delete("trip", "_id= ?",
					new String[] { String.valueOf(tripId) });
			sqldb.setTransactionSuccessful();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// endTransaction commits only if setTransactionSuccessful ran; otherwise it rolls
			// back.
			if (sqldb.inTransaction()) {
				sqldb.endTransaction();
			}
		}
		return rows;
	}

	/**
	 * Takes the caller's database handle so it can run inside deleteTrip's open transaction.
	 */
	public int deleteAction(SQLiteDatabase sqldb, long tripId, long actionId) {
		final int rows = sqldb.delete("action", "_id= ?",
				new String[] { String.valueOf(actionId) });
		return rows;
	}

	public int deleteMediaImage(long mediaId) {
		SQLiteDatabase sqldb = getWritableDatabase();
		final int rows = sqldb.delete("media", "_id= ?",
				new String[] { String.valueOf(mediaId) });

		return rows;
	}

	/**
	 * An empty name, cover_url or uid, or a sync value of 2, leaves that column unchanged.
	 * is_public and completed are always overwritten. Returns the number of rows changed: 0 if no
	 * trip has this id.
	 */
	public int updateTrip(long tripId, String name, String cover_url, int flag, long endtime, String uid, int sync, int isPublic) {
		final String whereclause = "_id = " + tripId;
		final ContentValues args = new ContentValues();

		if (!"".equals(name))
			args.put("name", name);

		if (!"".equals(cover_url))
			args.put("cover_url", cover_url);

		if (sync != 2)
			args.put("is_sync", sync);

		if (!"".equals(uid))
			args.put("user_id", uid);

		args.put("is_public", isPublic);

		args.put("completed", flag);
		int rows = getWritableDatabase().update("trip", args, whereclause,
				null);
		return rows;
	}

	/**
	 * Negative ids are rejected before the database is touched. The id is bound as a selection
	 * argument, and the count of updated rows is returned.
	 */
	public long updateTrip(int tripId, ContentValues args) {
		if (tripId < 0) {
			throw new IllegalArgumentException(
					"actionId, key and value must be provided");
		}
		final String whereClause = "_id = ? ";
		final String[] whereArgs = { Long.toString(tripId) };
		int rows = getWritableDatabase().update("trip", args, whereClause,
				whereArgs);
		return rows;
	}

	/**
	 * Same pattern as the ContentValues form of updateTrip, applied to the action table.
	 */
	public long updateAction(int actionId, ContentValues args) {
		if (actionId < 0) {
			throw new IllegalArgumentException(
					"actionId, key and value must be provided");
		}
		final String whereClause = "_id = ? ";
		final String[] whereArgs = { Long.toString(actionId) };
		int rows = getWritableDatabase().update("action", args, whereClause,
				whereArgs);
		return rows;
	}

	/**
	 * Same pattern again, for the media table.
	 */
	public long updateMedia(int mediaId, ContentValues args) {
		if (mediaId < 0) {
			throw new IllegalArgumentException(
					"mediaId, key and value must be provided");
		}
		final String whereClause = "_id = ? ";
		final String[] whereArgs = { Long.toString(mediaId) };
		int rows = getWritableDatabase().update("media", args, whereClause,
				whereArgs);
		return rows;
	}

	/**
	 * An empty limit returns all of the user's trips, newest first by descending _id. Any other
	 * limit string returns at most that many, oldest first.
	 */
	public Cursor queryTripsByUser(int userId, String limit) {
		if (userId < 0) {
			throw new IllegalArgumentException(
					"userId, key and value must be provided");
		}
		Cursor cursor = null;
		final String[] columns = { "_id",
				"name",
				"creationtime",
				"cover_url",
				"cover_data",
				"sync_key", "is_sync",
				"user_id",
				"voice",
				"is_public",
				"duration" };
		final String[] argselection = { String.valueOf(userId) };

		if ("".equalsIgnoreCase(limit)) {
			cursor = getWritableDatabase().query("trip", columns,
					"user_id=?", argselection, null,
					null, "_id desc", null);
		} else {
			cursor = getWritableDatabase().query("trip", columns,
					"user_id=?", argselection, null,
					null, "_id asc", limit);
		}
		return cursor;
	}

	/**
	 * Rows come back in ascending _id, which is insertion order; an empty limit means no row cap.
	 */
	public Cursor queryActions(int tripId, String limit) {
		if (tripId < 0) {
			throw new IllegalArgumentException(
					"tripId, key and value must be provided");
		}
		Cursor cursor = null;
		final String[] columns = { "_id",
				"trip_id",
				"creationtime",
				"is_sync",
				"type", "value",
				"x", "y",
				"sync_key",
				"order_id" };
		final String[] argselection = { String.valueOf(tripId) };

		if ("".equalsIgnoreCase(limit)) {
			cursor = getWritableDatabase().query("action", columns,
					"trip_id=?", argselection,
					null, null, "_id asc");
		} else {
			cursor = getWritableDatabase().query("action", columns,
					"trip_id=?", argselection,
					null, null, "_id asc", limit);
		}
		return cursor;
	}
	
	/**
	 * Yields at most one row, because _id is the primary key.
	 */
	public Cursor queryTrip(int tripId) {
		if (tripId < 0) {
			throw new IllegalArgumentException(
					"tripId, key and value must be provided");
		}
		Cursor cursor = null;
		final String[] columns = { "_id",
				"name",
				"creationtime",
				"cover_url",
				"cover_data",
				"sync_key", "is_sync",
				"user_id",
				"voice",
				"is_public",
				"duration",
				"is_sync" };
		final String[] argselection = { String.valueOf(tripId) };

		cursor = getWritableDatabase().query("trip", columns,
				"_id=?", argselection, null,
					null, null);
		return cursor;
	}

	/**
	 * Returns every trip of every user, with no ordering requested.
	 */
	public Cursor queryTrips() {
		Cursor cursor = null;
		final String[] columns = { "_id",
				"name",
				"creationtime",
				"cover_url",
				"cover_data",
				"sync_key", "is_sync",
				"user_id",
				"voice",
				"is_public",
				"duration" };

		cursor = getWritableDatabase().query("trip", columns,
				null, null, null,
					null, null);
		return cursor;
	}

	/**
	 * Yields at most one row, because _id is the primary key.
	 */
	public Cursor queryAction(int actionId) {
		if (actionId < 0) {
			throw new IllegalArgumentException(
					"actionId, key and value must be provided");
		}

		final String[] columns = { "_id",
				"trip_id",
				"creationtime",
				"is_sync", "type",
				"value", "x",
				"y", "order_id" };
		final String[] argselection = { String.valueOf(actionId) };

		final Cursor cursor = getWritableDatabase().query("action", columns,
				"_id=?", argselection, null, null,
				"_id asc");
		return cursor;
	}

	/**
	 * Returns the trip's media rows in insertion order. An empty limit means no cap; otherwise the
	 * limit string caps the row count.
	 */
	public Cursor queryImage(int tripId, String limit) {
		if (tripId < 0) {
			throw new IllegalArgumentException(
					"trackId, key and value must be provided");
		}

		Cursor cursor = null;
		final String[] columns = { "_id",
				"latitude", "longitude",
				"height",
				"width",
				"url",
				"create_time",
				"is_sync",
				"sync_key",
				"order_id" };
		final String[] argselection = { String.valueOf(tripId) };

		if ("".equalsIgnoreCase(limit)) {
			cursor = getWritableDatabase().query("media", columns,
					"trip_id=?", argselection, null,
					null, "_id asc");
		} else {
			cursor = getWritableDatabase().query("media", columns,
					"trip_id=?", argselection, null,
					null, "_id asc", limit);
		}

		return cursor;
	}
}

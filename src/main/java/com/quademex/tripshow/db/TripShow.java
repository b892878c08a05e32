/*
 * Defines the SQLite schema and the content provider contract: database file name and version,
 * authority and content URIs, and for each of the user, trip, media and action tables its name,
 * column names, SQL type strings and CREATE statement. Each table class extends a matching columns
 * class and implements BaseColumns, so it exposes both its own column names and the inherited _ID.
 * The CREATE statements are static final strings joined from those constants. A name constant
 * therefore fixes both the column in the schema and the cursor lookups in TripDataService that use
 * it. The MIME strings follow Android's dir form for a set of rows and item form for a single row.
 */
package com.quademex.tripshow.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class TripShow {
	/**
	 * Package-private, so only classes in this package can read the file name and version.
	 */
	static final String DATABASE_NAME = "TripShow.db";
	static final int DATABASE_VERSION = 1;
	public static final String AUTHORITY = "com.quademex.tripshow";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	public static final class User extends UserColumns implements
			BaseColumns {
		public static final String TABLE = "user";

		/**
		 * The user table declares six columns in this order: user_id, nickname, creationtime,
		 * gender, avatar and distance; its statement has no _id column.
		 */
		public static final String CREATE_STATEMENT = "CREATE TABLE " + TABLE
				+ "( " + USER_ID + " " + USER_ID_TYPE + ", " + NICKNAME + " "
				+ NICKNAME_TYPE + ", " + CREATION_TIME + " "
				+ CREATION_TIME_TYPE + ", " + GENDER + " " + GENDER_TYPE + ", "
				+ AVATAR + " " + AVATAR_TYPE + ", " + DISTANCE + " "
				+ DISTANCE_TYPE + ");";
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/user");

		/** The MIME type of {@link #CONTENT_URI} providing a directory of users. */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
				+ "" + AUTHORITY + ".user";

		/** The MIME type of a single user. */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
				+ "" + AUTHORITY + ".user";
	}

	/**
	 * Column names are public so queries can use them, while most type strings are package-private
	 * and serve only the CREATE statements.
	 */
	public static class UserColumns {

		public static final String USER_ID = "user_id";
		static final String USER_ID_TYPE = "TEXT";
		public static final String NICKNAME = "nickname";
		static final String NICKNAME_TYPE = "TEXT";
		public static final String CREATION_TIME = "creationtime";
		/**
		 * With NOT NULL, SQLite rejects any user insert that omits creationtime.
		 */
		static final String CREATION_TIME_TYPE = "INTEGER NOT NULL";
		public static final String GENDER = "gender";
		static final String GENDER_TYPE = "TEXT";
		public static final String AVATAR = "avatar";
		static final String AVATAR_TYPE = "TEXT";
		public static final String DISTANCE = "distance";
		public static final String DISTANCE_TYPE = "INTEGER DEFAULT 0";

	}

	/**
	 * Media and action rows carry a trip_id, and TripDataService uses it to attach them to a trip
	 * loaded from this table.
	 */
	public static final class Trip extends TripColumns implements BaseColumns {
		public static final String TABLE = "trip";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/trip");
		/**
		 * Twelve columns with _id first; _ID comes from BaseColumns and _ID_TYPE from TripColumns,
		 * which gives an autoincrementing integer key.
		 */
		public static final String CREATE_STATEMENT = "CREATE TABLE " + TABLE
				+ "( " + _ID + " " + _ID_TYPE + ", " + NAME + " " + NAME_TYPE
				+ ", " + CREATION_TIME + " " + CREATION_TIME_TYPE + ", " + FLAG
				+ " " + FLAG_TYPE + ", " + COVER + " " + COVER_TYPE + ", "
				+ COVER_URL + " " + COVER_URL_TYPE + ", " + USER_ID + " "
				+ USER_ID_TYPE + ", " + SYNC + " " + SYNC_TYPE + ", "
				+ SYNC_KEY + " " + SYNC_KEY_TYPE + ", " + PUBLIC + " "
				+ PUBLIC_TYPE + ", " + VOICE + " " + VOICE_TYPE + ", "
				+ DURATION + " " + DURATION_TYPE + ");";
		/** The MIME type of {@link #CONTENT_URI} providing a directory of trips. */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
				+ "" + AUTHORITY + ".trip";

		/** The MIME type of a single trip. */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
				+ "" + AUTHORITY + ".trip";

	}

	/**
	 * AUTOINCREMENT stops SQLite from reusing the _id of a deleted trip for a new one, so child
	 * rows that still hold an old trip_id cannot attach to a new trip.
	 */
	public static class TripColumns {

		/** INTEGER PRIMARY KEY AUTOINCREMENT */
		static final String _ID_TYPE = "INTEGER PRIMARY KEY AUTOINCREMENT";

		/** TEXT */
		public static final String NAME = "name";

		/** TEXT */
		static final String NAME_TYPE = "TEXT";

		public static final String CREATION_TIME = "creationtime";

		static final String CREATION_TIME_TYPE = "INTEGER NOT NULL";

		/**
		 * The constant is named FLAG, but the stored column is completed and defaults to 0.
		 */
		public static final String FLAG = "completed";

		static final String FLAG_TYPE = "INTEGER DEFAULT 0";

		/**
		 * cover_data is stored as a BLOB, and cover_url is a separate TEXT column.
		 */
		public static final String COVER = "cover_data";
		public static final String COVER_URL = "cover_url";
		static final String COVER_URL_TYPE = "TEXT";
		public static final String USER_ID = "user_id";
		public static final String USER_ID_TYPE = "INTEGER";

		static final String COVER_TYPE = "BLOB";

		public static final String DURATION = "duration";
		public static final String DURATION_TYPE = "INTEGER";
		public static final String VOICE = "voice";
		public static final String VOICE_TYPE = "TEXT";

		public static final String PUBLIC = "is_public";
		public static final String PUBLIC_TYPE = "INTEGER DEFAULT 0";
		public static final String SYNC = "is_sync";
		/**
		 * The sync flag defaults to 0 on insert; the same column name, is_sync, is used in the
		 * media and action tables.
		 */
		public static final String SYNC_TYPE = "INTEGER DEFAULT 0";
		public static final String SYNC_KEY = "sync_key";
		/**
		 * Only the trip table gives sync_key a default; in media and action it is plain TEXT and
		 * stays NULL unless it is set.
		 */
		public static final String SYNC_KEY_TYPE = "TEXT DEFAULT ''";

	}

	public static final class Media extends MediaColumns implements
			BaseColumns {
		public static final String TABLE = "media";

		/**
		 * Thirteen columns with _id first; altitude and source are stored here even though
		 * TripDataService does not read them.
		 */
		public static final String CREATE_STATEMENT = "CREATE TABLE " + TABLE
				+ "( " + _ID + " " + _ID_TYPE + ", " + ALTITUDE + " "
				+ ALTITUDE_TYPE + ", " + LATTITUDE + " " + LATTITUDE_TYPE
				+ "," + LONGITUDE + " " + LONGITUDE_TYPE + "," + SOURCE + " "
				+ SOURCE_TYPE + "," + WIDTH + " " + WIDTH_TYPE + "," + URL
				+ " " + URL_TYPE + "," + CREATE_TIME + " " + CREATE_TIME_TYPE
				+ "," + HEIGHT + " " + HEIGHT_TYPE + ", " + SYNC + " "
				+ SYNC_TYPE + ", " + SYNC_KEY + " " + SYNC_KEY_TYPE + ", "
				+ TRIP_ID + " " + TRIP_ID_TYPE + ", " + ORDER_ID + " "
				+ ORDER_ID_TYPE + ");";
		/** The MIME type of a directory of media. */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
				+ "" + AUTHORITY + ".media";

		/** The MIME type of a single media item. */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
				+ "" + AUTHORITY + ".media";
	}

	/**
	 * Media names its timestamp create_time, while the other tables use creationtime, so lookups
	 * must take the constant from the right class.
	 */
	public static class MediaColumns {

		static final String _ID_TYPE = "INTEGER PRIMARY KEY AUTOINCREMENT";
		public static final String ALTITUDE = "altitude";
		static final String ALTITUDE_TYPE = "REAL";

		public static final String LATTITUDE = "latitude";

		static final String LATTITUDE_TYPE = "REAL";
		public static final String LONGITUDE = "longitude";

		static final String LONGITUDE_TYPE = "REALL";

		public static final String SOURCE = "source";

		static final String SOURCE_TYPE = "BLOB";

		public static final String WIDTH = "width";
		/**
		 * width, height and create_time are all NOT NULL, so every media insert must supply all
		 * three.
		 */
		static final String WIDTH_TYPE = "INTEGER NOT NULL";

		public static final String URL = "url";
		static final String URL_TYPE = "TEXT";

		public static final String CREATE_TIME = "create_time";
		static final String CREATE_TIME_TYPE = "INTEGER NOT NULL";

		public static final String HEIGHT = "height";
		static final String HEIGHT_TYPE = "INTEGER NOT NULL";

		// 同步状态
		public static final String SYNC = "is_sync";
		public static final String SYNC_TYPE = "INTEGER DEFAULT 0";
		public static final String SYNC_KEY = "sync_key";
		public static final String SYNC_KEY_TYPE = "TEXT";

		public static final String TRIP_ID = "trip_id";
		/**
		 * trip_id is required here but can be NULL in the action table.
		 */
		static final String TRIP_ID_TYPE = "INTEGER NOT NULL";

		public static final String ORDER_ID = "order_id";
		/**
		 * order_id has no default, so it is NULL unless the insert sets it.
		 */
		public static final String ORDER_ID_TYPE = "INTEGER";
	}

	public static final class Action extends ActionColumns implements
			BaseColumns {

		public static final String TABLE = "action";

		/**
		 * Ten columns with _id first; this table's statement constant is spelled CREATE_STATMENT,
		 * unlike the other tables' CREATE_STATEMENT, so code that creates it must use that name.
		 */
		public static final String CREATE_STATMENT = "CREATE TABLE " + TABLE
				+ "( " + _ID + " " + _ID_TYPE + ", " + SYNC + " " + SYNC_TYPE
				+ ", " + TRIP_ID + " " + TRIP_ID_TYPE + ", " + CREATION_TIME
				+ " " + CREATION_TIME_TYPE + ", " + X + " " + X_TYPE + ", " + Y
				+ " " + Y_TYPE + ", " + VALUE + " " + VALUE_TYPE + ", "
				+ SYNC_KEY + " " + SYNC_KEY_TYPE + ", " + TYPE + " " + TYPE_TYPE
				+ ", " + ORDER_ID + " " + ORDER_ID_TYPE + ");";

		/** The MIME type of a directory of actions. */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
				+ "" + AUTHORITY + ".action";

		/** The MIME type of a single action. */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
				+ AUTHORITY + ".action";

	}

	public static class ActionColumns {
		static final String _ID_TYPE = "INTEGER PRIMARY KEY AUTOINCREMENT";

		public static final String SYNC = "is_sync";

		public static final String SYNC_TYPE = "INTEGER DEFAULT 0";
		public static final String SYNC_KEY = "sync_key";

		public static final String SYNC_KEY_TYPE = "TEXT";

		public static final String TRIP_ID = "trip_id";

		static final String TRIP_ID_TYPE = "INTEGER";

		public static final String CREATION_TIME = "creationtime";

		static final String CREATION_TIME_TYPE = "INTEGER NOT NULL";

		public static final String X = "x";
		/**
		 * x and y are stored as REAL and read back with getFloat.
		 */
		static final String X_TYPE = "REAL";

		public static final String Y = "y";
		static final String Y_TYPE = "REAL";

		public static final String VALUE = "value";
		static final String VALUE_TYPE = "TEXT";

		/**
		 * type and value are free TEXT; the schema places no limit on what they hold.
		 */
		public static final String TYPE = "type";
		static final String TYPE_TYPE = "TEXT";

		public static final String ORDER_ID = "order_id";
		public static final String ORDER_ID_TYPE = "INTEGER";
	}
}

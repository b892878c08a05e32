/*
 * Provides fake device services for the tests. Photos are written as JPEGs to the cache folder and
 * registered in an in-memory MediaStore provider. A MediaRecorder shadow writes a small AMR file
 * when it stops, and MediaPlayer sources are given a set duration. photos and picked insert rows
 * through the ContentResolver after media() has bound the Media provider, and file reads a path
 * back from a row. Recorder.stop appends its frames to the static recorded list and passes its
 * output to playable, so one test can record and then play back.
 */
package com.quademex.tripshow;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part: a MediaStore "media" provider over real JPEG files (it also scans a camera
 * intent's output file), a MediaRecorder that writes AMR data (use
 * {@code @Config(shadows = DeviceFixture.Recorder.class)}), and playable MediaPlayer sources.
 */
public final class DeviceFixture {
	/**
	 * Written at the start of every recorded file, so a test can compare a file's first bytes
	 * against it.
	 */
	public static final byte[] AMR_HEADER = "#!AMR\n".getBytes();
	/** The frames each stopped recording wrote after its header, oldest first. */
	public static final List<byte[]> recorded = new ArrayList<byte[]>();

	public static List<String> photos(Context c, int n) throws IOException {
		// Uses the album name Camera.
		return photos(c, "Camera", n);
	}

	/** Writes n JPEGs into the album folder album and lists them in MediaStore; returns their paths. */
	public static List<String> photos(Context c, String album, int n) throws IOException {
		Uri uri = media();
		File dir = new File(c.getCacheDir(), album);
		// mkdirs also succeeds when the folder is already there. A second call therefore
		// overwrites IMG_0.jpg and the following files, but inserts new rows for them.
		dir.mkdirs();
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			File f = new File(dir, "IMG_" + i + ".jpg");
			Bitmap b = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
			// Each index gets a different fill, and the alpha byte is forced to full, so every
			// file has different pixels.
			b.eraseColor(0xff000000 | i * 0x10204);
			try (OutputStream o = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.JPEG, 90, o);
			}
			ContentValues v = new ContentValues();
			v.put("_data", f.getPath());
			// bucket_id is the hash of the lower-cased folder path. Every photo of one album
			// shares a bucket, and each album folder gets its own id.
			v.put("bucket_id", dir.getPath().toLowerCase().hashCode());
			v.put("bucket_display_name", album);
			v.put("width", b.getWidth());
			v.put("height", b.getHeight());
			// date_added is stored in seconds: lastModified gives milliseconds, divided by 1000.
			v.put("date_added", f.lastModified() / 1000);
			c.getContentResolver().insert(uri, v);
			paths.add(f.getPath());
		}
		return paths;
	}

	/** Registers Media, unless it is; returns the uri of its images. */
	static Uri media() {
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// setupContentProvider creates a new provider with a new empty database. Registering Media
		// only when it is not already registered keeps the rows inserted earlier in the test.
		if (!(ShadowContentResolver.getProvider(uri) instanceof Media))
			Robolectric.setupContentProvider(Media.class, "media");
		return uri;
	}

	/** Lists the file at path in MediaStore, e.g. as a gallery pick; returns its content uri. */
	public static Uri picked(Context c, String path) {
		ContentValues v = new ContentValues();
		v.put("_data", path);
		// Only _data is set. The other columns stay null, or 0 where the table declares a default
		// (latitude, longitude, orientation).
		return c.getContentResolver().insert(media(), v);
	}

	/** The file MediaStore lists at uri, e.g. where a camera intent's output goes. */
	public static File file(Context c, Uri u) {
		try (Cursor k = c.getContentResolver().query(u, new String[] { "_data" }, null, null, null)) {
			// If no row matches, moveToFirst returns false and getString throws.
			k.moveToFirst();
			return new File(k.getString(0));
		}
	}

	/** Lets MediaPlayer play the file at path for ms milliseconds. */
	public static void playable(String path, int ms) {
		// MediaInfo takes the duration in ms and a preparation delay, here 0, so prepare completes
		// at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
	}

	/**
	 * MediaStore's image table in an in-memory database; an id in the uri selects that row, "distinct=true"
	 * makes a distinct query. call is MediaStore.scanFile's lookup: lists the file and answers its uri.
	 */
	public static class Media extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// create(null) opens an in-memory database, so the table lasts only as long as this
			// provider instance.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table images (_id integer primary key autoincrement, _data text, bucket_id integer,"
					+ " bucket_display_name text, width integer, height integer, date_added integer,"
					+ " latitude real default 0, longitude real default 0, orientation integer default 0)");
			return true;
		}

		@Override
		public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
			// The images uri has three path segments, and an id adds a fourth. For example, a uri
			// ending in media/5 has _id=5 ANDed onto the caller's selection.
			if (u.getPathSegments().size() > 3)
				sel = DatabaseUtils.concatenateWhere(sel, "_id=" + ContentUris.parseId(u));
			// The distinct query parameter is the only way to request a DISTINCT query here.
			return db.query("true".equals(u.getQueryParameter("distinct")), "images", cols, sel, args, null, null,
					order, null);
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			// arg is taken as a file path. Each call inserts a new row, even for a path already
			// listed, and answers that row's uri.
			b.putParcelable(Intent.EXTRA_STREAM, picked(getContext(), arg));
			return b;
		}

		@Override
		public Uri insert(Uri u, ContentValues v) {
			// db.insert returns the new row id, or -1 on failure, which would give a uri ending in
			// -1.
			return ContentUris.withAppendedId(u, db.insert("images", null, v));
		}

		@Override
		public int delete(Uri u, String sel, String[] args) {
			// The uri's id is not applied here or in update: only the selection picks the rows.
			return db.delete("images", sel, args);
		}

		@Override
		public int update(Uri u, ContentValues v, String sel, String[] args) {
			return db.update("images", v, sel, args);
		}

		@Override
		public String getType(Uri u) {
			// Every uri reports image/jpeg.
			return "image/jpeg";
		}
	}

	/**
	 * On stop, writes the AMR header and three 12.2 kbit/s frames to the output file and makes it playable.
	 * As on a device, stop throws unless recording; the call named by failing ("start": a busy
	 * microphone, "stop": no audio yet) throws once and writes nothing.
	 */
	@Implements(MediaRecorder.class)
	public static class Recorder extends ShadowMediaRecorder {
		/**
		 * Set to "start" or "stop" before the call that should throw. fail clears it, so only one
		 * call throws.
		 */
		public static String failing;

		private static void fail(String call) {
			// call is never null, so a null failing never matches and nothing throws.
			if (call.equals(failing)) {
				failing = null;
				throw new RuntimeException(call + " failed.");
			}
		}

		@Override
		@Implementation
		protected void start() {
			fail("start");
			super.start();
		}

		@Override
		@Implementation
		protected void stop() {
			// The state is checked before super.stop, so stopping a recorder that is not recording
			// throws without changing anything.
			if (getState() != STATE_RECORDING)
				throw new IllegalStateException();
			super.stop();
			// Fails after super.stop. A "stop" failure leaves the recorder stopped, writes no file
			// and adds nothing to recorded.
			fail("stop");
			byte[] frames = new byte[3 * 32];
			for (int i = 0; i < frames.length; i++)
				frames[i] = (byte) (i % 32 == 0 ? 0x3c : recorded.size() + 1);
			try (OutputStream o = new FileOutputStream(getOutputPath())) {
				o.write(AMR_HEADER);
				o.write(frames);
			} catch (IOException e) {
				// stop cannot throw the checked IOException, so it is wrapped.
				throw new IllegalStateException(e);
			}
			// Added only after the file is fully written.
			recorded.add(frames);
			// Every recording plays for 60 ms.
			playable(getOutputPath(), 60);
		}
	}
}

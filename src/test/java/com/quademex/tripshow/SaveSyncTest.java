/*
 * Tests that the save screen stores a trip in the local database and starts the sync service, and
 * that the sync service uploads the trip, reports progress in a notification and marks rows
 * synced. open() builds the save screen from an intent with two generated JPEG photos, two
 * page-turn actions and a small AMR narration, and keeps the photos and voice file in fields that
 * later assertions compare against. save() and pick() drive the screen, and stored() reads back
 * the one trip the database must hold. sync() runs the service with AsyncTasks run to completion
 * and samples the notification's progress bar, while call() and get() read back what the server
 * received. The service intent that sync() needs only exists after save() has run on a screen
 * built by open().
 */
package com.quademex.tripshow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.quademex.tripshow.bean.Actions;
import com.quademex.tripshow.bean.Image;
import com.quademex.tripshow.bean.PlayAction;
import com.quademex.tripshow.bean.Trips;
import com.quademex.tripshow.bean.UserInfo;
import com.quademex.tripshow.common.AppConfig;
import com.quademex.tripshow.db.DatabaseHelper;
import com.quademex.tripshow.db.TripDataService;
import com.quademex.tripshow.service.SyncTripService;
import com.quademex.tripshow.view.SaveTripActivity;
import com.quademex.tripshow.view.ShowTripActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Saving a trip (SaveTripActivity stores it in the local database and starts
 * SyncTripService) and syncing it (SyncTripService/UploadTrack send it to the server stand-in,
 * show the progress notification and mark the rows synced).
 */
public class SaveSyncTest extends AppTest {
	/**
	 * Each open() call appends two photos in order, so index i matches page action i and the i-th
	 * image stored locally and on the server.
	 */
	private final ArrayList<Image> photos = new ArrayList<>();
	/**
	 * Holds the narration written by the latest open(); the failure test deletes and rewrites this
	 * file to make one upload fail and the next succeed.
	 */
	private File voice;

	/**
	 * Writes a blank w x h bitmap as a quality-90 JPEG, so BitmapFactory can later decode its
	 * width and tell files apart; returns f so calls can be chained.
	 */
	static File jpeg(File f, int w, int h) throws IOException {
		// Without this, FileOutputStream fails when the parent directory does not exist yet, as
		// for the file behind the camera's output URI.
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		return f;
	}

	/** What RecordActivity hands on: two photos, a page turn to each, the narration. */
	private SaveTripActivity open() throws IOException {
		// The saved trip takes its user id "42" and the prefix of its sync key from the logged-in
		// user.
		UserInfo u = new UserInfo();
		u.setUid("42");
		app.saveLoginInfo(u);
		ArrayList<PlayAction> acts = new ArrayList<>();
		// Photo i is 40+i pixels wide (40 and 41), so the two can be told apart on the server.
		// Action i is a Page turn to photo i at 2500*i ms (0 and 2500), which the server reports
		// as 0 and 2.5 seconds.
		for (int i = 0; i < 2; i++) {
			Image im = new Image();
			im.setSourcePath(jpeg(new File(app.getCacheDir(), "p" + i + ".jpg"), 40 + i, 30).getPath());
			im.setWidth(40 + i);
			im.setHeight(30);
			im.setOrderId(i);
			// The value is in seconds: the sync test expects the server date formatted from
			// (1700000000 + i) * 1000 ms.
			im.setCreateTime(1700000000 + i);
			photos.add(im);
			Actions a = new Actions();
			a.setType("Page");
			a.setValue("" + i);
			a.setTime(2500 * i);
			a.setOrderId(i);
			acts.add(a);
		}
		DeviceFixture.media();
		voice = new File(app.getCacheDir(), "rec.amr");
		// The file is 166 bytes: the 6-byte "#!AMR\n" header followed by five 32-byte frames, each
		// with its first byte set to 0x3c and the rest left zero.
		byte[] amr = new byte[6 + 5 * 32];
		System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
		for (int f = 6; f < amr.length; f += 32)
			amr[f] = 0x3c;
		Files.write(voice.toPath(), amr);
		// The duration is in milliseconds: the stored trip keeps 6000, and the server reports 6.
		Intent i = new Intent(app, SaveTripActivity.class).putExtra("Edit", 0).putExtra("selected", photos)
				.putExtra("action", acts).putExtra("voice", voice.getPath()).putExtra("duration", 6000);
		return Robolectric.buildActivity(SaveTripActivity.class, i).setup().get();
	}

	/**
	 * The screen only finishes when the title is non-empty; with an empty title it shows a toast
	 * and stays open, so this wait would not end.
	 */
	private static void save(SaveTripActivity a, String title) {
		((EditText) a.findViewById(R.id.trip_title)).setText(title);
		a.findViewById(R.id.navi_save).performClick();
		waitFor(a::isFinishing);
	}

	/** Taps the cover, picks camera (0) or gallery (1); returns the picker intent started. */
	private static Intent pick(SaveTripActivity a, int item) {
		// The item index picks the source from the cover dialog. The returned intent is the one
		// that was started for a result, so a test can hand it back through receiveResult.
		a.findViewById(R.id.cover).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	/**
	 * This asserts exactly one stored trip, so a test that saves two trips would fail here.
	 */
	private Trips stored() {
		List<Trips> all = new TripDataService(app).getTriplist();
		assertEquals(1, all.size());
		return all.get(0);
	}

	@Test
	public void saveStoresTripWithCameraCoverAndStartsSync() throws Exception {
		// The first tap on save, with no title, only shows input_trip_text. Preview passes
		// Preview=1, both selected photos and the voice path to ShowTripActivity.
		SaveTripActivity a = open();
		a.findViewById(R.id.navi_save).performClick();
		assertEquals(app.getString(R.string.input_trip_text), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.findViewById(R.id.preview_btn).performClick();
		Intent p = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowTripActivity.class.getName(), p.getComponent().getClassName());
		assertEquals(1, p.getIntExtra("Preview", 0));
		assertEquals(2, ((List<?>) p.getSerializableExtra("selected")).size());
		assertEquals(voice.getPath(), p.getStringExtra("voice"));

		// The test writes a 64x48 JPEG where the capture intent's EXTRA_OUTPUT URI points, as a
		// camera would. It then returns RESULT_OK with no data, because the photo is already at
		// that URI.
		Intent cam = pick(a, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		File shot = jpeg(DeviceFixture.file(app, (Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 64, 48);
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
		CheckBox pub = a.findViewById(R.id.set_public);
		assertTrue(pub.isChecked());
		// The box starts checked; unchecking it is why the stored isPublic is 0.
		pub.setChecked(false);
		save(a, "Lake walk");

		Trips t = stored();
		assertEquals("Lake walk", t.getName());
		assertEquals(0, t.getIsPublic());
		assertEquals(0, t.isSync());
		assertEquals("42", t.getUserId());
		assertTrue(t.getSyncKey().startsWith("42"));
		assertEquals(voice.getPath(), t.getVoice());
		assertEquals(6000, t.getDurationTime());
		// The cover is copied into IMAGE_COVER_DIR, and width 64 shows it is the camera shot. The
		// camera's own file is then deleted.
		assertTrue(t.getCover().startsWith(AppConfig.IMAGE_COVER_DIR));
		assertEquals(64, BitmapFactory.decodeFile(t.getCover()).getWidth());
		assertFalse(shot.exists());
		for (int i = 0; i < 2; i++) {
			Image im = t.getImages().get(i);
			assertEquals(photos.get(i).getSourcePath(), im.getSourcePath());
			assertEquals(40 + i, im.getWidth());
			assertEquals(i, im.getOrderId());
			Actions ac = (Actions) t.getActions().get(i);
			assertEquals("" + i, ac.getValue());
			assertEquals(2500 * i, ac.getTime());
		}
		// Saving starts SyncTripService with the new trip's id under TripId, and only then opens
		// MainActivity.
		Intent s = shadowOf(app).getNextStartedService();
		assertEquals(SyncTripService.class.getName(), s.getComponent().getClassName());
		assertEquals(t.getTripId(), s.getIntExtra("TripId", 0));
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void galleryCoverSavedOfflineStaysLocalAndUnsynced() throws Exception {
		// The first pick on a returns a path with "x" appended, which names no file. The second
		// pick returns the real 80x60 picture, while b picks a 90x60 one at the same moment. A
		// stored cover 80 wide shows that a kept its own pick, and pic.exists() shows that a
		// gallery source is not deleted, unlike a camera shot.
		SaveTripActivity a = open(), b = open();
		File pic = jpeg(new File(app.getCacheDir(), "g.jpg"), 80, 60);
		shadowOf(a).receiveResult(pick(a, 1), Activity.RESULT_OK, new Intent().setData(DeviceFixture.picked(app, pic + "x")));
		Intent g = pick(a, 1), h = pick(b, 1);
		assertEquals(Intent.ACTION_PICK, g.getAction());
		shadowOf(a).receiveResult(g, Activity.RESULT_OK, new Intent().setData(DeviceFixture.picked(app, pic.getPath())));
		// No time passes between the two picks, as when the thread clock starts again in a later run.
		File other = jpeg(new File(app.getCacheDir(), "h.jpg"), 90, 60);
		shadowOf(b).receiveResult(h, Activity.RESULT_OK, new Intent().setData(DeviceFixture.picked(app, other.getPath())));
		// With no active network the trip is still saved, but no sync service is started, so
		// isSync stays 0.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		save(a, "Offline");

		Trips t = stored();
		assertEquals(1, t.getIsPublic());
		assertEquals(0, t.isSync());
		assertTrue(t.getCover().startsWith(AppConfig.IMAGE_COVER_DIR));
		assertEquals(80, BitmapFactory.decodeFile(t.getCover()).getWidth());
		assertTrue(pic.exists());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** Runs the sync service; returns the progress the notification showed, step by step. */
	private List<Integer> sync(Intent i) {
		// Each AsyncTask runs on its own thread, and the caller joins it, so background work ends
		// before the next step. Results posted to the main looper wait until the loop below runs
		// them, and an interrupted join fails the test.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			Thread t = new Thread(r);
			t.start();
			try {
				t.join();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		long t0=System.currentTimeMillis();
		// onStartCommand is called directly, with start id 1, on a service that has already been
		// created.
		Robolectric.buildService(SyncTripService.class).create().get().onStartCommand(i, 0, 1);
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		List<Integer> seen = new ArrayList<>();
		// Each pass inflates the notification's content view to read the progress bar, then runs
		// one main-looper task to move the sync on one step. A full upload yields 0, 20, 40, 60,
		// 80, 100 before the notification goes; the cap of 20 samples ends the loop if the
		// notification stays.
		while (nm.getNotification(18) != null && seen.size() < 20) {
			seen.add(((ProgressBar) nm.getNotification(18).contentView.apply(app, null).findViewById(R.id.pbSync))
					.getProgress());
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		return seen;
	}

	/**
	 * Opening the output stream and closing it at once sends a POST with an empty body; method and
	 * query travel in the URL, and the DATA array of the JSON reply is returned.
	 */
	static JSONArray call(String method, String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://app.example/trips.cfc?method=" + method + "&" + query)
				.openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().close();
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONArray("DATA");
	}

	/**
	 * Reads every byte at the URL, so uploaded files can be compared with local ones byte for
	 * byte.
	 */
	static byte[] get(String url) throws Exception {
		return new URL(url).openStream().readAllBytes();
	}

	@Test
	public void syncUploadsTripShowsProgressAndSkipsSyncedRows() throws Exception {
		save(open(), "Lake walk");
		Intent s = shadowOf(app).getNextStartedService();
		// The sequence ends at 100 only when the whole trip uploads, after which the success toast
		// is shown.
		assertEquals(Arrays.asList(0, 20, 40, 60, 80, 100), sync(s));
		assertEquals(app.getString(R.string.sync_success_text), ShadowToast.getTextOfLatestToast());

		Trips t = stored();
		assertEquals(1, t.isSync());
		for (int i = 0; i < 2; i++) {
			assertEquals(1, t.getImages().get(i).getIsSync());
			assertEquals(1, ((Actions) t.getActions().get(i)).getIsSync());
		}
		String key = "tripid=" + t.getSyncKey();
		JSONArray list = call("tripList", "userid=42");
		assertEquals(1, list.length());
		JSONObject row = list.getJSONObject(0);
		assertEquals(t.getSyncKey(), row.getString("tripid"));
		assertEquals("Lake walk", row.getString("name"));
		// The public trip is sent as "YES"; duration 6000 ms arrives as 6; voice is "rec", the
		// file name rec.amr without its extension; created is the local time in yyyy-MM-dd
		// HH:mm:ss.
		assertEquals("YES", row.getString("ispublish"));
		assertEquals(6, row.getDouble("duration"), 0);
		assertEquals("rec", row.getString("voice"));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals(f.format(new Date(t.getCreatetime())), row.getString("created"));
		assertArrayEquals(Files.readAllBytes(voice.toPath()), get(row.getString("voiceurl")));
		// No cover was picked, so the uploaded cover has photo 0's bytes.
		assertArrayEquals(Files.readAllBytes(new File(photos.get(0).getSourcePath()).toPath()),
				get(row.getString("coverimg")));
		JSONArray imgs = call("tripImages", key), acts = call("tripActions", key);
		assertEquals(2, imgs.length());
		assertEquals(2, acts.length());
		for (int i = 0; i < 2; i++) {
			JSONObject im = imgs.getJSONObject(i), ac = acts.getJSONObject(i);
			assertEquals(40 + i, im.getInt("width"));
			assertEquals(f.format(new Date((1700000000L + i) * 1000)), im.getString("created"));
			assertArrayEquals(Files.readAllBytes(new File(photos.get(i).getSourcePath()).toPath()),
					get(im.getString("source")));
			assertEquals("Page", ac.getString("Type"));
			assertEquals("" + i, ac.getString("Value"));
			assertEquals(2.5 * i, ac.getDouble("Time"), 0);
		}

		// This run has no TripId and nothing is unsynced, so the cover stays the same and the
		// image and action counts stay at 2: synced rows are not sent again.
		sync(new Intent());
		assertEquals(row.getString("coverimg"), call("tripList", "userid=42").getJSONObject(0).getString("coverimg"));
		assertEquals(2, call("tripImages", key).length());
		assertEquals(2, call("tripActions", key).length());
	}

	@Test
	public void failedTripUploadStaysUnsyncedAndIsRetriedAlone() throws Exception {
		save(open(), "Lake walk");
		Intent s = shadowOf(app).getNextStartedService();
		byte[] amr = Files.readAllBytes(voice.toPath());
		voice.delete();
		// With the voice file gone, progress stops at 80, no toast is shown, the trip stays
		// unsynced and the server has no trip.
		assertEquals(Arrays.asList(0, 20, 40, 60, 80), sync(s));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(0, stored().isSync());
		assertEquals(0, call("tripList", "userid=42").length());
		// A trip with a null voice shows only progress 0 and stays unsynced.
		ContentValues cv = new ContentValues();
		cv.putNull("voice");
		new DatabaseHelper(app).updateTrip(stored().getTripId(), cv);
		assertEquals(Arrays.asList(0), sync(s));
		assertEquals(0, stored().isSync());
		cv.put("voice", voice.getPath());
		new DatabaseHelper(app).updateTrip(stored().getTripId(), cv);

		Files.write(voice.toPath(), amr);
		// Only the trip is sent again. Progress stops at 20, and the server still has 2 images and
		// 2 actions, so the rows uploaded in the failed run are not duplicated.
		assertEquals(Arrays.asList(0, 20), sync(s));
		assertEquals(1, stored().isSync());
		assertEquals(1, call("tripList", "userid=42").length());
		String key = "tripid=" + stored().getSyncKey();
		assertEquals(2, call("tripImages", key).length());
		assertEquals(2, call("tripActions", key).length());
	}
}

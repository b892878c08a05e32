package com.quademex.tripshow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quademex.tripshow.bean.Trips;
import com.quademex.tripshow.bean.UserInfo;
import com.quademex.tripshow.common.AppConfig;
import com.quademex.tripshow.view.LocationMapActivity;
import com.quademex.tripshow.view.SaveTripActivity;
import com.quademex.tripshow.view.ShowTripActivity;
import com.vgapp.tripshow.http.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Show trip: a feed trip's photos, voice and page turns from the server; playback, seek, like, share, map, report, edit and delete. */
public class ShowTripTest extends AppTest {
	static final byte[] AMR = "#!AMR\n<\u0001\u0002<\u0003\u0004".getBytes();

	static JSONObject post(String call, Map<String, File> files, Object... kv) throws Exception {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return new JSONObject(HttpHandler._post(null, "http://app.example/" + call, m, files));
	}

	/** Users u1 and u2; u1's public trip t1 "Lake walk": photos 0, 1 (placed) and 2, voice v1, page turns to 1 at 2 s and to 2 at 4 s. */
	static void seed() throws Exception {
		for (String u : new String[] { "u1", "u2" })
			post("user.cfc?method=regUser", null, "userid", u, "email", u + "@x.com", "nickname", "N" + u, "gender", "m", "password", "p");
		Context c = RuntimeEnvironment.getApplication();
		File amr = new File(c.getCacheDir(), "v.amr");
		Files.write(amr.toPath(), AMR);
		java.util.List<String> jpg = DeviceFixture.photos(c, "Seed", 3);
		post("trips.cfc?method=addTrip", Map.of("voiceamr", amr, "coverimg", new File(jpg.get(0))), "tripid", "t1", "userid", "u1",
				"name", "Lake walk", "ispublic", "1", "duration", "6", "voice", "v1");
		for (int i = 0; i < 3; i++)
			post("trips.cfc?method=addImage", Map.of("source", new File(jpg.get(i))), "tripid", "t1", "latitude", i < 2 ? "31.2" : "0",
					"longitude", i < 2 ? "121.4" : "0", "width", "48", "height", "32", "orders", "" + i, "created", "2024-05-0" + (i + 1));
		for (int i = 1; i < 3; i++)
			post("trips.cfc?method=addAction", null, "tripid", "t1", "type", "Page", "time", "" + 2 * i, "value", "" + i, "orders", "" + i);
	}

	static void login(String uid) {
		UserInfo u = new UserInfo();
		u.setUid(uid);
		((com.quademex.tripshow.common.AppContext) RuntimeEnvironment.getApplication()).saveLoginInfo(u);
	}

	/** Seeds, logs uid in (null: nobody), and returns what the feed's first row opens. */
	static Intent fromFeed(String uid) throws Exception {
		seed();
		if (uid != null)
			login(uid);
		AppConfig.getAppConfig(RuntimeEnvironment.getApplication()).set("first_start", "done");
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView l = m.findViewById(R.id.feature_list);
		waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() > 0);
		l.performItemClick(null, 0, 0);
		return shadowOf(m).getNextStartedActivity();
	}

	static ActivityController<ShowTripActivity> shown;

	static ShowTripActivity open(String uid) throws Exception {
		DeviceFixture.playable(AppConfig.VOICE_MEIDA_DIR + "/v1.amr", 6000);
		shown = Robolectric.buildActivity(ShowTripActivity.class, fromFeed(uid)).setup();
		ShowTripActivity a = shown.get();
		ViewPager p = a.findViewById(R.id.showview);
		waitFor(() -> p.getAdapter() != null);
		return a;
	}

	/** Opens trip id of u1 as it comes with the voice at url named name. */
	static ShowTripActivity show(String id, String url, String name) {
		Trips t = new Trips();
		t.setSyncKey(id);
		t.setUserId("u1");
		t.setVoice(url);
		t.setVoiceName(name);
		return Robolectric.buildActivity(ShowTripActivity.class, new Intent().putExtra("Trip", t)).setup().get();
	}

	static boolean loaded(Activity a) {
		return a.findViewById(R.id.layout_loading).getVisibility() == View.GONE;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void advance(int ms) throws Exception {
		for (int t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void drag(SeekBar s, int ms) {
		SeekBar.OnSeekBarChangeListener l = shadowOf(s).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(s);
		s.setProgress(ms);
		l.onStopTrackingTouch(s);
	}

	/** Asserts the shown page, where the voice is, and whether prev and next show. */
	static void at(ShowTripActivity a, int page, int voiceMs, boolean prev, boolean next) throws Exception {
		advance(20);
		assertEquals(page, ((ViewPager) a.findViewById(R.id.showview)).getCurrentItem());
		if (voiceMs >= 0)
			assertEquals(voiceMs, ((MediaPlayer) ReflectionHelpers.getField(a, "mMediaPlayer")).getCurrentPosition());
		assertEquals(prev, a.findViewById(R.id.pre_btn).getVisibility() == View.VISIBLE);
		assertEquals(next, a.findViewById(R.id.next_btn).getVisibility() == View.VISIBLE);
	}

	@Test
	public void playsTurningPagesSeeksAndSteps() throws Exception {
		ShowTripActivity a = open(null);
		assertEquals(3, ((ViewPager) a.findViewById(R.id.showview)).getAdapter().getCount());
		assertEquals("2024-05-01", text(a, R.id.photo_date));
		assertEquals("-00:06", text(a, R.id.lefttime));
		assertArrayEquals(AMR, Files.readAllBytes(new File(AppConfig.VOICE_MEIDA_DIR + "/v1.amr").toPath()));
		// frames only when the test moves the clock, so the clock is the voice's
		ShadowChoreographer.setPaused(true);
		a.findViewById(R.id.browse_btn).performClick();
		advance(1800);
		at(a, 0, -1, false, true);
		advance(400);
		at(a, 1, -1, true, true);
		advance(2000);
		at(a, 2, -1, true, false);
		// prev while playing goes back to the turn to photo 1, and playing on turns to photo 2 again
		a.findViewById(R.id.pre_btn).performClick();
		at(a, 1, -1, true, true);
		advance(1800);
		at(a, 1, -1, true, true);
		advance(400);
		at(a, 2, -1, true, false);
		a.findViewById(R.id.browse_btn).performClick();
		SeekBar s = a.findViewById(R.id.play_progress);
		drag(s, 3000);
		at(a, 1, 2000, true, true);
		drag(s, 500);
		at(a, 0, 0, false, true);
		a.findViewById(R.id.next_btn).performClick();
		at(a, 1, 2000, true, true);
		a.findViewById(R.id.next_btn).performClick();
		at(a, 2, 4000, true, false);
		a.findViewById(R.id.pre_btn).performClick();
		at(a, 1, 2000, true, true);
		a.findViewById(R.id.pre_btn).performClick();
		at(a, 0, 0, false, true);
		a.findViewById(R.id.left_back).performClick();
		assertTrue(a.isFinishing());
	}

	/** The device was last located at lat, lng by its enabled GPS. */
	static LocationManager locatedAt(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		return lm;
	}

	@Test
	public void otherUserLikesSharesSeesDistanceAndMapAndReports() throws Exception {
		LocationManager lm = locatedAt(31.2, 121.5);
		ShowTripActivity a = open("u2");
		ShadowActivity sa = shadowOf(a);
		assertEquals(View.GONE, a.findViewById(R.id.edit_btn).getVisibility());
		waitFor(() -> text(a, R.id.distance).equals("9km"));
		// location updates stop with the screen and start again with it
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		shown.pause().stop();
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
		shown.restart().resume();
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());

		a.findViewById(R.id.layout_distance).performClick();
		assertNull(sa.getNextStartedActivity());
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(a.getPackageManager()).installPackage(gms);
		a.findViewById(R.id.layout_distance).performClick();
		Intent map = sa.getNextStartedActivity();
		assertEquals(LocationMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(31.2, map.getDoubleExtra("lat", 0), 1e-4);
		assertEquals(121.4, map.getDoubleExtra("lon", 0), 1e-4);

		a.findViewById(R.id.like_btn).performClick();
		waitFor(() -> liked("u2"));
		a.findViewById(R.id.like_btn).performClick();
		waitFor(() -> !liked("u2"));

		a.findViewById(R.id.navi_share).performClick();
		Intent send = sa.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String shared = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.contains("\"Lake walk\"") && shared.endsWith("trip_id=t1"));

		a.findViewById(R.id.next_btn).performClick();
		a.findViewById(R.id.next_btn).performClick();
		waitFor(() -> a.findViewById(R.id.distance).getVisibility() == View.GONE);

		// reported while playing: leaving the screen releases the voice
		MediaPlayer mp = ReflectionHelpers.getField(a, "mMediaPlayer");
		a.findViewById(R.id.browse_btn).performClick();
		a.findViewById(R.id.more_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.report_text), ShadowToast.getTextOfLatestToast());
		shown.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());
	}

	@Test
	public void voiceCachedUnfetchedOrUnreadablePhotosNoneOrNearZeroDegrees() throws Exception {
		locatedAt(0.5, 0.6);
		seed();
		String v1 = trips("u1").getJSONObject(0).getString("voiceurl");
		DeviceFixture.playable(AppConfig.VOICE_MEIDA_DIR + "/v1.amr", 6000);
		// a photo half a degree from 0° N 0° E has a place: its distance and map
		File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Seed/IMG_0.jpg");
		post("trips.cfc?method=addImage", Map.of("source", jpg), "tripid", "t2", "latitude", "0.5", "longitude", "0.5",
				"width", "48", "height", "32", "orders", "0", "created", "2024-05-04");
		ShowTripActivity a = show("t2", v1, "v1");
		waitFor(() -> text(a, R.id.distance).equals("11km"));
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(a.getPackageManager()).installPackage(gms);
		a.findViewById(R.id.layout_distance).performClick();
		assertEquals(0.5, shadowOf(a).getNextStartedActivity().getDoubleExtra("lat", 0), 1e-4);
		// a trip without photos shows none, and its place is not looked up
		ShowTripActivity b = show("t3", v1, "v1");
		waitFor(() -> loaded(b));
		assertEquals(0, ((ViewPager) b.findViewById(R.id.showview)).getAdapter().getCount());
		b.findViewById(R.id.layout_distance).performClick();
		// an unreadable voice still lets the photos be stepped through
		ShadowMediaPlayer.addException(DataSource.toDataSource(AppConfig.VOICE_MEIDA_DIR + "/bad.amr"), new IOException());
		ShowTripActivity c = show("t1", v1, "bad");
		waitFor(() -> loaded(c));
		c.findViewById(R.id.browse_btn).performClick();
		c.findViewById(R.id.next_btn).performClick();
		at(c, 1, -1, true, true);
		// a voice that cannot be fetched ends the loading and says so
		ShowTripActivity d = show("t1", v1 + "x", "gone");
		waitFor(() -> loaded(d));
		assertEquals(d.getString(R.string.load_data_failed_text), ShadowToast.getTextOfLatestToast());
		// opened again, the voice comes from the cache with the page turns
		ShowTripActivity e = show("t1", v1, "v1");
		waitFor(() -> loaded(e));
		ShadowChoreographer.setPaused(true);
		e.findViewById(R.id.browse_btn).performClick();
		advance(2200);
		at(e, 1, -1, true, true);
	}

	static boolean liked(String uid) {
		try {
			return post("trips.cfc?method=isLiked", null, "userid", uid, "tripid", "t1").getBoolean("SUCCESS");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static JSONArray trips(String uid) throws Exception {
		return post("trips.cfc?method=tripList", null, "userid", uid).getJSONArray("DATA");
	}

	/** Taps the owner's edit button and opens what it starts. */
	static SaveTripActivity edit(ShowTripActivity a) {
		a.findViewById(R.id.edit_btn).performClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(SaveTripActivity.class.getName(), edit.getComponent().getClassName());
		return Robolectric.buildActivity(SaveTripActivity.class, edit).setup().get();
	}

	@Test
	public void ownerEditsThenDeletes() throws Exception {
		ShowTripActivity a = open("u1");
		String cover = trips("u1").getJSONObject(0).getString("coverimg");
		SaveTripActivity s = edit(a);
		EditText title = s.findViewById(R.id.trip_title);
		CheckBox pub = s.findViewById(R.id.set_public);
		assertEquals("Lake walk", title.getText().toString());
		assertTrue(pub.isChecked());
		// without a new cover: the edit is saved and the cover stays
		title.setText("Lake at dusk");
		pub.setChecked(false);
		s.findViewById(R.id.navi_save).performClick();
		waitFor(s::isFinishing);
		JSONObject t = trips("u1").getJSONObject(0);
		assertEquals("Lake at dusk", t.getString("name"));
		assertEquals("NO", t.getString("ispublish"));
		assertEquals(cover, t.getString("coverimg"));
		// with a cover from the gallery
		s = edit(a);
		s.findViewById(R.id.cover).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
		s.findViewById(R.id.navi_save).performClick();
		waitFor(s::isFinishing);
		assertNotEquals(cover, trips("u1").getJSONObject(0).getString("coverimg"));

		a.findViewById(R.id.more_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(a::isFinishing);
		assertEquals(0, trips("u1").length());
	}
}

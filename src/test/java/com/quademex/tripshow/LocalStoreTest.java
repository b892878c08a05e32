/*
 * Tests the local SQLite store directly. The trip helper writes a trip with its actions and images
 * through DatabaseHelper. The tests read them back both as raw cursors and as TripDataService
 * beans, and check queries, updates, deletes and AppConfig properties. openStore runs after
 * AppTest's setup, so each test gets a new helper and service on that test's application. Stored
 * values are derived from the index i, so the assertions can recompute each one.
 */
package com.quademex.tripshow;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;

import com.quademex.tripshow.bean.Actions;
import com.quademex.tripshow.bean.Image;
import com.quademex.tripshow.bean.Trips;
import com.quademex.tripshow.common.AppConfig;
import com.quademex.tripshow.db.DatabaseHelper;
import com.quademex.tripshow.db.TripDataService;
import com.quademex.tripshow.util.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * The local store: DatabaseHelper and TripDataService (insert, query with owner, limit
 * and order, update, delete) and AppConfig (get, set, remove).
 */
public class LocalStoreTest extends AppTest {
	private DatabaseHelper db;
	private TripDataService data;

	@Before
	public void openStore() {
		db = new DatabaseHelper(app);
		data = new TripDataService(app);
	}

	/** Stores trip name of user uid with n actions and m images, as SaveTripActivity does. */
	private int trip(String name, String uid, int n, int m) {
		Trips t = new Trips();
		t.setName(name);
		t.setUserId(uid);
		t.setCreatetime(1000);
		t.setSyncKey("k" + name);
		t.setCover("/c/" + name);
		t.setVoice("/v/" + name + ".amr");
		t.setIsPublic(1);
		t.setDurationTime(3000);
		// insertTrip returns the row id as a long; it is cast to int because the beans use int
		// ids.
		int id = (int) db.insertTrip(t, uid);
		for (int i = 0; i < n; i++) {
			Actions a = new Actions();
			a.setType("Page");
			a.setValue(name + i);
			a.setTime(500 * i);
			// orderId is set to i, so reading back by position also checks that the order is kept.
			a.setOrderId(i);
			a.setX(i);
			a.setY(2 * i);
			db.insertAction(id, a);
		}
		for (int i = 0; i < m; i++) {
			Image im = new Image();
			im.setTripId(id);
			im.setSourcePath("/p/" + name + i);
			im.setWidth(10 + i);
			im.setHeight(20);
			// Each image gets a distinct create time, which also makes its sync key distinct.
			im.setCreateTime(1700000000 + i);
			im.setLat(1.5f);
			im.setLng(-2.25f);
			im.setOrderId(i);
			db.insertImage(id, im);
		}
		return id;
	}

	private static List<String> col(Cursor c, String name) {
		List<String> out = new ArrayList<>();
		while (c.moveToNext())
			out.add(c.getString(c.getColumnIndex(name)));
		c.close();
		return out;
	}

	private List<String> names() {
		List<String> out = new ArrayList<>();
		for (Trips t : data.getTriplist())
			out.add(t.getName());
		return out;
	}

	@Test
	public void tripIsStoredAndReadBackWithItsActionsAndImages() {
		int id = trip("a", "7", 2, 2);
		trip("b", "7", 1, 0);
		Trips t = data.getTrips(id);
		assertEquals(id, t.getTripId());
		assertEquals("a", t.getName());
		assertEquals(1000, t.getCreatetime());
		assertEquals("ka", t.getSyncKey());
		assertEquals("/c/a", t.getCover());
		assertEquals("/v/a.amr", t.getVoice());
		assertEquals("7", t.getUserId());
		assertEquals(1, t.getIsPublic());
		assertEquals(3000, t.getDurationTime());
		// A newly inserted trip reads back as not synced.
		assertEquals(0, t.isSync());
		for (int i = 0; i < 2; i++) {
			Actions a = (Actions) t.getActions().get(i);
			assertEquals("Page", a.getType());
			assertEquals("a" + i, a.getValue());
			assertEquals(500 * i, a.getTime());
			assertEquals(i, a.getOrderId());
			assertEquals(2 * i, a.getY(), 0);
			assertEquals(0, a.getIsSync());
			Image im = t.getImages().get(i);
			assertEquals("/p/a" + i, im.getSourcePath());
			assertEquals(10 + i, im.getWidth());
			assertEquals(20, im.getHeight());
			assertEquals(1700000000 + i, im.getCreateTime());
			assertEquals(-2.25f, im.getLng(), 0);
			assertEquals(i, im.getOrderId());
			assertEquals(id, im.getTripId());
			// An image's sync key is the device UDID followed by its create time; image 0's ends
			// in 1700000000.
			assertEquals(Tools.getUDID(app) + (1700000000 + i), im.getSyncKey());
		}
		// getTriplist returns the trips in insertion order, a then b.
		assertEquals(Arrays.asList("a", "b"), names());
		Trips b = data.getTriplist().get(1);
		assertEquals(1, b.getActions().size());
		assertTrue(b.getImages().isEmpty());
		// An unknown id yields a Trips whose name is null, not a null object.
		assertNull(data.getTrips(99).getName());
	}

	@Test
	public void queriesKeepToTheOwnerOrTripAndCapAndOrderRows() {
		int a = trip("a", "7", 3, 3);
		trip("b", "7", 0, 0);
		trip("c", "7", 0, 0);
		// User 8's trip never appears in user 7's results.
		trip("x", "8", 1, 1);
		// With an empty limit, user 7's trips come newest first (c, b, a). With a limit of 2 the
		// result is a and b, so the limit changes the order as well as the count.
		assertEquals(Arrays.asList("c", "b", "a"), col(db.queryTripsByUser(7, ""), "name"));
		assertEquals(Arrays.asList("a", "b"), col(db.queryTripsByUser(7, "2"), "name"));
		assertEquals(Arrays.asList("a0", "a1", "a2"), col(db.queryActions(a, ""), "value"));
		assertEquals(Arrays.asList("a0", "a1"), col(db.queryActions(a, "2"), "value"));
		assertEquals(Arrays.asList("/p/a0", "/p/a1", "/p/a2"), col(db.queryImage(a, ""), "url"));
		assertEquals(Arrays.asList("/p/a0"), col(db.queryImage(a, "1"), "url"));
		int a1 = ((Actions) data.getActions(a).get(1)).getId();
		assertEquals(Arrays.asList("a1"), col(db.queryAction(a1), "value"));
		// Negative ids are rejected with IllegalArgumentException rather than returning an empty
		// cursor.
		assertThrows(IllegalArgumentException.class, () -> db.queryTrip(-1));
		assertThrows(IllegalArgumentException.class, () -> db.queryTripsByUser(-1, ""));
	}

	@Test
	public void updatesChangeOnlyWhatTheyName() {
		int id = trip("a", "7", 1, 1);
		// Returns 1 updated row. The empty name and user strings leave those columns as they were,
		// while the cover is replaced, as the reads below show.
		assertEquals(1, db.updateTrip(id, "", "http://c", 1, 0, "", 2, 0));
		Cursor c = db.queryTrip(id);
		c.moveToFirst();
		assertEquals("a", c.getString(1));
		assertEquals("http://c", c.getString(3));
		assertEquals("7", c.getString(7));
		assertEquals(0, c.getInt(9));
		c.close();
		// This call sets name b, user 9, sync 1 and public 1. Its empty cover keeps the earlier
		// value.
		db.updateTrip(id, "b", "", 1, 0, "9", 1, 1);
		Trips t = data.getTrips(id);
		assertEquals("b", t.getName());
		assertEquals("9", t.getUserId());
		assertEquals(1, t.isSync());
		assertEquals(1, t.getIsPublic());
		assertEquals("http://c", col(db.queryTrip(id), "cover_url").get(0));

		ContentValues synced = new ContentValues();
		synced.put("is_sync", 1);
		// The ContentValues overloads write only the named column, is_sync, and return the number
		// of rows changed.
		assertEquals(1, db.updateAction(((Actions) t.getActions().get(0)).getId(), synced));
		assertEquals(1, db.updateMedia(t.getImages().get(0).getId(), synced));
		synced.put("is_sync", 0);
		assertEquals(1, db.updateTrip(id, synced));
		// An unknown id changes 0 rows without throwing, whereas -1 throws.
		assertEquals(0, db.updateMedia(99, synced));
		assertThrows(IllegalArgumentException.class, () -> db.updateAction(-1, synced));
		t = data.getTrips(id);
		// Resetting the trip's is_sync leaves the action and image rows at 1.
		assertEquals(0, t.isSync());
		assertEquals(1, ((Actions) t.getActions().get(0)).getIsSync());
		assertEquals(1, t.getImages().get(0).getIsSync());
	}

	@Test
	public void deleteTripRemovesTheTripAndItsActions() {
		int a = trip("a", "7", 3, 1), b = trip("b", "7", 1, 2);
		// Returns 4 for a trip with three actions and one image. A second delete finds nothing and
		// returns 0.
		assertEquals(4, db.deleteTrip(a));
		assertEquals(0, db.deleteTrip(a));
		assertEquals(Arrays.asList("b"), names());
		assertTrue(data.getActions(a).isEmpty());
		assertEquals(1, data.getActions(b).size());
		// Deleting b's first image leaves /p/b1 as its only image.
		assertEquals(1, db.deleteMediaImage(data.getMediaImageById(b).get(0).getId()));
		assertEquals("/p/b1", data.getMediaImageById(b).get(0).getSourcePath());
		assertEquals(1, data.getMediaImageById(b).size());
	}

	@Test
	public void appConfigSetKeepsOtherKeysAndRemoveDropsOnlyTheNamed() {
		// AppTest cleared the singleton, so this instance is new for the test and starts without
		// key a.
		AppConfig c = AppConfig.getAppConfig(app);
		assertNull(c.get("a"));
		c.set("a", "1");
		Properties p = new Properties();
		p.setProperty("b", "2");
		p.setProperty("c", "3");
		// set(Properties) adds b and c and keeps a.
		c.set(p);
		c.set("a", "4");
		// Naming a key that is not stored, "none", does not stop b from being removed.
		c.remove("b", "none");
		assertEquals("4", c.get("a"));
		assertNull(c.get("b"));
		assertEquals("3", c.get("c"));
		// Exactly a and c remain.
		assertEquals(2, c.get().size());
	}
}

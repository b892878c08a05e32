/*
 * Drives MainActivity, its slide menu and feed fragments, and TutorialActivity. The data is posted
 * to the stub server over real HTTP. The helpers register users and trips, store a login in
 * AppContext, and start MainActivity with the first-start flag set, so no tutorial is opened.
 * content and feed then run the main looper until the fragment or the list is ready. Feeds are
 * compared as "title:names" strings, so one assertion checks which feed is shown, what it lists
 * and in what order.
 */
package com.quademex.tripshow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quademex.tripshow.bean.Trips;
import com.quademex.tripshow.bean.UserInfo;
import com.quademex.tripshow.common.AppConfig;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.view.AlbumActivity;
import com.quademex.tripshow.view.LoginActivity;
import com.quademex.tripshow.view.MyHomeActivity;
import com.quademex.tripshow.view.NotifyActivity;
import com.quademex.tripshow.view.SettingActivity;
import com.quademex.tripshow.view.ShowTripActivity;
import com.quademex.tripshow.view.TutorialActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start with the feed and the once-only tutorial, the tutorial's paging, the slide menu and the feeds. */
public class NavigationTest extends AppTest {

	/** Posts form fields to the server stand-in, e.g. post("trips.addTrip", "tripid", "t1"). */
	static JSONObject post(String call, String... kv) throws Exception {
		// The call name is split at the dot into the cfc file name and the method name.
		String[] fm = call.split("\\.");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			b.append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8)).append('&');
		HttpURLConnection c = (HttpURLConnection) new URL("http://app.example/" + fm[0] + ".cfc?method=" + fm[1]).openConnection();
		// setDoOutput makes the connection send the body as a POST.
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(b.toString().getBytes(StandardCharsets.UTF_8));
		}
		// The whole reply is read as UTF-8 JSON; a reply that is not JSON throws JSONException.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	static void user(String id) throws Exception {
		// The nickname is nick plus the id, which the feed's Trip carries back (nicku2 below).
		post("user.regUser", "userid", id, "email", id + "@mail.example", "nickname", "nick" + id, "gender", "1", "password", "x");
	}

	static void trip(String id, String owner, String created, String pub) throws Exception {
		// The duration is sent as 12 and comes back in the feed's Trip as 12000. An ispublic of 0
		// marks a trip as private.
		post("trips.addTrip", "tripid", id, "userid", owner, "name", "name" + id, "ispublic", pub, "created", created, "duration", "12");
	}

	static void login(String id) {
		UserInfo u = new UserInfo();
		u.setUid(id);
		u.setName("nick" + id);
		u.setAvatar("");
		((AppContext) RuntimeEnvironment.getApplication()).saveLoginInfo(u);
	}

	static MainActivity main(Intent it) {
		// Without this flag MainActivity starts TutorialActivity and finishes, as the first test
		// shows.
		AppConfig.getAppConfig(RuntimeEnvironment.getApplication()).set("first_start", "done");
		return Robolectric.buildActivity(MainActivity.class, it).setup().get();
	}

	static Fragment content(MainActivity a) {
		// A condition that always holds makes waitFor idle the looper once, so pending fragment
		// transactions are committed before the lookup.
		waitFor(() -> true);
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	static ListView menuList(MainActivity a) {
		return ((ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
	}

	/** Opens slide menu row 1..6, or the header for 0. */
	static void menuRow(MainActivity a, int row) {
		ListView l = menuList(a);
		// Row 0 is clicked through the view the adapter builds for it, not as a list item.
		if (row == 0)
			l.getAdapter().getView(0, null, l).performClick();
		else
			l.performItemClick(null, row, row);
	}

	/** Waits for the shown feed to list n trips, gives their names in order. */
	static String feed(MainActivity a, int n) {
		View v = content(a).getView();
		ListView l = (ListView) v.findViewById(R.id.feature_list);
		waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() == n);
		// The feed's title is followed by a colon and the names separated by spaces, and trim
		// drops the last space. With n equal to 0 the result is just the title and colon.
		StringBuilder b = new StringBuilder(((TextView) v.findViewById(R.id.feature_title)).getText() + ":");
		for (int i = 0; i < n; i++)
			b.append(((Trips) l.getAdapter().getItem(i)).getName()).append(' ');
		return b.toString().trim();
	}

	@Test
	public void firstStartShowsTutorialOnceThenFeedAndMenu() throws Exception {
		user("u1");
		trip("t1", "u1", "2024-01-01 10:00:00", "1");
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first launch starts TutorialActivity and finishes itself.
		assertEquals(TutorialActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		assertTrue(first.isFinishing());

		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The second launch starts nothing, so the first launch alone marks the tutorial as seen.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("Featured:namet1", feed(a, 1));
		// Seven rows: the header at 0 plus menu rows 1 to 6.
		assertEquals(7, menuList(a).getAdapter().getCount());
		assertFalse(a.getSlidingMenu().isMenuShowing());
		content(a).getView().findViewById(R.id.feature_left_menu).performClick();
		assertTrue(a.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void tutorialPagesDownThenDoneReturnsToMain() {
		TutorialActivity t = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		ScrollView scroll = (ScrollView) t.findViewById(R.id.scroll_tutorial);
		View down = t.findViewById(R.id.down_btn);
		int h = scroll.getHeight(), pages = 0;
		assertTrue(h > 0);
		// Each down press scrolls one viewport, capped at the content height minus the viewport.
		// For example, content 2500 and h 800 give scrolls of 800, 1600 and 1700, then the loop
		// ends after three presses.
		while (pages * h < scroll.getChildAt(0).getHeight() - h) {
			// Until the bottom is reached, down starts no activity.
			assertNull(shadowOf(app).getNextStartedActivity());
			down.performClick();
			pages++;
			assertEquals(Math.min(pages * h, scroll.getChildAt(0).getHeight() - h), scroll.getScrollY());
		}
		assertFalse(t.isFinishing());
		// At the bottom, one more press opens MainActivity and finishes the tutorial.
		down.performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(t.isFinishing());

		t = Robolectric.buildActivity(TutorialActivity.class).setup().get();
		ScrollView s = (ScrollView) t.findViewById(R.id.scroll_tutorial);
		// A scroll past the end stops at the bottom. After this scroll and touch, a single down
		// press opens MainActivity just as repeated presses do.
		s.scrollTo(0, 10000);
		s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		t.findViewById(R.id.down_btn).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedShowsEmptyOrRefusesOffline() throws Exception {
		MainActivity a = main(null);
		// The sleep gives the feed request time to be answered before the looper runs.
		Thread.sleep(1500);
		System.gc(); // the answer is queued by now: its handler must still be reachable
		// With nothing posted to the server, the Featured feed is empty and shows its empty view.
		assertEquals("Featured:", feed(a, 0));
		assertEquals(View.VISIBLE, content(a).getView().findViewById(R.id.feature_empty).getVisibility());
		// With no active network, choosing Latest shows the network toast and leaves the list
		// without an adapter.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		menuRow(a, 2);
		View v = content(a).getView();
		assertEquals(app.getString(R.string.network_tips_text), ShadowToast.getTextOfLatestToast());
		assertNull(((ListView) v.findViewById(R.id.feature_list)).getAdapter());
	}

	@Test
	public void slideMenuLoggedOutAsksLogin() {
		MainActivity a = main(null);
		// Rows 0, 3 and 4 need a login; when logged out, each opens LoginActivity.
		for (int row : new int[] { 0, 3, 4 }) {
			menuRow(a, row);
			assertEquals("row " + row, LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		content(a).getView().findViewById(R.id.feature_new_trip).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The new-trip button also asks for a login, and the content stays the featured fragment.
		assertTrue(content(a) instanceof com.quademex.tripshow.view.FeatureActivity);

		// Row 5 shares the app through a chooser that wraps an ACTION_SEND intent whose text ends
		// with the app's download link.
		menuRow(a, 5);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://app-host.example/Tripshow.apk"));

		// Row 6 replaces the content with SettingActivity and closes the menu.
		menuRow(a, 6);
		assertTrue(content(a) instanceof SettingActivity);
		assertFalse(a.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void slideMenuLoggedInAndFeedRules() throws Exception {
		for (String u : new String[] { "u1", "u2", "u3" })
			user(u);
		trip("old", "u1", "2024-01-01 10:00:00", "1");
		trip("mid", "u2", "2024-02-01 10:00:00", "1");
		trip("new", "u1", "2024-03-01 10:00:00", "1");
		trip("hid", "u1", "2024-04-01 10:00:00", "0");
		// After these likes, old is liked by u2 and u3, mid by u3, and hid by u2.
		for (String[] l : new String[][] { { "u2", "old" }, { "u3", "old" }, { "u2", "hid" }, { "u3", "mid" } })
			post("trips.addLike", "userid", l[0], "tripid", l[1], "liked", "YES");
		login("u2");
		MainActivity a = main(null);
		// hid is private, so it is missing from Featured and Latest. It still appears in u2's
		// Liked list because u2 liked it. Latest lists trips newest first.
		assertEquals("Featured:nameold namemid namenew", feed(a, 3));
		menuRow(a, 2);
		assertEquals("Latest:namenew namemid nameold", feed(a, 3));
		menuRow(a, 3);
		assertEquals("Liked:namehid nameold", feed(a, 2));
		menuRow(a, 1);
		assertEquals("Featured:nameold namemid namenew", feed(a, 3));

		ListView l = (ListView) content(a).getView().findViewById(R.id.feature_list);
		// Row 1 is mid. Its Trip carries the trip id as sync key, the owner and nickname, the
		// duration times 1000, the public flag and u3's single like.
		l.performItemClick(null, 1, 1);
		Intent show = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowTripActivity.class.getName(), show.getComponent().getClassName());
		Trips mid = (Trips) show.getSerializableExtra("Trip");
		assertEquals("mid u2 nicku2 12000 1 1", mid.getSyncKey() + " " + mid.getUserId() + " " + mid.getNickname() + " "
				+ mid.getDurationTime() + " " + mid.getIsPublic() + " " + mid.getFavCount());
		// A trip opened from the feed gets Preview 0.
		assertEquals(0, show.getIntExtra("Preview", -1));
		// When logged in, the new-trip button opens AlbumActivity instead of the login screen.
		content(a).getView().findViewById(R.id.feature_new_trip).performClick();
		assertEquals(AlbumActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		menuRow(a, 4);
		assertTrue(content(a) instanceof NotifyActivity);
		menuRow(a, 0);
		assertTrue(content(a) instanceof MyHomeActivity);
		// Rows 4 and 0 only swap the content fragment and start no activity.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}

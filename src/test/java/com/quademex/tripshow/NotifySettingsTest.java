/*
 * Drives the notifications and settings screens of MainActivity against the test server, using
 * helpers from AppTest and NavigationTest. The notifications test seeds users, trips, comments and
 * likes through the server API, then opens menu row 4. It checks each tab's list, that the
 * server's unread counters are cleared once a tab loads, and which profile a row click opens. The
 * settings test opens menu row 6 and walks through the remind switch, the web links, cache
 * clearing, feedback and logout. Logout runs last because every earlier step needs a logged-in
 * user.
 */
package com.quademex.tripshow;

import static com.quademex.tripshow.NavigationTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.quademex.tripshow.bean.Comment;
import com.quademex.tripshow.bean.UserInfo;
import com.quademex.tripshow.view.UserActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The notifications' comments and likes tabs, and the settings screen. */
public class NotifySettingsTest extends AppTest {

	/**
	 * Reads a user's unread counters from the server as comments/likes; one comment and one like
	 * on u1's trips gives "1/1".
	 */
	private static String counts(String uid) throws Exception {
		JSONObject u = post("user.getUser", "userid", uid).getJSONObject("DATA");
		return u.getInt("comment_count") + "/" + u.getInt("fav_count");
	}

	/**
	 * Takes the next started intent, asserts it targets UserActivity and returns its userId extra.
	 * Each call consumes one started intent, so calls must match clicks one to one.
	 */
	private static String opened(MainActivity a) {
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), it.getComponent().getClassName());
		return it.getStringExtra("userId");
	}

	@Test
	public void notificationsListCommentsAndLikesAndResetCounts() throws Exception {
		for (String u : new String[] { "u1", "u2", "u3" })
			user(u);
		trip("t1", "u1", "2024-01-01 10:00:00", "1");
		trip("t2", "u2", "2024-01-01 10:00:00", "1");
		// Only u2's comment and u3's like are on u1's trip t1. The comment and like on t2 count
		// for u2, so u1 starts at 1/1.
		post("comments.addComment", "userid", "u2", "tripid", "t1", "content", "nice");
		post("comments.addComment", "userid", "u1", "tripid", "t2", "content", "elsewhere");
		post("trips.addLike", "userid", "u3", "tripid", "t1", "liked", "YES");
		post("trips.addLike", "userid", "u1", "tripid", "t2", "liked", "YES");
		assertEquals("1/1", counts("u1"));
		login("u1");
		MainActivity a = main(null);
		menuRow(a, 4);
		View v = content(a).getView();
		ListView comments = (ListView) v.findViewById(R.id.notify_comment_list);
		ListView likes = (ListView) v.findViewById(R.id.notify_like_list);
		// The comments tab is the default and its adapter fills asynchronously, so poll until
		// exactly one row appears.
		waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, comments.getVisibility());
		assertEquals(View.GONE, likes.getVisibility());
		Comment c = (Comment) comments.getAdapter().getItem(0);
		assertEquals("nicku2:nice", c.getNickname() + ":" + c.getContent());
		// Loading the comments tab clears only the comment counter on the server, so 1/1 becomes
		// 0/1. The checked exception from the server call is wrapped because the condition lambda
		// can only return a boolean.
		waitFor(() -> {
			try {
				return counts("u1").equals("0/1");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Clicking row 0 must open the commenter's profile, u2.
		comments.performItemClick(null, 0, 0);
		assertEquals("u2", opened(a));

		// Switching to the likes tab hides the comments list and loads the single liker, u3.
		// Loading it clears the like counter, so 0/1 becomes 0/0.
		v.findViewById(R.id.segment_like).performClick();
		waitFor(() -> likes.getAdapter() != null && likes.getAdapter().getCount() == 1);
		assertEquals(View.GONE, comments.getVisibility());
		assertEquals(View.VISIBLE, likes.getVisibility());
		assertEquals("nicku3", ((UserInfo) likes.getAdapter().getItem(0)).getName());
		waitFor(() -> {
			try {
				return counts("u1").equals("0/0");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		likes.performItemClick(null, 0, 0);
		assertEquals("u3", opened(a));
	}

	@Test
	public void settingsRemindLinksCacheFeedbackLogout() throws Exception {
		login("u1");
		MainActivity a = main(null);
		menuRow(a, 6);
		View v = content(a).getView();
		CheckBox remind = (CheckBox) v.findViewById(R.id.setting_remind_check);
		// The switch starts on. Tapping its row turns it off and stores false under isRemind,
		// which is read with true as the default.
		assertTrue(remind.isChecked());
		v.findViewById(R.id.layout_wifi).performClick();
		assertFalse(remind.isChecked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isRemind", true));
		// Reopening settings builds a new view, so the switch must come from the stored preference
		// rather than from the old view.
		menuRow(a, 6);
		v = content(a).getView();
		assertFalse(((CheckBox) v.findViewById(R.id.setting_remind_check)).isChecked());

		// Link rows and page names are paired by index; each row must start an ACTION_VIEW intent
		// for its own page.
		int[] links = { R.id.layout_qa, R.id.layout_service, R.id.layout_private };
		String[] pages = { "faq", "term", "privacy" };
		for (int i = 0; i < 3; i++) {
			v.findViewById(links[i]).performClick();
			Intent it = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, it.getAction());
			assertEquals("http://site.example/web/" + pages[i] + ".cfm", it.getDataString());
		}

		// An empty file in the app cache must be gone once clear-cache reports success. The
		// success toast arrives asynchronously, so it is polled for.
		File cached = new File(app.getCacheDir(), "old.jpg");
		assertTrue(cached.createNewFile());
		v.findViewById(R.id.layout_clear_cache).performClick();
		String done = app.getString(R.string.clear_cache_success_text);
		waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cached.exists());

		// The started intent carries the ACTION_SEND mail in its EXTRA_INTENT extra, with the
		// feedback address first in EXTRA_EMAIL.
		v.findViewById(R.id.layout_feedback).performClick();
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@site.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		View logout = v.findViewById(R.id.logout_btn);
		assertEquals(View.VISIBLE, logout.getVisibility());
		// After the click, the login state is re-read with initLoginInfo before isLogin is
		// checked. MainActivity must then be restarted and the logout toast shown.
		logout.performClick();
		app.initLoginInfo();
		assertFalse(app.isLogin());
		Intent back = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(app.getString(R.string.logout_success_text), ShadowToast.getTextOfLatestToast());
		// With nobody logged in, the settings screen hides the logout button.
		menuRow(a, 6);
		assertEquals(View.GONE, content(a).getView().findViewById(R.id.logout_btn).getVisibility());
	}
}

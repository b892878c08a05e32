/*
 * Checks how the list adapters render rows, and checks the StringUtils text rules. Adapters are
 * built directly over hand-made beans, and each row is inflated into a throwaway FrameLayout.
 * image() describes what a row shows: a drawable made from a resource gives "res:" and its entry
 * name, otherwise the bitmap's size. Remote images come from registering a user with a real JPEG
 * on the test server. Rows whose images load asynchronously are polled through shows.
 */
package com.quademex.tripshow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quademex.tripshow.adapter.ListViewCommentItemAdapter;
import com.quademex.tripshow.adapter.ListViewFriendItemAdapter;
import com.quademex.tripshow.adapter.ListViewTripItemAdapter;
import com.quademex.tripshow.bean.Comment;
import com.quademex.tripshow.bean.Trips;
import com.quademex.tripshow.bean.UserInfo;
import com.quademex.tripshow.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/** The row and text rules the trip, comment and people lists and the forms rest on. */
public class RulesTest extends AppTest {
	/**
	 * Passes no recycled view, so every call inflates a fresh row.
	 */
	View row(BaseAdapter a, int i) {
		return a.getView(i, null, new FrameLayout(app));
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The shown image's width x height, or "res:" and the drawable resource it came from. */
	static String image(View row, int id) {
		ImageView v = row.findViewById(id);
		// A drawable not made from a resource gives no positive id and falls through to the bitmap
		// branch.
		int res = shadowOf(v.getDrawable()).getCreatedFromResId();
		if (res > 0)
			return "res:" + v.getResources().getResourceEntryName(res);
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		return b.getWidth() + "x" + b.getHeight();
	}

	/** A real 200x160 JPEG on the device. */
	String photo() throws Exception {
		File f = new File(app.getCacheDir(), "face.jpg");
		try (FileOutputStream o = new FileOutputStream(f)) {
			Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		return f.getPath();
	}

	/** The photo as a user's avatar on the server: its url. */
	String remote() throws Exception {
		// Registers u9 with the photo as its avatar and returns the avatar url the server reports.
		return ShowTripTest.post("user.cfc?method=regUser", Map.of("avatar", new File(photo())), "userid", "u9", "email", "u9@x.com")
				.getJSONObject("DATA").getString("avatar");
	}

	static void shows(View row, int id, String want) {
		waitFor(() -> want.equals(image(row, id)));
	}

	static Trips trip(String name, int ms, String avatar) {
		Trips t = new Trips();
		t.setName(name);
		t.setDurationTime(ms);
		t.setAvatar(avatar);
		// The cover is empty, so the avatar is the only image the row can load.
		t.setCover("");
		return t;
	}

	@Test
	public void tripRowsCutTitlesShowMinutesAndDefaultAvatars() throws Exception {
		ListViewTripItemAdapter a = new ListViewTripItemAdapter(app, new ArrayList<>(Arrays.asList(
				trip("Lake walk", 75000, "http://app.example/upload/avatar/"), trip("Lake walks", 605000, ""),
				trip("Lakes of Bavaria", 0, remote()))));
		// Titles longer than nine characters keep nine and gain "..."; the ten-character "Lake
		// walks" becomes "Lake walk...". Durations in milliseconds print as mm:ss, so 75000 is
		// 01:15 and 605000 is 10:05.
		String[] titles = { "Lake walk", "Lake walk...", "Lakes of ..." }, times = { "01:15", "10:05", "00:00" };
		String[] avatars = { "100x100", "100x100", "res:default_avatar" };
		for (int i = 0; i < 3; i++) {
			View r = row(a, i);
			assertEquals(titles[i], text(r, R.id.trip_title));
			assertEquals(times[i], text(r, R.id.trip_duration));
			assertEquals(avatars[i], image(r, R.id.user_center_avatar));
		}
	}

	static Comment comment(String avatar, String source) {
		Comment c = new Comment();
		c.setAvatar(avatar);
		c.setSourceImage(source);
		return c;
	}

	@Test
	public void commentRowsPickAvatarAndImageBySource() throws Exception {
		String remote = remote();
		ListViewCommentItemAdapter a = new ListViewCommentItemAdapter(app, new ArrayList<>(Arrays.asList(
				comment("", ""), comment(photo(), remote), comment(remote, ""))), null);
		// Row 0, with no avatar or source, shows both placeholders. A local 200x160 avatar shows
		// at 100x80, keeping its ratio; the remote image shows at 100x100 and the remote avatar at
		// 60x60.
		String[][] want = { { "res:default_timeline_avatar", "res:empty_photo" }, { "100x80", "100x100" }, { "60x60", "res:empty_photo" } };
		for (int i = 0; i < 3; i++) {
			View r = row(a, i);
			shows(r, R.id.comment_avatar, want[i][0]);
			shows(r, R.id.comment_image, want[i][1]);
		}
	}

	static UserInfo user(String gender, String avatar) {
		UserInfo u = new UserInfo();
		u.setGender(gender);
		u.setAvatar(avatar);
		u.setLatestonline("2024-05-01");
		return u;
	}

	@Test
	public void peopleRowsShowGenderAndAvatar() throws Exception {
		ListViewFriendItemAdapter a = new ListViewFriendItemAdapter(app, new ArrayList<>(Arrays.asList(
				user("m", ""), user("f", photo()), user("M", remote()))));
		// Gender m shows Male and f shows Female. The local 200x160 avatar shows at 100x80 and the
		// remote one at 64x64.
		String[][] want = { { "Male", "res:default_avatar" }, { "Female", "100x80" }, { "Female", "64x64" } };
		for (int i = 0; i < 3; i++) {
			View r = row(a, i);
			assertEquals(want[i][0], text(r, R.id.friend_gender));
			shows(r, R.id.friend_avatar, want[i][1]);
		}
	}

	@Test
	public void stringRules() {
		assertTrue(StringUtils.isEmail("name@host.com"));
		// Surrounding spaces are allowed, as are dots, plus and hyphens. Rejected: null, empty, no
		// top-level domain, a one-letter domain, an inner space and an empty local part.
		assertTrue(StringUtils.isEmail(" a.b+c@x-y.co.uk "));
		for (String bad : new String[] { null, "", "name@host", "name@host.c", "na me@host.com", "@host.com" })
			assertFalse(bad, StringUtils.isEmail(bad));
		// isEmpty counts null and whitespace-only text as empty, but not text with spaces around a
		// letter.
		assertTrue(StringUtils.isEmpty(null));
		assertTrue(StringUtils.isEmpty(" \t"));
		assertFalse(StringUtils.isEmpty(" a "));
		// noon UTC: that date from UTC-12 to UTC+11
		assertEquals("2000-01-01", StringUtils.toFormatDate(946728000000L, "yyyy-MM-dd"));
		// The same instant given in seconds yields the same date, so toFormatDate accepts both
		// seconds and milliseconds.
		assertEquals("2000-01-01", StringUtils.toFormatDate(946728000, "yyyy-MM-dd"));
	}
}

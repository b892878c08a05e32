/*
 * Tests the lists shown on a user's own home screen, on another user's page and on a trip's likers
 * screen, using users, trips and likes registered on StubServer through AccountTest.post. user()
 * registers an account and returns a matching UserInfo to log in with, and trip() adds a trip with
 * no files. name(), header() and text() read list rows, and open() clicks a row and returns the
 * name of the trip it starts. backOffline() drops the network and pauses and resumes the screen,
 * to check that rows already loaded still open without it.
 */
package com.quademex.tripshow;

import static com.quademex.tripshow.AccountTest.post;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quademex.tripshow.bean.Trips;
import com.quademex.tripshow.bean.UserInfo;
import com.quademex.tripshow.common.AppConfig;
import com.quademex.tripshow.view.FollowActivity;
import com.quademex.tripshow.view.MyHomeActivity;
import com.quademex.tripshow.view.UserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.StubServer;

/** My home (MyHomeActivity in MainActivity), another user's page (UserActivity) and a trip's likers (FollowActivity). */
public class UserPagesTest extends AppTest {
	/**
	 * Every account gets the password "p". The returned UserInfo copies id, name and gender, so it
	 * can be saved as the logged-in user.
	 */
	static UserInfo user(String id, String name, String gender) throws Exception {
		post("user.cfc?method=regUser", "userid", id, "email", id + "@x.com", "nickname", name, "gender", gender,
				"password", "p");
		UserInfo u = new UserInfo();
		u.setUid(id);
		u.setName(name);
		u.setGender(gender);
		u.setAvatar(StubServer.FILES + "avatar/");
		return u;
	}

	/**
	 * pub 1 makes the trip public and 0 private; other users' pages leave private trips out.
	 */
	static void trip(String id, String uid, String name, int pub) throws Exception {
		post("trips.cfc?method=addTrip", "tripid", id, "userid", uid, "name", name, "ispublic", "" + pub,
				"duration", "5");
	}

	static String name(ListView list, int p) {
		return ((Trips) list.getItemAtPosition(p)).getName();
	}

	/**
	 * Row 0 of each user list is the header with the user's details, so trips start at position 1.
	 */
	static View header(ListView list) {
		return list.getAdapter().getView(0, null, list);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Clicks row p of the list and gives the name of the trip a opened. */
	static String open(Activity a, ListView list, int p) {
		// The position is also passed as the row id; the trip's name is read from the Trip extra
		// of the activity that was started.
		list.performItemClick(null, p, p);
		return ((Trips) shadowOf(a).getNextStartedActivity().getSerializableExtra("Trip")).getName();
	}

	/** Pauses and resumes c with no network. */
	static void backOffline(ActivityController<?> c) {
		// The screen resumes with no active network; the tests then check that a loaded row still
		// opens its trip.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		c.pause().resume();
	}

	@Test
	public void myHomeShowsMeAndAllMyTrips() throws Exception {
		app.saveLoginInfo(user("me", "Mia", "f"));
		user("ot", "Otto", "m");
		trip("t1", "me", "Beach", 1);
		trip("t2", "me", "Diary", 0);
		trip("t3", "ot", "Alps", 1);
		AppConfig.getAppConfig(app).set("first_start", "done");
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.switchContent(new MyHomeActivity());
		waitFor(() -> m.findViewById(R.id.user_center_list) != null);
		ListView list = (ListView) m.findViewById(R.id.user_center_list);
		// The count of 3 is the header plus my two trips: the private Diary is included and the
		// other user's Alps is left out.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		assertEquals("Mia", text(header(list), R.id.user_center_name));
		assertEquals("Diary", name(list, 1));
		assertEquals("Beach", name(list, 2));
		assertEquals(View.VISIBLE, m.findViewById(R.id.navi_edit_profile).getVisibility());

		// home type 1 loads me from the server
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("Home", 1)).setup();
		c.get().switchContent(new MyHomeActivity());
		waitFor(() -> c.get().findViewById(R.id.user_center_list) != null);
		ListView own = (ListView) c.get().findViewById(R.id.user_center_list);
		waitFor(() -> own.getAdapter() != null && own.getAdapter().getCount() == 3 && "Mia".equals(text(header(own), R.id.user_center_name)));
		assertEquals("Diary", open(c.get(), own, 1));
		backOffline(c);
		assertEquals("Beach", open(c.get(), own, 2));
	}

	@Test
	public void userPageShowsThatUsersPublicTrips() throws Exception {
		app.saveLoginInfo(user("me", "Mia", "f"));
		user("ot", "Otto", "m");
		trip("t1", "ot", "Alps", 1);
		trip("t2", "ot", "Secret", 0);
		trip("t3", "me", "Beach", 1);
		ActivityController<UserActivity> c = Robolectric.buildActivity(UserActivity.class,
				new Intent(app, UserActivity.class).putExtra("userId", "ot")).setup();
		UserActivity a = c.get();
		ListView list = (ListView) a.findViewById(R.id.user_center_list);
		waitFor(() -> list.getAdapter() != null && "Otto".equals(text(header(list), R.id.user_center_name)));
		// The count of 2 is the header plus Alps only: Otto's private Secret and my Beach are left
		// out.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Alps", name(list, 1));
		ImageView sex = (ImageView) header(list).findViewById(R.id.sex_ic);
		// Gender "m" from user() shows the ic_male drawable; the edit-profile button is hidden on
		// someone else's page.
		assertEquals(R.drawable.ic_male, shadowOf(sex.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, a.findViewById(R.id.navi_edit_profile).getVisibility());
		backOffline(c);
		assertEquals("Alps", open(a, list, 1));
	}

	@Test
	public void likersOfATripOpenTheirPages() throws Exception {
		user("ow", "Owen", "m");
		user("l1", "Lee", "m");
		user("l2", "Liv", "f");
		user("l3", "Lou", "m");
		trip("t1", "ow", "Alps", 1);
		trip("t2", "ow", "Lake", 1);
		// Only l1 and l2 like t1, and l3's like of t2 must not appear, so the list for t1 holds
		// two likers: Liv first, then Lee.
		post("trips.cfc?method=addLike", "userid", "l1", "tripid", "t1", "liked", "YES");
		post("trips.cfc?method=addLike", "userid", "l2", "tripid", "t1", "liked", "YES");
		post("trips.cfc?method=addLike", "userid", "l3", "tripid", "t2", "liked", "YES");
		Trips t = new Trips();
		t.setSyncKey("t1");
		FollowActivity a = Robolectric.buildActivity(FollowActivity.class,
				new Intent(app, FollowActivity.class).putExtra("Trips", t).putExtra("follow", 2)).setup().get();
		ListView list = (ListView) a.findViewById(R.id.follow_list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Liv", text(row, R.id.friend_name));
		assertEquals(a.getString(R.string.female_text), text(row, R.id.friend_gender));
		assertEquals("Lee", ((UserInfo) list.getItemAtPosition(1)).getName());
		list.performItemClick(row, 0, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(UserActivity.class.getName(), next.getComponent().getClassName());
		// Clicking a liker opens UserActivity with that liker's id under userId.
		assertEquals("l2", next.getStringExtra("userId"));
	}
}

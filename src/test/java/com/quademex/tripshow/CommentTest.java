/*
 * Drives CommentActivity end to end against the stub server. One comment is seeded by a direct
 * post. The test then reads the list and adds a comment by pressing Enter, first refusing an empty
 * one. It likes the trip, opens the likers' FollowActivity and the commenters' UserActivity, and
 * finally reopens the comments from a bare trip id. The row and started helpers read what the
 * screen shows; comments reads what the server stored, so each step is checked on both sides.
 */
package com.quademex.tripshow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quademex.tripshow.view.CommentActivity;
import com.quademex.tripshow.view.FollowActivity;
import com.quademex.tripshow.view.UserActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Comments on a feed trip: list, add (empty refused), like, likers, commenter's page. */
public class CommentTest extends AppTest {

	static void enter(EditText e) {
		// The Enter press is sent as a down event and then an up event, the order in which a
		// hardware key delivers it.
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	static String row(ListView l, int i, int id) {
		// Asks the adapter for a fresh view of row i with no recycled view, so the text comes from
		// the adapter's current data.
		return ((TextView) l.getAdapter().getView(i, null, l).findViewById(id)).getText().toString();
	}

	static JSONArray comments() throws Exception {
		// Reads trip t1's comments straight from the server's DATA array, without going through
		// the activity.
		return ShowTripTest.post("comments.cfc?method=commentList", null, "tripid", "t1").getJSONArray("DATA");
	}

	/** The extra of the screen a opened, which must be the given one. */
	static String started(android.app.Activity a, Class<?> screen, String extra) {
		// getNextStartedActivity removes the intent it returns, so successive calls check
		// successive starts. If nothing was started it returns null and the next line fails.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return i.getStringExtra(extra);
	}

	@Test
	public void listsAddsLikesAndOpensPeople() throws Exception {
		Intent feed = ShowTripTest.fromFeed("u2");
		ShowTripTest.post("comments.cfc?method=addComment", null, "userid", "u1", "tripid", "t1", "content", "Nice lake");
		// The serialized Trip from the feed intent is passed under the extra name Trips.
		CommentActivity a = Robolectric.buildActivity(CommentActivity.class,
				new Intent().putExtra("Trips", feed.getSerializableExtra("Trip"))).setup().get();
		ListView list = a.findViewById(R.id.comment_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("Nu1", row(list, 0, R.id.comment_name));
		assertEquals("Nice lake", row(list, 0, R.id.comment_detail));

		EditText input = a.findViewById(R.id.comment_input);
		enter(input);
		// An empty input only raises the input-comment toast. The later wait for exactly two rows
		// confirms that nothing was posted.
		assertEquals(a.getString(R.string.input_comment_text), ShadowToast.getTextOfLatestToast());
		input.setText("Lovely");
		enter(input);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// The new comment sits at row 0 and is the server's first entry, by u2, the user given to
		// fromFeed.
		assertEquals("Lovely", row(list, 0, R.id.comment_detail));
		assertEquals("u2", comments().getJSONObject(0).getString("userid"));
		assertEquals(2, comments().length());
		// The input is emptied after a successful post.
		assertEquals("", input.getText().toString());

		// Row 1 is now u1's seeded comment, pushed down by the new one; clicking it opens that
		// commenter's page.
		list.performItemClick(null, 1, 1);
		assertEquals("u1", started(a, UserActivity.class, "userId"));

		// The likers strip stays hidden until the trip has a like.
		assertEquals(View.GONE, a.findViewById(R.id.like_list).getVisibility());
		a.findViewById(R.id.like_btn).performClick();
		GridView likers = a.findViewById(R.id.grid_like_avatar);
		waitFor(() -> likers.getAdapter() != null && likers.getAdapter().getCount() == 1);
		assertTrue(ShowTripTest.liked("u2"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.like_list).getVisibility());

		a.findViewById(R.id.like_arrow).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		// The arrow opens FollowActivity with follow set to 2. Built from that intent, it lists
		// the single liker, u2.
		assertEquals(2, i.getIntExtra("follow", 0));
		FollowActivity f = Robolectric.buildActivity(FollowActivity.class, i).setup().get();
		ListView people = f.findViewById(R.id.follow_list);
		waitFor(() -> people.getAdapter().getCount() == 1);
		assertEquals("Nu2", row(people, 0, R.id.friend_name));
		people.performItemClick(null, 0, 0);
		assertEquals("u2", started(f, UserActivity.class, "userId"));

		// opened with the trip's id alone
		CommentActivity byId = Robolectric.buildActivity(CommentActivity.class, new Intent().putExtra("TripId", "t1")).setup().get();
		ListView all = byId.findViewById(R.id.comment_list);
		GridView likedBy = byId.findViewById(R.id.grid_like_avatar);
		waitFor(() -> all.getAdapter() != null && all.getAdapter().getCount() == 2 && likedBy.getAdapter() != null);
		assertEquals(1, likedBy.getAdapter().getCount());
	}
}

/*
 * Sends push broadcasts to the app and checks what the receiver does. A bind message must upload
 * the logged-in user's push ids to the test server. A notification click must start MainActivity
 * on the tab its custom content names, or on its default content when no custom content is given.
 */
package com.quademex.tripshow;

import static com.quademex.tripshow.NavigationTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.quademex.tripshow.view.FeatureActivity;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;

/** The push receiver uploads the bound token and opens the notifications tab a click names. */
public class PushReceiverTest extends AppTest {
	/**
	 * Action prefix shared by the push broadcasts; RECEIVE and notification.CLICK are appended to
	 * it.
	 */
	private static final String PUSH = "com.baidu.android.pushservice.action.";

	@Test
	public void bindUploadsTokenForLoggedInUser() throws Exception {
		user("u1");
		login("u1");
		// The bind content is JSON bytes whose response_params carry the push user id and channel
		// id.
		Intent bind = new Intent(PUSH + "RECEIVE").putExtra("method", "method_bind")
				.putExtra("content", "{\"response_params\":{\"user_id\":\"bd7\",\"channel_id\":\"ch9\"}}".getBytes());
		app.sendBroadcast(bind);
		// The server's private tokens map is read by reflection. Access to it is synchronized on
		// the server because the upload is polled for while it may still be in progress.
		Field f = server.getClass().getDeclaredField("tokens");
		f.setAccessible(true);
		Map<?, ?> tokens = (Map<?, ?>) f.get(server);
		waitFor(() -> {
			synchronized (server) {
				return tokens.containsKey("u1");
			}
		});
		synchronized (server) {
			// The stored entry pairs the logged-in user u1 with channel ch9, and keeps the push
			// user id bd7 under its own key.
			assertEquals(Map.of("user_id", "u1", "channel_id", "ch9", "baidu_user_id", "bd7"), tokens.get("u1"));
		}
	}

	@Test
	public void notificationClickOpensItsTab() throws Exception {
		user("u1");
		login("u1");
		String[] pages = { "comment", "like", "other" };
		for (int i = 0; i < 3; i++) {
			app.sendBroadcast(new Intent(PUSH + "notification.CLICK").putExtra("extra_extra_custom_content",
					"{\"page\":\"" + pages[i] + "\",\"trip\":\"t1\"}"));
			waitFor(() -> true);
			Intent it = shadowOf(app).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
			MainActivity a = main(it);
			View v = content(a).getView();
			// A page other than comment or like must leave FeatureActivity as the content, so no
			// list checks apply.
			if (i == 2) {
				assertTrue(content(a) instanceof FeatureActivity);
				continue;
			}
			// The comment page shows the comments list and hides the likes list; the like page
			// does the reverse.
			int shown = i == 0 ? R.id.notify_comment_list : R.id.notify_like_list;
			int hidden = i == 0 ? R.id.notify_like_list : R.id.notify_comment_list;
			assertEquals(pages[i], View.VISIBLE, v.findViewById(shown).getVisibility());
			assertEquals(pages[i], View.GONE, v.findViewById(hidden).getVisibility());
		}
		// A click with no custom content at all must still start MainActivity.
		app.sendBroadcast(new Intent(PUSH + "notification.CLICK"));
		waitFor(() -> true);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}

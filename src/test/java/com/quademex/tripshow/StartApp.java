/*
 * Starts the app as on its first start under Robolectric with native graphics. It starts
 * StubServer, or uses one that is already running, then follows MainActivity into the tutorial and
 * taps through until the main screen is started. After letting the feed load for five seconds, it
 * prints every visible non-empty text and draws the 480x800 window into target/start.png.
 */
package com.quademex.tripshow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quademex.tripshow.view.TutorialActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stub.StubServer;

/**
 * The README's start command (not part of the test run): starts the app as a user would on its
 * first start, through the tutorial to the feed, prints what the screen shows and draws it to
 * target/start.png. The feed shows the trips the server stand-in holds: its own, or those of one
 * already started on its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		try {
			// The catch means an IllegalStateException here is taken as a server already running,
			// and the run goes on against that server.
			StubServer.start();
		} catch (IllegalStateException e) {
			System.out.println("== using the server stand-in already running ==");
		}
		Activity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent tutorial = shadowOf(first).getNextStartedActivity();
		TutorialActivity t = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
		View down = t.findViewById(R.id.down_btn);
		Intent main = null;
		// The tutorial has no cap on taps, so this loop only ends once the app itself starts the
		// next activity.
		while (main == null) {
			down.performClick();
			main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		MainActivity a = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		ListView feed = (ListView) a.findViewById(R.id.feature_list);
		// waitFor is called with a condition that always holds, again and again for five
		// wall-clock seconds, so the feed's loading has time to reach the list before it is
		// counted.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end)
			AppTest.waitFor(() -> true);
		View root = a.getWindow().getDecorView();
		System.out.println("== TripShow: " + (feed.getAdapter().getCount()) + " trips in the feed ==");
		print(root);
		// The window must be measured and laid out at exactly 480x800 before drawing; otherwise it
		// has no size and draws nothing into the bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== drawn to target/start.png ==");
	}

	/**
	 * Walks the tree depth first and skips each invisible view together with all its children, so
	 * only text a user could see is printed.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}

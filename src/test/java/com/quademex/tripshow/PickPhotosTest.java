/*
 * Walks the photo picker: AlbumActivity lists the albums DeviceFixture writes to the device, and a
 * row click starts PhotoGallaryActivity on that album. The grid's picks then feed the next-step
 * intent to RecordActivity. The steps depend on each other in order: picking stops at 60, reselect
 * clears the picks, and a fresh ordered pick is made. Finally a deleted source file must drop out
 * of the next selection, with order ids renumbered.
 */
package com.quademex.tripshow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quademex.tripshow.bean.Image;
import com.quademex.tripshow.view.AlbumActivity;
import com.quademex.tripshow.view.PhotoGallaryActivity;
import com.quademex.tripshow.view.RecordActivity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The albums list, the photo grid of one album (pick up to 60, reselect) and next to recording. */
public class PickPhotosTest extends AppTest {

	@Test
	public void albumsThenPickResortAndNext() throws Exception {
		// 61 Camera photos put the album one over the 60-photo pick cap. Beach must list at row 0
		// and Camera at row 1.
		List<String> cam = DeviceFixture.photos(app, "Camera", 61);
		DeviceFixture.photos(app, "Beach", 2);
		AlbumActivity albums = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		ListView list = albums.findViewById(R.id.album_list);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		View beach = list.getAdapter().getView(0, null, list);
		View camera = list.getAdapter().getView(1, null, list);
		assertEquals("Beach", text(beach, R.id.album_name));
		assertEquals("2 photos", text(beach, R.id.album_num));
		assertEquals("Camera", text(camera, R.id.album_name));
		assertEquals("61 photos", text(camera, R.id.album_num));

		shadowOf(list).performItemClick(1);
		Intent open = shadowOf(albums).getNextStartedActivity();
		assertEquals(PhotoGallaryActivity.class.getName(), open.getComponent().getClassName());
		PhotoGallaryActivity gallery = Robolectric.buildActivity(PhotoGallaryActivity.class, open).setup().get();
		GridView grid = gallery.findViewById(R.id.gridphoto);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(61, grid.getAdapter().getCount());
		// The grid lists the fixture photos in reverse, so grid position p holds cam.get(60 - p)
		// and position 0 holds the last one created.
		assertEquals(cam.get(60), ((Image) grid.getAdapter().getItem(0)).getThumbPath());

		// Tapping all 61 items picks the first 60; the 61st tap is refused with a toast. So
		// position 59 shows pick number 60 and position 60 shows no tick.
		for (int i = 0; i < 61; i++)
			shadowOf(grid).performItemClick(i);
		assertEquals("You can pick up to 60 photos", ShadowToast.getTextOfLatestToast());
		TextView count = gallery.findViewById(R.id.selected_num_text);
		assertEquals("Reselect 60", count.getText().toString());
		View tick = grid.getAdapter().getView(59, null, grid).findViewById(R.id.imageTick);
		assertEquals("60", ((TextView) tick).getText().toString());
		assertEquals(View.GONE, grid.getAdapter().getView(60, null, grid).findViewById(R.id.imageTick).getVisibility());

		// Reselect clears every tick and swaps the operation bar for its text bar.
		gallery.findViewById(R.id.resort_btn).performClick();
		assertEquals(View.GONE, gallery.findViewById(R.id.layout_opration).getVisibility());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.layout_opration_text).getVisibility());
		assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageTick).getVisibility());

		// The second tap on 2 unpicks it, leaving 5, 9 and 7 in tap order, so the count reads 3.
		int[] taps = { 5, 2, 9, 2, 7 };
		for (int t : taps)
			shadowOf(grid).performItemClick(t);
		assertEquals("Reselect 3", count.getText().toString());
		gallery.findViewById(R.id.next_step_btn).performClick();
		// The record intent is started asynchronously, so wait until one is pending before taking
		// it.
		waitFor(() -> shadowOf(gallery).peekNextStartedActivity() != null);
		Intent rec = shadowOf(gallery).getNextStartedActivity();
		assertEquals(RecordActivity.class.getName(), rec.getComponent().getClassName());
		List<Image> sel = (List<Image>) rec.getSerializableExtra("selected");
		int[] order = { 5, 9, 7 };
		assertEquals(3, sel.size());
		// Each picked Image keeps its tap order in orderId and maps position p to cam.get(60 - p);
		// tap 9 is cam.get(51). Its width and height must equal the decoded size of its source
		// file.
		for (int i = 0; i < 3; i++) {
			Image im = sel.get(i);
			assertEquals(cam.get(60 - order[i]), im.getThumbPath());
			assertEquals(i, im.getOrderId());
			Bitmap b = BitmapFactory.decodeFile(im.getSourcePath());
			assertEquals(b.getWidth(), im.getWidth());
			assertEquals(b.getHeight(), im.getHeight());
		}

		// With position 9's file deleted, the next selection holds only 5 and 7, and 7 moves to
		// index 1 with orderId 1.
		new File(cam.get(60 - 9)).delete();
		gallery.findViewById(R.id.next_step_btn).performClick();
		waitFor(() -> shadowOf(gallery).peekNextStartedActivity() != null);
		sel = (List<Image>) shadowOf(gallery).getNextStartedActivity().getSerializableExtra("selected");
		assertEquals(2, sel.size());
		assertEquals(cam.get(60 - 7), sel.get(1).getThumbPath());
		assertEquals(1, sel.get(1).getOrderId());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}

/*
 * Drives RecordActivity and SingleRecordActivity with DeviceFixture.Recorder shadowing
 * MediaRecorder; it keeps each recording's frames in DeviceFixture.recorded and can be set to
 * fail. RecordActivity records one narration in segments while the user turns pages. Its save
 * intent to SaveTripActivity carries the selection, a merged voice file of one AMR header plus
 * every segment's frames, a duration and a list of Page actions. SingleRecordActivity records one
 * voice per photo by press and release, then plays or resets it. The click helper idles the main
 * looper, so posted work finishes before each assertion.
 */
package com.quademex.tripshow;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.quademex.tripshow.bean.Actions;
import com.quademex.tripshow.bean.Image;
import com.quademex.tripshow.common.AppConfig;
import com.quademex.tripshow.view.RecordActivity;
import com.quademex.tripshow.view.SaveTripActivity;
import com.quademex.tripshow.view.SingleRecordActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Recording a narration over the selected photos (segments, page turns, start-page
 * dialog, cancel, save) and recording one voice per photo.
 */
@Config(shadows = DeviceFixture.Recorder.class)
public class RecordTest extends AppTest {

	/**
	 * Recorder state is static, so every test starts with no recordings and no forced failure.
	 */
	@Before
	public void clearRecordings() {
		DeviceFixture.recorded.clear();
		DeviceFixture.Recorder.failing = null;
	}

	@Test
	public void narrationSegmentsMergeAndPageTurnsAreSaved() throws Exception {
		ArrayList<Image> sel = images(3);
		RecordActivity rec = start(RecordActivity.class, sel);
		// Starting on page one records at once, with no start-page dialog. The pass calls let real
		// time go by, so page times and the duration are above zero.
		click(rec, R.id.record_start_btn);
		assertEquals("Recording", text(rec, R.id.recording_text));
		pass(300);
		click(rec, R.id.next_btn);
		pass(300);
		click(rec, R.id.pre_btn);
		// Pausing ends the first segment, so one recording exists. Resuming on the same page asks
		// no start-page question.
		click(rec, R.id.play_btn);
		assertEquals("Paused", text(rec, R.id.recording_text));
		assertEquals(1, DeviceFixture.recorded.size());
		click(rec, R.id.play_btn);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Recording", text(rec, R.id.recording_text));
		pass(300);
		click(rec, R.id.next_btn);
		// Saving ends the second segment and merges both: amr(0, 1) is one header followed by both
		// frame sets. The segment files are deleted, so the voice directory holds only the merged
		// file.
		click(rec, R.id.save_btn);

		Intent save = shadowOf(rec).getNextStartedActivity();
		assertEquals(SaveTripActivity.class.getName(), save.getComponent().getClassName());
		// Edit 0 is checked, and the selection must be the very list that was passed in, since the
		// order was not changed.
		assertEquals(0, save.getIntExtra("Edit", -1));
		assertSame(sel, save.getSerializableExtra("selected"));
		long last = checkPages(save, "1", "0", "1");
		// The last page turn must fall within the reported duration.
		assertTrue(last > 0 && save.getIntExtra("duration", 0) >= last);
		File voice = new File(save.getStringExtra("voice"));
		assertArrayEquals(amr(0, 1), Files.readAllBytes(voice.toPath()));
		assertEquals(1, voice.getParentFile().list().length);
	}

	@Test
	public void startPageDialogChoosesOrderAndCancelDeletesTmpFiles() throws Exception {
		ArrayList<Image> sel = images(3);
		RecordActivity rec = start(RecordActivity.class, sel);
		// Starting on page 3 raises the start-page dialog. The negative answer reverses the
		// selection so the current photo becomes orderId 0. The four turns then log pages 1, 0, 1,
		// 2.
		click(rec, R.id.next_btn);
		click(rec, R.id.next_btn);
		click(rec, R.id.record_start_btn);
		answerStartPage(DialogInterface.BUTTON_NEGATIVE);
		for (int b : new int[] { R.id.pre_btn, R.id.next_btn, R.id.pre_btn, R.id.pre_btn })
			click(rec, b);
		click(rec, R.id.save_btn);
		Intent save = shadowOf(rec).getNextStartedActivity();
		checkPages(save, "1", "0", "1", "2");
		List<Image> order = (List<Image>) save.getSerializableExtra("selected");
		for (int i = 0; i < 3; i++) {
			assertSame(sel.get(2 - i), order.get(i));
			assertEquals(i, order.get(i).getOrderId());
		}
		// back from the save screen, a new session from page one; a page turned while paused
		// counts, and resuming on the current page keeps the page order
		getInstrumentation().callActivityOnPause(rec);
		getInstrumentation().callActivityOnResume(rec);
		for (int b : new int[] { R.id.record_start_btn, R.id.next_btn, R.id.play_btn, R.id.next_btn, R.id.play_btn })
			click(rec, b);
		// Page 2 is turned while paused, so resuming there raises the dialog again; this time the
		// negative answer leaves the original order.
		answerStartPage(DialogInterface.BUTTON_NEGATIVE);
		click(rec, R.id.pre_btn);
		click(rec, R.id.pre_btn);
		click(rec, R.id.save_btn);
		save = shadowOf(rec).getNextStartedActivity();
		// Pages 1 and 2 come from the next clicks before and during the pause, and 1 and 0 from
		// the two pre clicks.
		checkPages(save, "1", "2", "1", "0");
		assertSame(sel, save.getSerializableExtra("selected"));

		// A fresh activity started from page 2: the positive answer keeps the original order, and
		// only the turn that follows is logged.
		sel = images(3);
		rec = start(RecordActivity.class, sel);
		click(rec, R.id.next_btn);
		click(rec, R.id.record_start_btn);
		answerStartPage(DialogInterface.BUTTON_POSITIVE);
		click(rec, R.id.next_btn);
		click(rec, R.id.save_btn);
		save = shadowOf(rec).getNextStartedActivity();
		checkPages(save, "1");
		assertSame(sel, save.getSerializableExtra("selected"));
		// A file placed in the image tmp directory must be deleted once the cancel dialog is
		// confirmed, and the activity must then finish.
		File tmp = new File(AppConfig.IMAGE_MEDIA_DIR + "/image/tmp/" + System.currentTimeMillis());
		tmp.getParentFile().mkdirs();
		Files.copy(new File(sel.get(0).getSourcePath()).toPath(), tmp.toPath());
		click(rec, R.id.left_back);
		AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.cancel_alert_tips), shadowOf(cancel).getTitle().toString());
		cancel.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(tmp.exists());
		assertTrue(rec.isFinishing());
	}

	@Test
	public void failedRecorderCallsLeaveTheClockScreenAndMergedVoiceRight() throws Exception {
		RecordActivity rec = start(RecordActivity.class, images(2));
		// a busy microphone: no clock without audio, and pause and resume go on
		DeviceFixture.Recorder.failing = "start";
		click(rec, R.id.record_start_btn);
		pass(1100);
		assertEquals("00:00", text(rec, R.id.record_time));
		click(rec, R.id.play_btn);
		click(rec, R.id.play_btn);
		// an error while recording, then pause, resume, pause, resume, and save before any audio
		MediaRecorder r = ReflectionHelpers.getField(rec, "mRecorder");
		// The recorder is read from the activity's mRecorder field, and its error listener is
		// fired by hand.
		shadowOf(r).getErrorListener().onError(r, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		for (int i = 0; i < 4; i++)
			click(rec, R.id.play_btn);
		// Stop fails during save, yet the merged file must hold one header and only recording 0's
		// frames.
		DeviceFixture.Recorder.failing = "stop";
		click(rec, R.id.save_btn);
		String voice = shadowOf(rec).getNextStartedActivity().getStringExtra("voice");
		assertArrayEquals(amr(0), Files.readAllBytes(new File(voice).toPath()));
	}

	@Test
	public void singleRecordHoldPerPhotoPlayAndReset() throws Exception {
		ArrayList<Image> sel = images(2);
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every MediaPlayer the activity creates is captured, so its data source and state can be
		// checked.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
		SingleRecordActivity one = start(SingleRecordActivity.class, sel);
		TextView button = one.findViewById(R.id.record_btn);
		TextView clock = one.findViewById(R.id.segment_duration);
		// Holding the button records photo 0's voice until the clock reaches 00:01. Release hides
		// the button and writes the voice as one header plus recording 0's frames.
		touch(button, MotionEvent.ACTION_DOWN);
		assertEquals("Release to stop", button.getText().toString());
		waitFor(() -> clock.getText().toString().equals("00:01"));
		touch(button, MotionEvent.ACTION_UP);
		assertEquals(View.GONE, button.getVisibility());
		assertArrayEquals(amr(0), Files.readAllBytes(new File(sel.get(0).getVoicefile()).toPath()));

		click(one, R.id.layout_play);
		assertEquals(DataSource.toDataSource(sel.get(0).getVoicefile()), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		// Reset hides the play row and shows the record button again; record_next then moves on to
		// photo 1.
		click(one, R.id.layout_reset);
		assertEquals(View.GONE, one.findViewById(R.id.layout_play).getVisibility());
		assertEquals(View.VISIBLE, button.getVisibility());
		click(one, R.id.record_next);
		touch(button, MotionEvent.ACTION_DOWN);
		// A hold released at 00:00 still saves a voice, named with its segment index 1, which
		// becomes recording 1.
		waitFor(() -> clock.getText().toString().equals("00:00"));
		touch(button, MotionEvent.ACTION_UP);
		assertTrue(sel.get(1).getVoicefile().endsWith("(segement)_1.amr"));
		assertArrayEquals(amr(1), Files.readAllBytes(new File(sel.get(1).getVoicefile()).toPath()));
		assertEquals(View.VISIBLE, one.findViewById(R.id.layout_reset).getVisibility());
		click(one, R.id.layout_play);
		// The first player, players.get(0), is reused and must now be playing the second voice.
		assertEquals(DataSource.toDataSource(sel.get(1).getVoicefile()), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	/**
	 * Wraps DeviceFixture photos as Images with only the source path set.
	 */
	private ArrayList<Image> images(int n) throws Exception {
		ArrayList<Image> list = new ArrayList<Image>();
		for (String p : DeviceFixture.photos(app, n)) {
			Image i = new Image();
			i.setSourcePath(p);
			list.add(i);
		}
		return list;
	}

	/**
	 * The selection travels in the selected extra, the same key the picker's next-step intent
	 * uses.
	 */
	private static <T extends Activity> T start(Class<T> c, ArrayList<Image> sel) {
		return Robolectric.buildActivity(c, new Intent().putExtra("selected", sel)).setup().get();
	}

	/**
	 * Idling the main looper after each click runs posted work, so the next assertion sees its
	 * effects.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Only the action matters; the times and coordinates are all zero.
	 */
	private static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/**
	 * Lets real wall-clock time pass by polling waitFor until ms milliseconds have gone by.
	 */
	private static void pass(long ms) {
		long end = System.currentTimeMillis() + ms;
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	/**
	 * Asserts the latest dialog is the start-page question, presses the given button and idles the
	 * looper so the choice takes effect.
	 */
	private void answerStartPage(int which) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.alert_start_page_title), shadowOf(d).getTitle().toString());
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks the "action" extra holds Page actions with these values, in order and time; returns the last time. */
	private static long checkPages(Intent save, String... values) {
		// Each action must be a Page with orderId equal to its index, and its time must be no
		// earlier than the one before.
		List<Actions> acts = (List<Actions>) save.getSerializableExtra("action");
		assertEquals(values.length, acts.size());
		long time = 0;
		for (int i = 0; i < values.length; i++) {
			Actions a = acts.get(i);
			assertEquals("Page", a.getType());
			assertEquals(values[i], a.getValue());
			assertEquals(i, a.getOrderId());
			assertTrue(a.getTime() >= time);
			time = a.getTime();
		}
		return time;
	}

	/** One AMR header followed by the frames of these recordings. */
	private static byte[] amr(int... recordings) {
		// Recordings are indexes into DeviceFixture.recorded, appended in the given order; amr(0,
		// 1) is the header, then frames 0, then frames 1.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(DeviceFixture.AMR_HEADER);
		for (int r : recordings)
			out.writeBytes(DeviceFixture.recorded.get(r));
		return out.toByteArray();
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void singleRecordWithBusyMicrophone() throws Exception {
		SingleRecordActivity one = start(SingleRecordActivity.class, images(1));
		View button = one.findViewById(R.id.record_btn);
		touch(button, MotionEvent.ACTION_DOWN);
		touch(button, MotionEvent.ACTION_UP);
		assertEquals(View.VISIBLE, one.findViewById(R.id.layout_reset).getVisibility());
	}

	/** Another app holds the microphone: start fails, and so does stop on a recorder that never started. */
	@Implements(MediaRecorder.class)
	public static class BusyMicrophone extends ShadowMediaRecorder {
		@Implementation
		protected void start() {
			throw new IllegalStateException("start failed");
		}

		@Implementation
		protected void stop() {
			throw new IllegalStateException("stop failed");
		}
	}
}

/*
 * Plays the selected images as a swipeable slideshow while recording a voice narration in AMR
 * segments. Every page change made while recording or paused is logged as a timed action.
 * startRecording opens a new segment file, starts the recorder and a 100 ms timer that advances
 * timeCount and posts -1 to MyHandler to refresh the mm:ss label. pauseRecording closes the
 * current segment, and stopRecording closes it, joins all segments into one file and deletes the
 * segment files. The save button stops recording and passes the image list, the actions, the
 * joined file path and the duration to SaveTripActivity. The listeners coordinate through the
 * shared fields mRecordState, timeCount, currentPosition, firstStart, OrderNum and actionOrder.
 */
package com.quademex.tripshow.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;
import com.quademex.tripshow.R;
import com.quademex.tripshow.bean.Actions;
import com.quademex.tripshow.bean.Image;
import com.quademex.tripshow.bean.PlayAction;
import com.quademex.tripshow.common.AppConfig;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.media.AudioRecorder;
import com.quademex.tripshow.util.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalBitmap;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class RecordActivity extends Activity {
	private final String TAG = RecordActivity.class.getSimpleName();
	private AppContext mContext;
	private ViewPager viewPager;
	private Dialog dialog;
	private AlertDialog alertDialog;
	private ImageButton startBtn;
	private ImageButton prevBtn;
	private ImageButton nextBtn;
	private RelativeLayout layoutNextView;
	private LinearLayout layoutRecordOp;
	private ArrayList<Image> selected;
	/**
	 * Holds pages in the order they were first visited during a session begun from a non-first
	 * page; each image's orderId equals its index here. It stays empty when a session starts in
	 * page order.
	 */
	private ArrayList<Image> shuffSelected;
	private ImageButton backBtn;
	private ArrayList<PlayAction> action;// 操作
	private RectF currentRectF;
	private PhotoView currentPhotoView;
	private Toast mCurrentToast;
	/**
	 * Segment files written since the last stop, in recording order; stopRecording joins them in
	 * this order and then clears the list.
	 */
	private ArrayList<File> mTmpFile = new ArrayList<File>();
	private MyHandler mHandler = new MyHandler();// 更新录音时间
	/**
	 * Suffix for the next segment's file name; starts at 1 and is reset to 1 by stopRecording.
	 */
	private int mSeagments = 1;
	/**
	 * Recorded milliseconds, advanced in 100 ms steps by the timer thread and read by the UI
	 * thread, hence volatile; pausing keeps it so a resumed segment continues the count.
	 */
	private volatile int timeCount = 0; // 结束返回的总时间
	/**
	 * The timeCount value captured when recording stops, sent to the save screen as "duration".
	 */
	private int durationTime = 0;
	private boolean isChanging = false;
	private MediaRecorder mRecorder;
	private TextView mTimeTextView;
	static final String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %%";
	private static String mMeetingTitle;
	private static String mFilepath;
	private Timer mTimer;
	private TimerTask mTimerTask;
	private ImageView lightView;
	private View playBtn;
	private TextView playText;
	private ImageView playImage;
	private View saveBtn;
	private TextView saveText;
	private ImageView saveImage;
	private View timeBtn;
	private ImageView timeImage;
	private SeekBar seekbar;
	private FinalBitmap fb;
	private AudioRecorder ar;
	private String finalFileName;

	private static enum MediaRecorderState {
		STOPPED, RECORDING, PAUSED;
	}

	/**
	 * Volatile because the timer task and DbThread read it off the UI thread to decide whether to
	 * keep running.
	 */
	private volatile MediaRecorderState mRecordState = MediaRecorderState.STOPPED;
	private int currentPosition = 0;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions displayOptions;
	/**
	 * Sequence number given to each logged action, reset to 0 on every resume.
	 */
	private int actionOrder = 0;// ActionOrder

	/**
	 * When true, Page actions carry the pager position in selected; it is cleared only by the
	 * "current page" start choice made from STOPPED.
	 */
	private boolean firstStart = true;// 顺序拍摄
	/**
	 * The orderId most recently given to a newly visited page; the first page gets 0.
	 */
	private int OrderNum = 0;// 顺序的orderNum

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = (AppContext) getApplication();
		setContentView(R.layout.activity_record);
		// The launching intent must carry an ArrayList of Image under "selected", since size() is
		// called on it without a check.
		selected = (ArrayList<Image>) getIntent().getSerializableExtra(
				"selected");
		shuffSelected = new ArrayList<Image>();
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// The adapter holds this same list object, so the setOrderId calls made later act on the
		// images the pager shows.
		PagerAdapter p = new PhotoPagerAdapter(selected);
		viewPager.setAdapter(p);
		viewPager.setOnPageChangeListener(pagerlistener);

		playBtn = (RelativeLayout) findViewById(R.id.play_btn);
		playText = (TextView) findViewById(R.id.recording_text);
		playImage = (ImageView) findViewById(R.id.recording_image);
		playBtn.setOnClickListener(recordlistener);
		saveBtn = (RelativeLayout) findViewById(R.id.save_btn);
		saveText = (TextView) findViewById(R.id.save_text);
		saveImage = (ImageView) findViewById(R.id.save_img_btn);
		saveBtn.setOnClickListener(savelistener);
		timeBtn = (RelativeLayout) findViewById(R.id.record_time_btn);
		mTimeTextView = (TextView) findViewById(R.id.record_time);
		timeImage = (ImageView) findViewById(R.id.record_time_image);
		timeBtn.setOnClickListener(canclelistener);

		startBtn = (ImageButton) findViewById(R.id.record_start_btn);
		startBtn.setOnClickListener(recordlistener);
		prevBtn = (ImageButton) findViewById(R.id.pre_btn);
		prevBtn.setOnClickListener(prevlistener);
		nextBtn = (ImageButton) findViewById(R.id.next_btn);
		nextBtn.setOnClickListener(nextlistener);
		backBtn = (ImageButton) findViewById(R.id.left_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!alertDialog.isShowing())
					alertDialog.show();
			}
		});

		layoutNextView = (RelativeLayout) findViewById(R.id.layout_next_btn);
		layoutRecordOp = (LinearLayout) findViewById(R.id.layout_record_opration);
		layoutRecordOp.setOnClickListener(canclelistener);
		// With one image or fewer there is nowhere to page,
		// so both navigation controls are hidden.
		if (selected.size() <= 1) {
			prevBtn.setVisibility(View.GONE);
			layoutNextView.setVisibility(View.GONE);
		} else if (currentPosition == 0) {
			prevBtn.setVisibility(View.GONE);
		}

		mMeetingTitle = "voice"; // 默认为语音的
		// Segment files and the joined recording go under <external storage>/tripshow/voice.
		mFilepath = Environment.getExternalStorageDirectory().getAbsolutePath();
		action = new ArrayList<PlayAction>();

		fb = FinalBitmap.create(mContext);
		fb.configRecycleImmediately(true);
		lightView = (ImageView) findViewById(R.id.btn_next_light);
		Animation mAnimation = AnimationUtils.loadAnimation(this,
				R.anim.next_light_alpha);
		lightView.startAnimation(mAnimation);

		if (dialog == null) {
			dialog = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL)
					.setCancelable(false)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(R.string.alert_start_page_title)
					.setMessage(R.string.alert_start_page_text)
					.setPositiveButton(
							R.string.alert_start_first_page_btn_text,
							new DialogInterface.OnClickListener() {
								// Reached from the record button only when currentPosition > 0;
								// the jump to page 0 happens before startRecording sets RECORDING,
								// and firstStart is left as it is.
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// 从第一页开始录制
									viewPager.setCurrentItem(0);
									layoutOp.setVisibility(View.VISIBLE);
									layoutText.setVisibility(View.GONE);
									startRecording();
									playText.setText(R.string.recording_text);
									playImage
											.setImageResource(R.drawable.btn_pause);
								}
							})
					.setNegativeButton(
							R.string.alert_start_current_page_btn_text,
							new DialogInterface.OnClickListener() {
								// Starting on the current page makes it entry 0 of shuffSelected
								// with OrderNum 0. Every later page is then indexed by visit
								// order. A resumed session keeps the order it began with.
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// 选择当前页按钮
									if (mRecordState == MediaRecorderState.STOPPED) {
										firstStart = false;
										selected.get(currentPosition).setOrderId(
												OrderNum);
										shuffSelected.add(selected
												.get(currentPosition));
									}
									layoutOp.setVisibility(View.VISIBLE);
									layoutText.setVisibility(View.GONE);
									startRecording();
									playText.setText(R.string.recording_text);
									playImage
											.setImageResource(R.drawable.btn_pause);
								}
							}).create();
		}
		if (alertDialog == null) {
			alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL)
					.setCancelable(false)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle(R.string.cancel_alert_tips)
					.setPositiveButton(R.string.sure_btn_text,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Only the direct entries of this directory are removed. Audio
									// segments are not touched here; they are joined and deleted
									// by stopRecording from onPause once the activity finishes.
									File dir = new File(
											AppConfig.IMAGE_MEDIA_DIR
													+ "/image/tmp");
									if (dir.exists()) {
										File[] childFile = dir.listFiles();
										for (File f : childFile) {
											f.delete();
										}
									}
									finish();
								}
							})
					.setNegativeButton(R.string.cancel_btn_text,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
		}
		// Local images show a placeholder while loading, on failure and for an empty URI, are
		// cached on disk and decoded as RGB_565 at 2 bytes per pixel.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_pic_dark)
				.showImageOnFail(R.drawable.default_pic_dark)
				.resetViewBeforeLoading(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.showImageOnLoading(R.drawable.default_pic_dark)
				.displayer(new FadeInBitmapDisplayer(300)).build();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private View layoutText;
	private View layoutOp;

	/**
	 * Every resume drops the recorded actions and the page order, and returns to page 0 with the
	 * start hint shown.
	 * layoutOp and layoutText are only assigned here, and only when selected is non-empty, yet the
	 * start dialog and record button depend on them.
	 */
	@Override
	public void onResume() {
		super.onResume();
		action.clear();
		shuffSelected.clear();
		firstStart = true;
		OrderNum = 0;
		actionOrder = 0;
		if (selected.size() > 0) {
			viewPager.setCurrentItem(0);
			currentPosition = 0;

			layoutOp = (LinearLayout) findViewById(R.id.layout_record_opration);
			layoutOp.setVisibility(View.GONE);
			layoutText = (RelativeLayout) findViewById(R.id.layout_record_text);
			layoutText.setVisibility(View.VISIBLE);
		}
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen ends the session and joins whatever was recorded; onResume then
		// clears the actions, so a returning user starts afresh.
		stopRecording();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Both the time label and the operation bar open the leave-confirmation dialog.
	 */
	private View.OnClickListener canclelistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!alertDialog.isShowing())
				alertDialog.show();
		}
	};
	private ViewPager.OnPageChangeListener pagerlistener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		// While recording or paused, every page change is logged as a Page action stamped with the
		// elapsed milliseconds, so a change made while paused shows where the narration resumes.
		// actionOrder numbers the actions in sequence.
		@Override
		public void onPageSelected(int pos) {
			Log.e(TAG, "page selected" + pos);
			if (mRecordState != MediaRecorderState.STOPPED) {
				// In page order the action value is the pager position itself.
				if (firstStart) {
					// 如果处于录音状态，构造操作对象
					Actions scoll = new Actions();
					scoll.setValue(String.valueOf(pos));
					scoll.setTime(timeCount);
					scoll.setType("Page");
					scoll.setOrderId(actionOrder);
					action.add(scoll);
					actionOrder++;
				} else {
					// In visit order the value is the page's index in shuffSelected. Example:
					// starting on page 3 gives [p3]; swiping to 4 appends p4 with OrderNum 1 and
					// value "1"; returning to 3 logs value "0".
					Image image = selected.get(pos);
					if (shuffSelected.contains(image)) {
						int index = shuffSelected.indexOf(image);

						Actions scoll = new Actions();
						scoll.setValue(String.valueOf(index));
						scoll.setTime(timeCount);
						scoll.setType("Page");
						scoll.setOrderId(actionOrder);
						action.add(scoll);
						actionOrder++;
					} else {
						OrderNum++;
						image.setOrderId(OrderNum);
						shuffSelected.add(image);

						int index = shuffSelected.indexOf(image);

						Actions scoll = new Actions();
						scoll.setValue(String.valueOf(index));
						scoll.setTime(timeCount);
						scoll.setType("Page");
						scoll.setOrderId(actionOrder);
						action.add(scoll);
						actionOrder++;
					}
				}
				Log.v(TAG, action.size() + "");
			}
			// Lookup by id works because instantiateItem gives each PhotoView its position as id;
			// pages not currently instantiated yield null.
			currentPhotoView = (PhotoView) viewPager.findViewById(pos);
			if (pos == 0) {
				prevBtn.setVisibility(View.GONE);
			} else {
				prevBtn.setVisibility(View.VISIBLE);
			}
			// At the last page the next control is hidden; elsewhere it is shown again.
			if (pos == selected.size() - 1) {
				layoutNextView.setVisibility(View.GONE);
			} else {
				layoutNextView.setVisibility(View.VISIBLE);
			}
			currentPosition = pos;
		}
	};

	private View.OnClickListener recordlistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Starting or resuming away from page 0 asks whether to jump back to page one or to
			// record from the current page (a new session then records in visit order). At page 0
			// it starts directly, in page order.
			if ((mRecordState == MediaRecorderState.STOPPED)
					|| (mRecordState == MediaRecorderState.PAUSED)) {
				if (currentPosition > 0) {
					if (!dialog.isShowing()) {
						dialog.show();
					}
				} else {
					layoutOp.setVisibility(View.VISIBLE);
					layoutText.setVisibility(View.GONE);
					startRecording();
					playText.setText(R.string.recording_text);
					playImage.setImageResource(R.drawable.btn_pause);
				}
			} else if (mRecordState == MediaRecorderState.RECORDING) {
				pauseRecording();
				playText.setText(R.string.pause_text);
				playImage.setImageResource(R.drawable.btn_browse_play);
			}
		}
	};
	private View.OnClickListener savelistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stopping first makes finalFileName and durationTime describe the joined recording
			// before they are bundled.
			stopRecording();
			Bundle bundle = new Bundle();
			// The list sent matches how the Page action values were indexed: positions in
			// selected, or indices in shuffSelected.
			if (firstStart) {
				bundle.putSerializable("selected", selected);
			} else {
				bundle.putSerializable("selected", shuffSelected);
			}
			bundle.putSerializable("action", action);
			bundle.putString("voice", finalFileName);
			bundle.putInt("Edit", 0);
			bundle.putInt("duration", durationTime);
			Intent it = new Intent(RecordActivity.this, SaveTripActivity.class);
			it.putExtras(bundle);
			startActivity(it);
		}
	};

	/**
	 * Each call starts a fresh segment file, recorder, level-polling thread and timer; a pause
	 * followed by a start therefore yields one more segment for stopRecording to join.
	 */
	private void startRecording() {
		// Set before anything else so the timer task and DbThread, which stop when the state is
		// not RECORDING, keep running.
		mRecordState = MediaRecorderState.RECORDING;
		// 临时保存的录音结果
		final File file = new File(mFilepath + "/tripshow/" + mMeetingTitle
				+ "/(" + new Date().getTime() + ")_" + mSeagments + ".amr");
		// The name is "(<current millis>)_<segment number>.amr", so the first segment of a session
		// ends in "_1.amr".
		mTmpFile.add(file);
		mSeagments++;

		// check if the path exists
		File directory = file.getParentFile();
		// A directory that cannot be made is only logged; recording is still attempted.
		if (!directory.exists() && !directory.mkdirs()) {
			try {
				throw new IOException("Path to file could not be created");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// An existing file of the same name is replaced by an empty one.
		if (file.exists()) {
			if (file.delete()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

		// RAW_AMR output begins with the 6-byte AMR header that stopRecording strips from every
		// segment after the first.
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
		mRecorder.setOutputFile(file.getAbsolutePath());
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// On a recorder error the recorder is released and cleared, so pauseRecording and
		// stopRecording do not call stop() on it afterwards.
		mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				mRecorder.release();
				mRecorder = null;
			}
		});
		try {
			mRecorder.prepare();
			mRecorder.start();
			Thread t = new Thread(new DbThread());
			t.start();

		} catch (Exception e) {
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
			return;
		}

		// A new Timer is needed on each start because pauseRecording and stopRecording cancel the
		// old one, and a cancelled Timer cannot be scheduled again.
		mTimer = new Timer();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {

				if (mRecordState == MediaRecorderState.RECORDING) {
					Message msg = new Message();
					msg.what = -1;
					mHandler.sendMessage(msg);
					// Each tick posts the label update before adding 100, so the label trails the
					// count by one tick; 650 ticks make 65000 ms, shown as 01:05.
					timeCount += 100;
				}

			}
		};
		// First tick runs at once, then every 100 ms.
		mTimer.schedule(mTimerTask, 0, 100);
	}

	/**
	 * Ends the current segment so a later start can open the next one; timeCount is left
	 * untouched.
	 */
	private void pauseRecording() {
		mRecordState = MediaRecorderState.PAUSED;
		if (null != mRecorder) {
			try {
				// MediaRecorder.stop throws a RuntimeException when no valid audio was captured;
				// catching it lets release still run.
				mRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mRecorder.release();
			mRecorder = null;
		}
		if (null != mTimer) {
			mTimer.cancel();
		}
	}

	private void stopRecording() {
		// STOPPED is set first so the timer task and DbThread stop on their next check.
		mRecordState = MediaRecorderState.STOPPED;
		// The total is saved for the save screen, then zeroed for the next session.
		durationTime = timeCount;
		timeCount = 0;
		if (null != mRecorder) {
			try {
				mRecorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			mRecorder.release();
			mRecorder = null;
		}
		if (null != mTimer) {
			mTimer.cancel();
		}
		// 录音结束生成的文件，将多段合并
		finalFileName = mFilepath + "/tripshow/" + mMeetingTitle + "/"
				+ Tools.getUDID(mContext) + new Date().getTime() + ".amr";
		File finalFile = new File(finalFileName);

		// check if the path exists
		File directory = finalFile.getParentFile();
		if (!directory.exists() && !directory.mkdirs()) {
			try {
				throw new IOException("Path to file could not be created");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!finalFile.exists()) {
			try {
				finalFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(finalFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Each segment is a separate RAW_AMR file with its own 6-byte header, so only the first
		// segment with data keeps its header and later ones are appended from byte 6. This yields
		// one playable AMR stream. The read buffer is sized from available(), so it expects each
		// segment to be read whole in one pass; empty or shorter segments add nothing.
		for (int i = 0; null != fileOutputStream && i < mTmpFile.size(); i++) {
			File tmpFile = mTmpFile.get(i);
			try {
				FileInputStream fis = new FileInputStream(tmpFile);
				byte[] tmpBytes = new byte[fis.available()];
				int lenght = tmpBytes.length;
				// 除第一段有数据的外，减去 AMR 文件的 6bytes 头部
				if (finalFile.length() == 0) {
					while (fis.read(tmpBytes) > 0) {
						fileOutputStream.write(tmpBytes, 0, lenght);
					}
				} else {
					// Example: segments of 1000 and 800 bytes give a joined file of 1000 + 794 =
					// 1794 bytes.
					while (fis.read(tmpBytes) > 6) {
						fileOutputStream.write(tmpBytes, 6, lenght - 6);
					}
				}
				fileOutputStream.flush();
				fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (null != fileOutputStream) {
			try {
				fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Segment files are deleted whether or not the join above succeeded.
		for (File f : mTmpFile) {
			f.delete();
		}
		mTmpFile.clear();
		mSeagments = 1;
	}

	private View.OnClickListener prevlistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Moving back from position 1 or 0 lands on 0 and hides the previous control; any move
			// back leaves a page ahead, so the next control is shown.
			if ((currentPosition - 1) <= 0) {
				viewPager.setCurrentItem(0);
				currentPosition = 0;
				prevBtn.setVisibility(View.GONE);
			} else {
				currentPosition -= 1;
				viewPager.setCurrentItem(currentPosition);
			}
			if (layoutNextView.getVisibility() == View.GONE) {
				layoutNextView.setVisibility(View.VISIBLE);
			}
		}
	};
	private View.OnClickListener nextlistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// At the last page the tap does nothing.
			if ((currentPosition + 1) < selected.size()) {
				currentPosition += 1;
				viewPager.setCurrentItem(currentPosition);
				prevBtn.setVisibility(View.VISIBLE);
				if (currentPosition >= selected.size() - 1) {
					layoutNextView.setVisibility(View.GONE);
				}
			}
		}
	};

	/**
	 * Built with the no-argument constructor on the UI thread, so messages posted by the timer and
	 * DbThread are handled on that thread, where the label can be changed.
	 */
	class MyHandler extends Handler {

		public MyHandler() {
		}

		public MyHandler(Looper L) {
			super(L);
		}

		@Override
		public void handleMessage(Message msg) {
			// 此处可以更新UI
			super.handleMessage(msg);
			// Only -1 updates the label; DbThread's level messages carry values of 0 or more and
			// are ignored here. Example: timeCount 125300 gives minute 2 and second 5, shown as
			// "02:05".
			if (msg.what == -1) {
				String min = "";
				int minute = timeCount / 1000 / 60;
				if (minute >= 10) {
					min = minute + "";
				} else {
					min = "0" + minute;
				}
				String s = "";
				int second = (timeCount / 1000) % 60;
				if (second >= 10) {
					s = second + "";
				} else {
					s = "0" + second;
				}

				mTimeTextView.setText(min + ":" + s);
			}

		}

	}

	/**
	 * One thread is started per segment; it polls the recorder every 100 ms and ends when the
	 * recorder is gone or the state leaves RECORDING, sending a final 0.
	 */
	class DbThread implements Runnable {
		@Override
		public void run() {

			while (true) {
				int db = 0;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mRecorder == null
						|| mRecordState != MediaRecorderState.RECORDING) {
					Message msg = new Message();
					msg.what = db;
					mHandler.sendMessage(msg);
					break;
				}
				try {
					// getMaxAmplitude returns the peak since the previous call, and 0 right after
					// the recorder starts.
					double ratio = mRecorder.getMaxAmplitude();
					// log10(0) is negative infinity and any amplitude below 1 gives a negative
					// value; both are clamped to 0. Example: amplitude 1000 gives 30, then db 60.
					double b = 10 * (Math.log10(ratio));
					if (b < 0) {
						b = 0;
					}
					db = (int) (b * 2);// 根据实际情况调整分贝的值
				} catch (Exception e) {
					e.printStackTrace();
					// A failed read skips the message and polls again after the next sleep.
					continue;
				}
				Message msg = new Message();
				msg.what = db;
				mHandler.sendMessage(msg);

			}
		}
	}

	private class PhotoPagerAdapter extends PagerAdapter {

		private ArrayList<Image> listItem;

		public PhotoPagerAdapter(ArrayList<Image> listItem) {
			this.listItem = listItem;

		}

		@Override
		public int getCount() {
			return listItem.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			// Now just add PhotoView to ViewPager and return it
			final PhotoView photoView = new PhotoView(container.getContext());
			Image photo = listItem.get(position);
			String url = "file://" + photo.getSourcePath();
			imageLoader.displayImage(url, photoView, displayOptions,
					new SimpleImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							String message = null;
							switch (failReason.getType()) {
							case IO_ERROR:
								message = "Input/Output error";
								break;
							case DECODING_ERROR:
								message = "Image can't be decoded";
								break;
							case NETWORK_DENIED:
								message = "Downloads are denied";
								break;
							case OUT_OF_MEMORY:
								message = "Out Of Memory error";
								break;
							case UNKNOWN:
								message = "Unknown error";
								break;
							}

							Toast.makeText(RecordActivity.this, message,
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, final Bitmap loadedImage) {
						}
					});
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// The id set here is what onPageSelected uses to find the current PhotoView.
			photoView.setId(position);
			photoView.setOnPhotoTapListener(new PhotoTapListener());
			photoView.setOnMatrixChangeListener(new MatrixChangeListener());
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {
		}
	}

	private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect) {
			// Zoom and pan changes are only logged.
			Log.v(TAG, rect.toString());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back stops and joins the recording before the default handling closes the activity.
			stopRecording();
		}
		return super.onKeyDown(keyCode, event);
	}

}

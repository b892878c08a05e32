/*
 * Shows the selected images in a pager and lets the user hold a button to record a voice clip for
 * the image on screen, then play it back or record again. onCreate reads the "selected" list of
 * Image objects from the intent and wires the pager, the previous/next buttons, the record button
 * and the play and reset layouts. Pressing the record button calls startRecording, which writes an
 * AMR file named after the current page index and stores that path on the Image; releasing it
 * calls stopRecording and swaps in the play and reset controls. While recording, a Timer thread
 * sends a message to MyHandler every 100 ms so the elapsed time is drawn on the UI thread. The
 * play control moves through mPlayState, calling startPlay or pausing and resuming the shared
 * MediaPlayer.
 */
package com.quademex.tripshow.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.quademex.tripshow.bean.Image;
import com.quademex.tripshow.bean.PlayAction;
import com.quademex.tripshow.common.AppConfig;
import com.quademex.tripshow.common.AppContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 单人录音
 * 
 */
public class SingleRecordActivity extends Activity {
	private final String TAG = RecordActivity.class.getSimpleName();
	private AppContext mContext;
	/**
	 * Built with no Looper, so it binds to the thread that creates the activity, the main thread,
	 * which lets handleMessage update views for messages posted from the Timer thread.
	 */
	private MyHandler mHandler = new MyHandler();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions displayOptions;
	private ViewPager mViewpager;
	private ImageButton nextBtn;
	private ImageButton prevBtn;
	private Button recordBtn;
	private LinearLayout playLayout;
	private LinearLayout resetLayout;
	private LinearLayout layoutOp;
	private ImageButton backBtn;
	private ArrayList<Image> selected;
	private ArrayList<PlayAction> action;
	/**
	 * Index of the page on screen. It picks the recording file name, the Image that gets the voice
	 * path and the file that plays. The pager listener and the previous/next buttons keep it in
	 * step.
	 */
	private int currentPosition = 0;
	/**
	 * Static, so it is shared by every instance; onCreate sets it and startRecording reads it, so
	 * recording relies on onCreate having run.
	 */
	private static String mMeetingTitle;
	private static String mFilepath;// 录音文件路径
	private AlertDialog alertDialog;
	private ImageView playBtn;
	private TextView mSegmentDuration;

	// 播放状态
	private enum MediaPlayState {
		STOPPED, PLAYING, PAUSED, PREPARE
	}

	// 录音状态
	private enum MediaRecorderState {
		STOPPED, RECORDING, PAUSED
	}

	private MediaPlayer mMediaPlayer = null;
	private MediaPlayState mPlayState = MediaPlayState.STOPPED;
	private MediaRecorder mRecorder;
	private MediaRecorderState mRecordState = MediaRecorderState.STOPPED;

	private Timer mTimer;
	private TimerTask mTimerTask;
	private int mSeagments = 1;
	private int timeCount = 0;
	/**
	 * Milliseconds in the current recording: startRecording resets it to 0 and each 100 ms timer
	 * tick adds 100.
	 */
	private int segTimeCount = 0;
	private int durationTime = 0;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = (AppContext) getApplication();
		setContentView(R.layout.activity_multirecord);
		// The extra is cast unchecked; the adapter's getCount and the next button call size() on
		// this list.
		selected = (ArrayList<Image>) getIntent().getSerializableExtra("selected");
		// Pictures are decoded as RGB_565 and scaled exactly, with the placeholder shown while
		// loading, for an empty URI and on failure, and a 300 ms fade-in.
		displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_pic_dark)
		        .showImageOnFail(R.drawable.default_pic_dark).resetViewBeforeLoading(true).cacheOnDisc(true)
		        .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
		        .showImageOnLoading(R.drawable.default_pic_dark).displayer(new FadeInBitmapDisplayer(300)).build();
		PagerAdapter adapter = new PhotoPagerAdapter(selected);
		mViewpager = (ViewPager) findViewById(R.id.viewpager);
		mViewpager.setAdapter(adapter);
		mViewpager.setOnPageChangeListener(pagerlistener);
		prevBtn = (ImageButton) findViewById(R.id.record_pre);
		prevBtn.setOnClickListener(prevlistener);
		nextBtn = (ImageButton) findViewById(R.id.record_next);
		nextBtn.setOnClickListener(nextlistener);
		backBtn = (ImageButton) findViewById(R.id.left_back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// alertDialog is assigned further down in onCreate, before any click can reach
				// this listener.
				if (!alertDialog.isShowing()) {
					alertDialog.show();
				}
			}
		});
		recordBtn = (Button) findViewById(R.id.record_btn);
		recordBtn.setOnTouchListener(picksound);
		playLayout = (LinearLayout) findViewById(R.id.layout_play);
		playLayout.setOnClickListener(playlistener);
		resetLayout = (LinearLayout) findViewById(R.id.layout_reset);
		resetLayout.setOnClickListener(resetlistener);
		playBtn = (ImageView) findViewById(R.id.play_small);
		// Exit confirmation: the positive button deletes each file directly inside the tmp folder
		// under AppConfig.IMAGE_MEDIA_DIR and finishes the activity; the negative button only
		// dismisses it. Because it is not cancelable, the user has to pick one.
		if (alertDialog == null) {
			alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_TRADITIONAL).setCancelable(false)
			        .setIconAttribute(android.R.attr.alertDialogIcon).setTitle(R.string.cancel_alert_tips)
			        .setPositiveButton(R.string.sure_btn_text, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
					        File dir = new File(AppConfig.IMAGE_MEDIA_DIR + "/image/tmp");
					        if (dir.exists()) {
						        File[] childFile = dir.listFiles();
						        for (File f : childFile) {
							        f.delete();
						        }
					        }
					        finish();
				        }
			        }).setNegativeButton(R.string.cancel_btn_text, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        }
			        }).create();
		}
		mMeetingTitle = "voice";// 录音存放的文件夹名称
		// Recordings go under the external storage root, in /tripshow/voice/ (see startRecording).
		mFilepath = Environment.getExternalStorageDirectory().getAbsolutePath();
		mSegmentDuration = (TextView) findViewById(R.id.segment_duration);
	}

	private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {
		@Override
		public void onMatrixChanged(RectF rect) {
			Log.v(TAG, rect.toString());
		}
	}

	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {
		@Override
		public void onPhotoTap(View view, float x, float y) {
		}
	}

	/**
	 * Builds a PhotoView for each page on demand and removes it when the pager drops the page. The
	 * view itself is the page key, so isViewFromObject compares identity.
	 */
	private class PhotoPagerAdapter extends PagerAdapter {
		private ArrayList<Image> listItem;

		public PhotoPagerAdapter(ArrayList<Image> fileList) {
			listItem = fileList;
		}

		@Override
		public int getCount() {
			return listItem.size();
		}

		@SuppressWarnings("deprecation")
		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			Image photo = listItem.get(position);
			imageLoader.displayImage("file://" + photo.getSourcePath(), photoView, displayOptions,
			        new SimpleImageLoadingListener() {
				        @Override
				        public void onLoadingStarted(String imageUri, View view) {
				        }

				        @Override
				        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					        // Turns the loader's failure type into toast text; types not listed
					        // leave the message null.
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
					        Toast.makeText(SingleRecordActivity.this, message, Toast.LENGTH_SHORT).show();
				        }

				        @Override
				        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				        }
			        });
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// The page index becomes the view id so that onPageSelected can find this view with
			// findViewById(position).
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

	private PhotoView currentPhotoView;
	private ArrayList<File> mTmpFile = new ArrayList<File>();

	private ViewPager.OnPageChangeListener pagerlistener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			Log.e(TAG, "page selected" + position);
			// findViewById only finds pages the pager currently holds.
			currentPhotoView = (PhotoView) mViewpager.findViewById(position);
			currentPosition = position;
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

	};
	private View.OnClickListener prevlistener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// From page 0 or 1 this goes to the first page and hides the previous button; for
			// example at page 1, 1 - 1 = 0 ≤ 0, so page 0 is shown.
			if (currentPosition - 1 <= 0) {
				mViewpager.setCurrentItem(0);
				currentPosition = 0;
				prevBtn.setVisibility(View.GONE);
			} else {
				currentPosition = currentPosition - 1;
				mViewpager.setCurrentItem(currentPosition);
			}
		}
	};
	private View.OnClickListener nextlistener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Advances only while a further page exists. For example with 3 images, page 1 moves
			// to 2, but at page 2, 3 < 3 is false and nothing happens. The previous button is
			// shown again.
			if (currentPosition + 1 < selected.size()) {
				currentPosition = currentPosition + 1;
				mViewpager.setCurrentItem(currentPosition);
				prevBtn.setVisibility(View.VISIBLE);
			}
		}
	};

	private View.OnTouchListener picksound = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Hold to record: ACTION_DOWN starts only when not already recording, so repeated
			// downs never open a second recorder, and ACTION_UP stops only a running recording.
			// Returning false leaves the Button's normal touch handling in place.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (mRecordState != MediaRecorderState.RECORDING) {
					mRecordState = MediaRecorderState.RECORDING;
					recordBtn.setText(mContext.getResources().getString(R.string.unpress_btn_record_text));
                    startRecording();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mRecordState == MediaRecorderState.RECORDING) {
					mRecordState = MediaRecorderState.STOPPED;
                    stopRecording();
					recordBtn.setText(mContext.getResources().getString(R.string.press_btn_record_text));
					// After a recording the record button stays hidden until the reset control
					// brings it back.
					recordBtn.setVisibility(View.GONE);
					playLayout.setVisibility(View.VISIBLE);
					resetLayout.setVisibility(View.VISIBLE);
				}
				break;
			}
			return false;
		}
	};
	private View.OnClickListener playlistener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

			// Playback state machine: STOPPED or PREPARE starts the current image's voice file
			// from the beginning, PLAYING pauses and PAUSED resumes. The icon shows stop while
			// playing and play otherwise.
			if (mPlayState == MediaPlayState.STOPPED || mPlayState == MediaPlayState.PREPARE) {
				startPlay(selected.get(currentPosition).getVoicefile());
				playBtn.setImageResource(R.drawable.ic_stop_small);
				mPlayState = MediaPlayState.PLAYING;
			} else if (mPlayState == MediaPlayState.PAUSED) {
				if (mMediaPlayer != null)
					mMediaPlayer.start();
				mPlayState = MediaPlayState.PLAYING;
				playBtn.setImageResource(R.drawable.ic_stop_small);
			} else if (mPlayState == MediaPlayState.PLAYING) {
				if (mMediaPlayer != null)
					mMediaPlayer.pause();
				mPlayState = MediaPlayState.PAUSED;
				playBtn.setImageResource(R.drawable.ic_play_small);
			}
		}
	};
	private View.OnClickListener resetlistener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			// Only swaps the controls back. The recorded file stays, and the next recording on the
			// same page overwrites it because the file name depends only on the page index.
			playLayout.setVisibility(View.GONE);
			resetLayout.setVisibility(View.GONE);
			recordBtn.setVisibility(View.VISIBLE);

		}
	};

	/**
	 * Returning false from onError tells MediaPlayer the error was not handled, so it goes on to
	 * call the completion listener, which resets the play state and icon.
	 */
	public class PlayerErrorListener implements MediaPlayer.OnErrorListener {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			String errString = null;
			switch (what) {
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				break;
			default:
				errString = Integer.toString(what);
				break;
			}
			return false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		// Releases the player and recorder and cancels the timer so that no tick is posted after
		// the activity is gone.
		super.onDestroy();
		if (mMediaPlayer != null)
			mMediaPlayer.release();
		if (mRecorder != null)
			mRecorder.release();
		if (mTimer != null)
			mTimer.cancel();
	}

	private void startRecording() {
		mRecordState = MediaRecorderState.RECORDING;
		// For example page 2 gives <external storage>/tripshow/voice/(segement)_2.amr.
		final String fileName = mFilepath + "/tripshow/" + mMeetingTitle + "/(segement)_" + currentPosition + ".amr";

		File file = new File(fileName);

		// The path is stored on the Image so that the play control later finds this page's
		// recording.
		selected.get(currentPosition).setVoicefile(fileName);

		segTimeCount = 0;
		File directory = file.getParentFile();
		// The parent folder is created when missing; a failure is only logged and the method goes
		// on.
		if (!directory.exists() && !directory.mkdirs()) {
			try {
				throw new IOException("Path to file could not be created");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// An existing file for this page is deleted and created again empty, so none of the
		// earlier clip remains.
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

		// MediaRecorder needs this order: audio source, then output format, output file and
		// encoder, all before prepare and start.
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setOutputFile(file.getAbsolutePath());
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {

			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				// reset returns the recorder to its idle state; it is released so stopRecording skips it.
				mRecorder.reset();
				mRecorder.release();
				mRecorder = null;
			}
		});

		// If prepare or start throws, the recorder is released and nulled so that stopRecording
		// skips stop on it.
		try {
			mRecorder.prepare();
			mRecorder.start();

		} catch (Exception e) {
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
		}
		// Ticks every 100 ms while recording to refresh the duration display
		mTimer = new Timer();
		// Runs on the Timer's own thread and only posts a message, so the view is updated by
		// MyHandler. With a delay of 0 the first tick comes at once and shows 00:00 before
		// segTimeCount grows.
		mTimerTask = new TimerTask() {

			@Override
			public void run() {
				if (mRecordState == MediaRecorderState.RECORDING) {
					Message msg = new Message();
					msg.what = -1;
					mHandler.sendMessage(msg);
					durationTime += 100;
					segTimeCount += 100;
				}
			}
		};
		mTimer.schedule(mTimerTask, 0, 100);

	}

	/**
	 * Clears the recording state first so a timer tick still queued adds no more time. A cancelled
	 * Timer cannot be scheduled again, so startRecording creates a new one each time.
	 */
	private void stopRecording() {
		mRecordState = MediaRecorderState.STOPPED;
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
		if (null != mTimer) {
			mTimer.cancel();
		}
	}

	/**
	 * One MediaPlayer is reused across plays, reset before each. After an IOException it is released
	 * and nulled, so the next call builds a new one.
	 */
	private void startPlay(String voiceFile) {
		if (null == mMediaPlayer) {
			mMediaPlayer = new MediaPlayer();
		}

		// reset returns the reused player to its idle state so setDataSource can be called again
		// for a new file.
		mMediaPlayer.setOnErrorListener(new PlayerErrorListener());
		try {
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(voiceFile);
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// On completion the timer is cancelled and the player stopped; the next tap plays
					// again.
					if (mTimer != null) {
						mTimer.cancel();
					}

					mMediaPlayer.stop();
					mPlayState = MediaPlayState.STOPPED;
					playBtn.setImageResource(R.drawable.ic_play_small);
				}
			});
			mMediaPlayer.prepare();
			mMediaPlayer.start();

			// Left at PREPARE here; the play listener sets PLAYING right after this call returns.
			mPlayState = MediaPlayState.PREPARE;
		} catch (IOException e) {
			e.printStackTrace();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/**
	 * Handles only the what == -1 tick messages from the recording timer and redraws the segment
	 * duration.
	 */
	class MyHandler extends Handler {

		public MyHandler() {
		}

		public MyHandler(Looper L) {
			super(L);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == -1) {
				// Formats segTimeCount milliseconds as mm:ss, e.g. 75000 gives "01:15". Minutes past
				// 99 print more digits.
				final int minute = segTimeCount / 1000 / 60;
				final int second = (segTimeCount / 1000) % 60;
				String min = "";
				if (minute >= 10) {
					min = minute + "";
				} else {
					min = "0" + minute;
				}
				String secondStr = "";
				if (second >= 10) {
					secondStr = second + "";
				} else {
					secondStr = "0" + second;
				}
				mSegmentDuration.setText(min + ":" + secondStr);
			}
		}
	}
}

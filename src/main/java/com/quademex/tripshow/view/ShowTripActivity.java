/*
 * Plays a trip as a photo slideshow synced to a recorded voice track, with social and map actions
 * around it. In normal mode onCreate starts a chain of steps: loadImage fills selected, loadVoice
 * finds or downloads the voice file, loadAction fills action and then calls init. In preview mode
 * the intent supplies all three and init runs at once. init builds the pager and prepares the
 * MediaPlayer; during playback a Timer polls the player and posts to a main-thread Handler that
 * turns pages and updates the time labels. The prev/next buttons, the seek bar and page changes
 * all read and write the shared currentPosition, actionIndex and mPlayState, and the player is
 * released under the activity's lock.
 */
package com.quademex.tripshow.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;
import com.vgapp.tripshow.http.HttpHandler;
import com.quademex.tripshow.R;
import com.quademex.tripshow.bean.Actions;
import com.quademex.tripshow.bean.Image;
import com.quademex.tripshow.bean.PlayAction;
import com.quademex.tripshow.bean.Trips;
import com.quademex.tripshow.common.AppConfig;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.util.StringUtils;
import com.quademex.tripshow.util.Tools;
import com.quademex.tripshow.widget.BadgeView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Screen that shows one trip, either loaded from the server or passed in as a preview before
 * saving.
 */
public class ShowTripActivity extends Activity {
	private final String TAG = ShowTripActivity.class.getSimpleName();
	/**
	 * Created in init; null if the voice file could not be prepared or after release, so every use
	 * checks for null first.
	 */
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Index into selected of the page on screen; written by the buttons, the pager listener and
	 * the timer task.
	 */
	private int currentPosition = 0;

	/**
	 * PREPARE means the player is prepared and will start from its current seek point; STOPPED
	 * makes startPlay prepare first.
	 */
	private enum MediaPlayState {
		STOPPED, PLAYING, PAUSED, PREPARE
	}

	private MediaPlayState mPlayState = MediaPlayState.STOPPED;
	private Trips mTrip;
	private SeekBar seekbar;
	private Timer mTimer;
	private TimerTask mTimerTask;
	private AppContext mContext;
	/**
	 * actionIndex points at the entry in action that the timer waits for next; isPreview is 1 when
	 * the intent carries the data.
	 */
	private int actionIndex = 0, isPreview = 0;
	/**
	 * Each entry is cast to Actions; a Page entry holds the time in ms at which the page index in
	 * its value is shown, and entry k-1 is taken as the start of page k.
	 */
	private ArrayList<PlayAction> action;
	private ArrayList<Image> selected;
	private ViewPager viewPager;
	private TextView titleView, totalTime, leftTime, dateView, distanceView;
	private ImageButton backBtn, moreBtn, editBtn, playSoundBtn, prevBtn,
			nextBtn, commentBtn, likeBtn, shareBtn;
	private LinearLayout loadinglayout, distanceLayout;
	private ImageView loadingView, distanceTimeView;
	/**
	 * Length of the voice track in ms, or 0 when the player failed.
	 */
	private int totalDuration;
	private BadgeView commentCountView;
	private String finalFileName;
	private AlertDialog mDialog, mDialog_report, mDialog_del, mDialog_post;
	/**
	 * True only while the user drags the seek bar; it lets drag-driven page changes move the
	 * player too.
	 */
	private boolean isMoveSeek;
	/**
	 * isLiked is 1 for liked and 0 otherwise; currentImageId is passed to the comment screen.
	 */
	private int isLiked, currentImageId;

	private RelativeLayout layoutNav, layoutPlay;
	/**
	 * Whether the play and nav bars are visible; prev/next visibility is only recalculated while
	 * this is true.
	 */
	private boolean isShowed;
	private PhotoView currentPhoto;

	private LocationListener mLocationListener;
	private String mProviderName; // 位置提供器
	private LocationManager mLocationManager; // 定位管理器
	/**
	 * Filled in connectLocation and by later location updates; read by the worker thread in
	 * loadDistance.
	 */
	private Location lastKnownLocation = null; // 最后一次定位信息

	/**
	 * Receives distance results from loadDistance; what is the distance in whole km, or -1 when
	 * none can be shown.
	 */
	private Handler mHandler;
	private Animation mShowAction = null, mHiddenAction = null,
			mNavShowAction = null, mNavHiddenAction = null;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions displayOptions;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = (AppContext) this.getApplication();
		setContentView(R.layout.activity_showtrip);
		isMoveSeek = false;
		// Anything other than 1 means normal mode.
		isPreview = getIntent().getIntExtra("Preview", 0);
		backBtn = (ImageButton) findViewById(R.id.left_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The timer is cancelled before release so its task does not touch a released
				// player.
				if (mTimer != null)
					mTimer.cancel();
				synchronized (ShowTripActivity.this) {
					if (mMediaPlayer != null) {
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
				}
				ShowTripActivity.this.finish();
			}
		});
		commentBtn = (ImageButton) findViewById(R.id.comment_btn);
		commentBtn.setOnClickListener(commentlistener);
		moreBtn = (ImageButton) findViewById(R.id.more_btn);
		moreBtn.setOnClickListener(morelistener);
		commentCountView = (BadgeView) findViewById(R.id.comment_num);
		commentCountView.setVisibility(View.GONE);
		shareBtn = (ImageButton) findViewById(R.id.navi_share);
		shareBtn.setOnClickListener(sharelistener);
		distanceLayout = (LinearLayout) findViewById(R.id.layout_distance);
		distanceLayout.setOnClickListener(maplistener);
		loadingView = (ImageView) findViewById(R.id.loading);
		loadinglayout = (LinearLayout) findViewById(R.id.layout_loading);
		distanceView = (TextView) findViewById(R.id.distance);
		distanceView.setText("0 km");
		distanceTimeView = (ImageView) findViewById(R.id.ic_distance);
		distanceTimeView.setVisibility(View.GONE);
		dateView = (TextView) findViewById(R.id.photo_date);
		titleView = (TextView) findViewById(R.id.show_title_text);
		// 判断显示模式
		if (1 == isPreview) {
			this.selected = (ArrayList<Image>) getIntent().getSerializableExtra(
					"selected");
			this.currentImageId = selected.get(0).getImageId();
			this.action = (ArrayList<PlayAction>) getIntent()
					.getSerializableExtra("action");
			this.finalFileName = getIntent().getStringExtra("voice");
			titleView.setText(mContext.getResources().getString(
					R.string.preview_text));
			titleView.setVisibility(View.VISIBLE);
			// All data is already in hand here; in normal mode init runs instead at the end of
			// loadAction.
			this.init();
			editBtn = (ImageButton) findViewById(R.id.edit_btn);
			editBtn.setVisibility(View.GONE);
			likeBtn = (ImageButton) findViewById(R.id.like_btn);
			likeBtn.setVisibility(View.GONE);
			commentBtn.setVisibility(View.GONE);
			moreBtn.setVisibility(View.GONE);
			shareBtn.setVisibility(View.GONE);
		} else {
			// Empty lists that the async callbacks fill before init runs.
			selected = new ArrayList<Image>();
			action = new ArrayList<PlayAction>();
			mTrip = (Trips) getIntent().getSerializableExtra("Trip");
			editBtn = (ImageButton) findViewById(R.id.edit_btn);
			likeBtn = (ImageButton) findViewById(R.id.like_btn);
			// loadData starts the image, voice, action chain; isLiked asks for the like state in
			// parallel.
			loadData();
			isLiked();
			// 拥有此行程编辑权限
			if (mContext.getLoginUid().equals(mTrip.getUserId())) {
				editBtn.setVisibility(View.VISIBLE);
				editBtn.setOnClickListener(editlistener);
				likeBtn.setVisibility(View.VISIBLE);
				likeBtn.setOnClickListener(likelistener);
			} else {
				likeBtn.setVisibility(View.VISIBLE);
				likeBtn.setOnClickListener(likelistener);
			}
		}

		// Runs on the main thread. For example a distance of 12500 m arrives as what = 12 and
		// shows "12km"; -1 shows only the date icon.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == -1) {
					distanceTimeView.setVisibility(View.VISIBLE);
					distanceTimeView.setImageResource(R.drawable.ic_datetime);
					distanceView.setVisibility(View.GONE);
				} else {
					distanceView.setText(msg.what + "km");
					distanceView.setVisibility(View.VISIBLE);
					distanceTimeView.setVisibility(View.VISIBLE);
					distanceTimeView.setImageResource(R.drawable.ic_distance);
				}
			}
		};

		// Show slides the play bar up from one of its own heights below; the nav animations slide
		// the top bar from one height above; the hidden ones reverse these, each over 500 ms.
		mShowAction = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		mShowAction.setDuration(500);
		mHiddenAction = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		mHiddenAction.setDuration(500);
		mNavShowAction = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		mNavShowAction.setDuration(500);
		mNavHiddenAction = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f);
		mNavHiddenAction.setDuration(500);
		isShowed = true;
		layoutPlay = (RelativeLayout) findViewById(R.id.layout_play);
		layoutNav = (RelativeLayout) findViewById(R.id.grid_nav_layout);
		// Only builds the listener; connectLocation in onStart registers it.
		initLocation();
		
		// Options for the pager images: dark placeholder while loading, on empty URI and on
		// failure, disc cache, exact scaling and 300 ms fade-in.
		displayOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_pic_dark)
		.showImageOnFail(R.drawable.default_pic_dark)
		.resetViewBeforeLoading(true).cacheOnDisc(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.showImageOnLoading(R.drawable.default_pic_dark)
		.displayer(new FadeInBitmapDisplayer(300)).build();
	}

	/**
	 * Builds the pager, wires the playback controls, prepares the player and sets the seek bar and
	 * time labels. selected, action and finalFileName must be set before it runs.
	 */
	public void init() {
		this.viewPager = (ViewPager) findViewById(R.id.showview);
		// Consuming every touch stops the user swiping; pages change only through setCurrentItem
		// from buttons, the timer or the seek bar.
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		PagerAdapter p = new PhotoPagerAdapter(selected);
		this.viewPager.setAdapter(p);
		this.viewPager.setOnPageChangeListener(pagerlistener);
		playSoundBtn = (ImageButton) findViewById(R.id.browse_btn);
		playSoundBtn.setOnClickListener(soundplay);
		prevBtn = (ImageButton) findViewById(R.id.pre_btn);
		prevBtn.setOnClickListener(this.prevlistener);
		nextBtn = (ImageButton) findViewById(R.id.next_btn);
		nextBtn.setOnClickListener(this.nextlistener);
		// With one photo or none both arrows are hidden; otherwise prev is hidden on the first
		// page.
		if (selected.size() <= 1) {
			prevBtn.setVisibility(View.GONE);
			nextBtn.setVisibility(View.GONE);
		} else {
			if (currentPosition == 0) {
				prevBtn.setVisibility(View.GONE);
			}
		}
		seekbar = (SeekBar) findViewById(R.id.play_progress);
		seekbar.setOnSeekBarChangeListener(new MySeekbar());
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnErrorListener(new PlayerErrorListener());

		try {
			mMediaPlayer.setDataSource(finalFileName);
			// On completion the player is stopped and prepared again, actionIndex reset, and the
			// seek bar pinned at the end, so the next play sees progress equal to totalDuration
			// and restarts from zero.
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					if (mTimer != null) {
						mTimer.cancel();
					}
					mMediaPlayer.stop();
					actionIndex = 0;
					mPlayState = MediaPlayState.PREPARE;
					seekbar.setProgress(totalDuration);
					try {
						mMediaPlayer.prepare();
						playSoundBtn
								.setBackgroundResource(R.drawable.btn_browse_play);
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			// prepare is synchronous; if it throws an IOException the player is released and left
			// null, and the track counts as 0 ms.
			mMediaPlayer.prepare();
			mPlayState = MediaPlayState.PREPARE;
			seekbar.setMax(mMediaPlayer.getDuration());
		} catch (IOException e) {
			e.printStackTrace();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		totalDuration = mMediaPlayer == null ? 0 : mMediaPlayer.getDuration();
		totalTime = (TextView) findViewById(R.id.totaltime);
		totalTime.setText("00:00");
		leftTime = (TextView) findViewById(R.id.lefttime);
		// Example: 125000 ms gives 2 min and 5 s, shown as "-02:05"; minutes are not capped, so an
		// hour shows "60:00".
		int minute = (totalDuration / 1000) / 60;
		int second = (totalDuration / 1000) % 60;
		String min = "", s = "";
		if (minute >= 10) {
			min = String.valueOf(minute);
		} else {
			min = "0" + minute;
		}
		if (second >= 10) {
			s = String.valueOf(second);
		} else {
			s = "0" + second;
		}
		leftTime.setText("-" + min + ":" + s);
		// Only normal mode has a trip for the comment badge and loads date and distance for the
		// first photo.
		if (this.isPreview == 0) {
			if (mTrip.getCommentCount() > 0) {
				commentCountView.setVisibility(View.VISIBLE);
				commentCountView.setText(String.valueOf(mTrip.getCommentCount()));
			}
			if (selected.size() > 0) {
				dateView.setText(selected.get(0).getDateTime());
				loadDistance();
			}
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Paired with removeUpdates in onStop, so location updates run only while the screen is
		// visible.
		connectLocation();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}	
	
	@Override
	public void onStop(){
		super.onStop();
		// Unregisters the listener that connectLocation registered in onStart.
		mLocationManager.removeUpdates(mLocationListener);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Same teardown as the back paths; the lock matches the one in the timer task, so release
		// cannot happen in the middle of a task run.
		if (mTimer != null)
			mTimer.cancel();
		synchronized (this) {
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}

	/**
	 * Steps back one page and seeks the player to where that page starts. Example: going to page 2
	 * seeks to action[1]'s time; going to page 0 seeks to 0.
	 */
	private View.OnClickListener prevlistener = new View.OnClickListener() {
		public void onClick(View v) {
			// Clamps at the first page and hides prev there.
			if (currentPosition - 1 <= 0) {
				viewPager.setCurrentItem(0);
				currentPosition = 0;
				prevBtn.setVisibility(View.GONE);
			} else {
				currentPosition--;
				viewPager.setCurrentItem(currentPosition);
			}
			// After stepping back there is always a next page, so next is shown again.
			if (nextBtn.getVisibility() == View.GONE) {
				nextBtn.setVisibility(View.VISIBLE);
			}

			if (currentPosition > 0) {
				if (action.size() > 0) {
					// Action currentPosition-1 marks the start time of the page now shown.
					Actions actor = (Actions) action.get(currentPosition - 1);
					if (mMediaPlayer != null)
						mMediaPlayer.seekTo((int) actor.getTime());
					seekbar.setProgress((int) actor.getTime());
					actionIndex = currentPosition - 1;
					updateDuration((int) actor.getTime(),
							(int) (totalDuration - actor.getTime()));
				}
			} else {
				if (mMediaPlayer != null)
					mMediaPlayer.seekTo(0);
				seekbar.setProgress(0);
				actionIndex = 0;
				updateDuration(0, totalDuration);
			}
		}
	};

	private View.OnClickListener nextlistener = new View.OnClickListener() {
		public void onClick(View v) {
			// Moves on only when another page exists, and hides next on reaching the last one.
			if ((currentPosition + 1) < selected.size()) {
				currentPosition++;
				viewPager.setCurrentItem(currentPosition);
				prevBtn.setVisibility(View.VISIBLE);
				if (currentPosition >= selected.size() - 1) {
					nextBtn.setVisibility(View.GONE);
				}

				if (currentPosition > 0) {
					// Bound check so a page with no matching action leaves the player where it is.
					if (action.size() > 0
							&& (currentPosition - 1) < action.size()) {
						Actions actor = (Actions) action
								.get(currentPosition - 1);
						if (mMediaPlayer != null)
							mMediaPlayer.seekTo((int) actor.getTime());
						seekbar.setProgress((int) actor.getTime());
						actionIndex = currentPosition - 1;
						updateDuration((int) actor.getTime(),
								(int) (totalDuration - actor.getTime()));
					}
				} else {
					if (mMediaPlayer != null)
						mMediaPlayer.seekTo(0);
					seekbar.setProgress(0);
					actionIndex = 0;
					updateDuration(0, totalDuration);
				}
			}
		}
	};

	private View.OnClickListener likelistener = new View.OnClickListener() {
		public void onClick(View v) {
			likeTrips();
		}
	};

	private View.OnClickListener sharelistener = new View.OnClickListener() {
		public void onClick(View v) {
			// The "*" in the share text resource is replaced by the trip name, and the trip's web
			// link built from its sync key is appended.
			String info = (mContext.getResources().getString(R.string.share_trip_text))
					+ " http://service.example/web/trip.cfm?trip_id="
					+ mTrip.getSyncKey();
			info = info.replace("*", mTrip.getName());
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain"); // 纯文本
			intent.putExtra(Intent.EXTRA_SUBJECT,
					mContext.getResources().getString(R.string.share_title));
			intent.putExtra(android.content.Intent.EXTRA_TEXT, info);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, mContext.getResources()
					.getString(R.string.share_text)));
		}
	};

	private View.OnClickListener maplistener = new View.OnClickListener() {
		public void onClick(View v) {
			// A latitude or longitude of 0 is taken as "no position", so the map opens only for
			// photos with both set and when Tools.checkGoogleService allows it.
			if (currentPosition < selected.size()
					&& selected.get(currentPosition).getLat() != 0
					&& selected.get(currentPosition).getLng() != 0) {
				// 检查是否安装Google Play服务
				if (Tools.checkGoogleService(mContext)) {
					Intent it = new Intent(ShowTripActivity.this,
							LocationMapActivity.class);
					Bundle bundler = new Bundle();
					bundler.putDouble("lat",
							selected.get(currentPosition).getLat());
					bundler.putDouble("lon",
							selected.get(currentPosition).getLng());
					it.putExtras(bundler);
					startActivity(it);
				}
			}
		}
	};

	private View.OnClickListener commentlistener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent it = new Intent(ShowTripActivity.this, CommentActivity.class);
			Bundle bundler = new Bundle();
			// The comment screen gets the trip, the current like state and the id of the photo on
			// screen.
			bundler.putSerializable("Trips", mTrip);
			bundler.putInt("isLiked", isLiked);
			bundler.putInt("imageId", currentImageId);
			it.putExtras(bundler);
			startActivity(it);
		}
	};

	private View.OnClickListener editlistener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent it = new Intent(ShowTripActivity.this, SaveTripActivity.class);
			it.putExtra("Trips", mTrip);
			startActivity(it);
		}
	};

	private ViewPager.OnPageChangeListener pagerlistener = new ViewPager.OnPageChangeListener() {
		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		// Updates the page index, date, image id and distance for the new page; during a seek-bar
		// drag it also moves the player to that page's start.
		public void onPageSelected(int position) {
			Log.e(TAG, "page selected" + position);
			// Works because the adapter sets each PhotoView's id to its position.
			currentPhoto = (PhotoView) viewPager.findViewById(position);
			currentPosition = position;
			if (isShowed) {
				if (position == 0) {
					prevBtn.setVisibility(View.GONE);
				} else {
					prevBtn.setVisibility(View.VISIBLE);
				}
				if (position == selected.size() - 1) {
					nextBtn.setVisibility(View.GONE);
				} else {
					nextBtn.setVisibility(View.VISIBLE);
				}
			}
			dateView.setText(selected.get(position).getDateTime());
			// Clears the old distance until the worker thread posts the new one.
			distanceView.setText("");
			currentImageId = selected.get(position).getImageId();
			loadDistance();
			// 拖动时
			if (isMoveSeek) {
				if (currentPosition > 0) {
					if (action.size() > 0) {
						Actions actor = (Actions) action
								.get(currentPosition - 1);
						if (mMediaPlayer != null)
							mMediaPlayer.seekTo((int) actor.getTime());
						seekbar.setProgress((int) actor.getTime());
						actionIndex = currentPosition - 1;
						updateDuration((int) actor.getTime(),
								(int) (totalDuration - actor.getTime()));
					}
				} else {
					if (mMediaPlayer != null)
						mMediaPlayer.seekTo(0);
					seekbar.setProgress(0);
					actionIndex = 0;
					updateDuration(0, totalDuration);
				}
			}
		}
	};

	private View.OnClickListener soundplay = new View.OnClickListener() {
		public void onClick(View v) {
			// STOPPED or PREPARE start playback, PAUSED resumes, PLAYING pauses; the button icon
			// follows the state.
			if (mPlayState == MediaPlayState.STOPPED
					|| mPlayState == MediaPlayState.PREPARE) {
				startPlay();
				playSoundBtn.setBackgroundResource(R.drawable.btn_pause);
				mPlayState = MediaPlayState.PLAYING;
			} else if (mPlayState == MediaPlayState.PAUSED) {
				// 继续播放声音
				if (mMediaPlayer != null) {
					mMediaPlayer.start();
				}
				mPlayState = MediaPlayState.PLAYING;
				playSoundBtn.setBackgroundResource(R.drawable.btn_pause);
			} else if (mPlayState == MediaPlayState.PLAYING) {
				if (mMediaPlayer != null) {
					mMediaPlayer.pause();
				}
				mPlayState = MediaPlayState.PAUSED;
				playSoundBtn.setBackgroundResource(R.drawable.btn_browse_play);
			}
		}
	};

	/**
	 * Starts the player from the seek bar's position, restores the page, and starts a Timer that
	 * polls the player every 1 ms to fire page actions and update the labels.
	 */
	public void startPlay() {
		if (mMediaPlayer == null)
			return;
		try {
			// From PREPARE the player is already prepared by init or the completion listener.
			if (MediaPlayState.STOPPED == mPlayState) {
				mMediaPlayer.prepare();
			}
			mMediaPlayer.start();
			viewPager.setCurrentItem(currentPosition);
			// Progress at the end, as set on completion, restarts from the beginning. Example:
			// total 90000, progress 90000 gives progress 0 and page 0.
			if ((totalDuration - seekbar.getProgress()) <= 0) {
				seekbar.setProgress(0);
				viewPager.setCurrentItem(0);
			}
			updateDuration(seekbar.getProgress(), totalDuration
					- seekbar.getProgress());
			// The seek bar is the source of position, so a drag or a prev/next jump made while
			// stopped or paused is applied here.
			mMediaPlayer.seekTo(seekbar.getProgress());

			// A new Timer per start; completion cancels it, but pause leaves it running and the
			// task just skips while PAUSED.
			mTimer = new Timer();
			mTimerTask = new TimerTask() {
				public void run() {
					synchronized (ShowTripActivity.this) {
						// Shares the activity lock with the release paths, and skips while PAUSED
						// so the labels stay frozen.
						if (mMediaPlayer != null && mPlayState != MediaPlayState.PAUSED) {
							seekbar.setProgress(mMediaPlayer
									.getCurrentPosition());
							int time = mMediaPlayer.getCurrentPosition();
							int left = totalDuration - time;
							if (action.size() > 0) {
								Actions actor = (Actions) action
										.get(actionIndex);
								// An action fires when the player is within 100 ms of its time.
								// Example: an action at 5000 ms matches on the first tick at or
								// after 4900 ms; actionIndex then advances so the next ticks
								// compare against the next action.
								if (Math.abs(actor.getTime() - time) <= 100L) {
									// A Page action's value is the page index to show.
									if (actor.getType().equals("Page")) {
										currentPosition = Integer
												.valueOf(actor.getValue());
									}
									// actionIndex never passes the last entry.
									if (actionIndex < action.size() - 1) {
										actionIndex++;
									}
									// what 1 makes the main-thread handler show currentPosition;
									// -1 only updates the time labels.
									handler.obtainMessage(1, time, left, actor)
											.sendToTarget();
								} else {
									handler.obtainMessage(-1, time, left, null)
											.sendToTarget();
								}
							} else {
								handler.obtainMessage(-1, time, left, null)
										.sendToTarget();
							}
						}
					}
				}
			};
			mTimer.schedule(mTimerTask, 0, 1);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back releases the player like the back button; super then handles the key as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mTimer != null) {
				mTimer.cancel();
			}
			synchronized (this) {
				if (mMediaPlayer != null) {
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created on the main thread with the activity, so it can touch views for the timer task.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Applies the page that the timer task stored in currentPosition, and fixes the arrows
			// while the bars are shown.
			if (1 == msg.what) {
				viewPager.setCurrentItem(currentPosition);
				if (isShowed) {
					if (currentPosition <= 0) {
						prevBtn.setVisibility(View.GONE);
					} else {
						prevBtn.setVisibility(View.VISIBLE);
					}
					if ((currentPosition + 1) < selected.size()) {
						nextBtn.setVisibility(View.VISIBLE);
					} else {
						nextBtn.setVisibility(View.GONE);
					}
				}
			}
			updateDuration(msg.arg1, msg.arg2);
		}
	};

	/**
	 * Formats elapsed time and remaining time as mm:ss. Example: 65000 and 25000 ms show "01:05"
	 * and "-00:25".
	 */
	private void updateDuration(int time, int lefttime) {
		int minute = (time / 1000) / 60;
		int second = (time / 1000) % 60;
		String min = "", sec = "";
		if (minute >= 10) {
			min = String.valueOf(minute);
		} else {
			min = "0" + minute;
		}
		if (second >= 10) {
			sec = String.valueOf(second);
		} else {
			sec = "0" + second;
		}
		totalTime.setText(min + ":" + sec);
		int left_minute = (lefttime / 1000) / 60;
		int left_second = (lefttime / 1000) % 60;
		String left_min = "", s = "";
		if (left_minute >= 10) {
			left_min = String.valueOf(left_minute);
		} else {
			left_min = "0" + left_minute;
		}
		if (left_second >= 10) {
			s = String.valueOf(left_second);
		} else {
			s = "0" + left_second;
		}
		leftTime.setText("-" + left_min + ":" + s);
	}

	/**
	 * Offline it shows a toast and nothing is loaded; online it shows the spinner, which stays up
	 * across the chain until loadAction answers or a step fails.
	 */
	private void loadData() {
		if (!Tools.isNetworkConnected(this)) {
			Toast.makeText(this,
					mContext.getResources().getString(R.string.network_tips_text),
					Toast.LENGTH_SHORT).show();
		} else {
			Tools.startLoading(mContext,loadingView,loadinglayout);
			loadImage();
		}
	}

	/** Get Images data */
	private void loadImage() {
		// Posts the trip key and turns each DATA entry into an Image. "imgid" is read both as the
		// string sync key and as the int id, and lat/lng are narrowed to float. loadVoice runs
		// even with zero images.
		String url = "http://service.example/trips.cfc?method=tripImages";
		RequestParams params = new RequestParams();
		params.put("tripid", mTrip.getSyncKey());
		HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
			public void onSuccess(String response) {
				try {
					JSONObject res = new JSONObject(response);
					if (res.getBoolean("SUCCESS")) {
						JSONArray lists = res.getJSONArray("DATA");
						int total = lists.length();
						if (total > 0) {
							for (int i = 0; i < total; i++) {
								Image image = new Image();
								JSONObject imageJson = lists.getJSONObject(i);
								String imageKey = imageJson
										.getString("imgid");
								image.setSyncKey(imageKey);
								String url = imageJson
										.getString("source");
								image.setSourcePath(url);
								double lat = imageJson
										.getDouble("latitude");
								image.setLat((float) lat);
								double lng = imageJson
										.getDouble("longitude");
								image.setLng((float) lng);
								String created = imageJson
										.getString("created");
								image.setDateTime(created);
								int width = imageJson
										.getInt("width");
								image.setWidth(width);
								int height = imageJson
										.getInt("height");
								image.setHeight(height);
								int imgId = imageJson
										.getInt("imgid");
								image.setImageId(imgId);
								selected.add(image);
							}
						}
						// The first photo's id is used until a page change updates it.
						if (selected.size() > 0) {
							currentImageId = selected.get(0).getImageId();
						}
						loadVoice();
					} else {
						Tools.stopLoading(mContext,loadingView,loadinglayout);
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.load_data_failed_text),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Tools.stopLoading(mContext,loadingView,loadinglayout);
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.load_data_failed_text),
							Toast.LENGTH_SHORT).show();
				}
			}

			public void onFailure(Throwable error, String content) {
				Tools.stopLoading(mContext,loadingView,loadinglayout);
			}
		});
	}

	/** Get Action data */
	private void loadAction() {
		// Keeps only Page actions and converts Time from seconds to ms, for example 2.5 gives
		// 2500. init runs only when SUCCESS is true, so on any other reply the pager is never
		// built.
		String url = "http://service.example/trips.cfc?method=tripActions";
		RequestParams params = new RequestParams();
		params.put("tripid", mTrip.getSyncKey());
		HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
			public void onSuccess(String response) {
				// The chain ends here, so the spinner stops at the start of any reply.
				Tools.stopLoading(mContext,loadingView,loadinglayout);
				try {
					JSONObject res = new JSONObject(response);
					if (res.getBoolean("SUCCESS")) {
						JSONArray lists = res.getJSONArray("DATA");
						int total = lists.length();
						if (total > 0) {
							for (int i = 0; i < total; i++) {
								Actions actor = new Actions();
								JSONObject actionJson = lists.getJSONObject(i);
								String type = actionJson
										.getString("Type");
								if (type.equals("Page")) {
									actor.setType(type);
									String tripKey = actionJson
											.getString("tripid");
									actor.setSyncKey(tripKey);
									String value = actionJson
											.getString("Value");
									actor.setValue(value);
									double time = actionJson
											.getDouble("Time");
									actor.setTime((long) (1000 * time));
									action.add(actor);
								}
							}
						}
						init();
					} else {
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.load_data_failed_text),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.load_data_failed_text),
							Toast.LENGTH_SHORT).show();
				}
			}

			public void onFailure(Throwable error, String content) {
				Tools.stopLoading(mContext,loadingView,loadinglayout);
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void loadVoice() {
		// The voice is cached as VOICE_MEIDA_DIR/<voice name>.amr. An existing file is reused;
		// otherwise it is downloaded, accepting only audio/amr, and written there. Both paths go
		// on to loadAction with finalFileName set.
		String fileName = mTrip.getVoiceName();
		File voiceFile = new File(AppConfig.VOICE_MEIDA_DIR + "/" + fileName + ".amr");
		if (voiceFile.exists()) {
			finalFileName = AppConfig.VOICE_MEIDA_DIR + "/" + fileName
					+ ".amr";
			loadAction();
		} else {
			String url = mTrip.getVoice();
			String[] allowedTypes = new String[] { "audio/amr" };
			HttpHandler.download(url, new BinaryHttpResponseHandler(
					allowedTypes) {
				public void onSuccess(byte[] fileData) {
					File file = new File(AppConfig.VOICE_MEIDA_DIR + "/"
							+ mTrip.getVoiceName() + ".amr");
					try {
						// Creates the cache folder on first use.
						File directory = file.getParentFile();
						if (!directory.exists()) {
							directory.mkdirs();
						}
						file.createNewFile();
						try {
							FileOutputStream fos = new FileOutputStream(
									AppConfig.VOICE_MEIDA_DIR + "/"
											+ mTrip.getVoiceName() + ".amr");
							try {
								fos.write(fileData);
							} finally {
								fos.close();
							}
							finalFileName = AppConfig.VOICE_MEIDA_DIR + "/"
									+ mTrip.getVoiceName() + ".amr";
							loadAction();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							// Write errors go through the same handler as a failed download:
							// spinner stopped and toast shown.
							onFailure(e, null);
						} catch (IOException e) {
							e.printStackTrace();
							onFailure(e, null);
						}
					} catch (IOException e) {
						e.printStackTrace();
						onFailure(e, null);
					}
				}

				public void onFailure(Throwable error, String content) {
					Tools.stopLoading(mContext,loadingView,loadinglayout);
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.load_data_failed_text),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/** like Trips */
	public void likeTrips() {
		// Refreshes login info first; a guest is sent to the login screen. Otherwise state and
		// icon flip at once, before the request.
		mContext.initLoginInfo();
		// 判断是否登录
		if (!mContext.isLogin()) {
			Bundle bundle = new Bundle();
			Intent it = new Intent(this, LoginActivity.class);
			it.putExtras(bundle);
			startActivity(it);
		} else {
			String url = "http://service.example/trips.cfc?method=addLike";
			RequestParams params = new RequestParams();
			params.put("userid", mContext.getLoginUid());
			params.put("tripid", mTrip.getSyncKey());
			// The request carries the new state: "NO" when it was liked, "YES" when it was not.
			if (isLiked == 1) {
				params.put("liked", "NO");
			} else {
				params.put("liked", "YES");
			}
			if (isLiked == 1) {
				likeBtn.setBackgroundResource(R.drawable.btn_navi_like);
				isLiked = 0;
			} else {
				likeBtn.setBackgroundResource(R.drawable.btn_navi_liked);
				isLiked = 1;
			}
			HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
				public void onSuccess(String response) {
					try {
						JSONObject res = new JSONObject(response);
						if (!res.getBoolean("SUCCESS")) {
							Toast.makeText(
									mContext,
									mContext.getResources().getString(
											R.string.like_failed_text),
									Toast.LENGTH_SHORT).show();
							// Reuses onFailure so a refusal from the server undoes the flip.
							onFailure(null, response);
						}
					} catch (JSONException e) {
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.like_failed_text),
								Toast.LENGTH_SHORT).show();
					}
				}

				public void onFailure(Throwable error, String content) {
					// the server did not save it: the like state and icon go back
					isLiked = 1 - isLiked;
					likeBtn.setBackgroundResource(isLiked == 1 ? R.drawable.btn_navi_liked : R.drawable.btn_navi_like);
				}
			});
		}
	}

	/** More Operation */
	public void moreTrip() {
		// Dialogs are built once and kept. Delete needs two confirmations: the first item opens
		// the sure/not sure dialog, and only "sure" calls delTrips.
		if (mDialog == null) {
			mDialog = new AlertDialog.Builder(this)
					.setItems(
							new String[] {
									mContext.getResources().getString(
											R.string.delete_tips_text),
									mContext.getResources().getString(
											R.string.cancel_text) },
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										if (mDialog_del == null) {
											mDialog_del = new AlertDialog.Builder(
													ShowTripActivity.this)
													.setItems(
															new String[] {
																	mContext.getResources().getString(
																			R.string.sure_text),
																	mContext.getResources().getString(
																			R.string.no_sure_text) },
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	if (which == 0) {
																		delTrips();
																	}
																}
															})
													.setTitle(
															mContext.getResources().getString(
																	R.string.delete_tips_text))
													.create();
										}
										if (!mDialog_del.isShowing()) {
											mDialog_del.show();
										}
									} else {
										mDialog.dismiss();
									}
								}
							})
					.setTitle(
							mContext.getResources().getString(
									R.string.more_opration_text)).create();
		}
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	/** Report Trips */
	public void reportTrip() {
		// Same two-step dialog as moreTrip, ending in postTrips.
		if (mDialog_report == null) {
			mDialog_report = new AlertDialog.Builder(this)
					.setItems(
							new String[] {
									mContext.getResources().getString(
											R.string.report_text),
									mContext.getResources().getString(
											R.string.cancel_text) },
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										if (mDialog_post == null) {
											mDialog_post = new AlertDialog.Builder(
													ShowTripActivity.this)
													.setItems(
															new String[] {
																	mContext.getResources().getString(
																			R.string.sure_text),
																	mContext.getResources().getString(
																			R.string.no_sure_text) },
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	if (which == 0) {
																		postTrips();
																	}
																}
															})
													.setTitle(
															mContext.getResources().getString(
																	R.string.report_tips_text))
													.create();
										}
										if (!mDialog_post.isShowing()) {
											mDialog_post.show();
										}
									} else {
										mDialog_report.dismiss();
									}
								}
							})
					.setTitle(
							mContext.getResources().getString(
									R.string.more_opration_text)).create();
		}
		if (!mDialog_report.isShowing()) {
			mDialog_report.show();
		}
	}

	/** delete a trip action */
	public void delTrips() {
		// Sends the logged-in user id with the trip key; success closes the screen. onFailure does
		// nothing, so a network error gives no feedback.
		if (!Tools.isNetworkConnected(mContext)) {
			Toast.makeText(mContext,
					mContext.getResources().getString(R.string.network_tips_text),
					Toast.LENGTH_SHORT).show();
		} else {
			String url = "http://service.example/trips.cfc?method=delTrip";
			RequestParams params = new RequestParams();
			params.put("userid", mContext.getLoginUid());
			params.put("tripid", mTrip.getSyncKey());
			HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
				public void onSuccess(String response) {
					try {
						JSONObject res = new JSONObject(response);
						if (res.getBoolean("SUCCESS")) {
							Toast.makeText(
									mContext,
									mContext.getResources().getString(
											R.string.delete_success_text),
									Toast.LENGTH_SHORT).show();
							ShowTripActivity.this.finish();
						} else {
							Toast.makeText(
									mContext,
									mContext.getResources().getString(
											R.string.delete_failed_text),
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.load_data_failed_text),
								Toast.LENGTH_SHORT).show();
					}
				}

				public void onFailure(Throwable error, String content) {

				}
			});
		}
	}

	/** report a trip action */
	public void postTrips() {
		if (!Tools.isNetworkConnected(mContext)) {
			Toast.makeText(mContext,
					mContext.getResources().getString(R.string.network_tips_text),
					Toast.LENGTH_SHORT).show();
		} else {
			String url = "http://service.example/trips.cfc?method=reportTrip";
			RequestParams params = new RequestParams();
			// Sends the trip owner's user id with the trip key.
			params.put("userid", mTrip.getUserId());
			params.put("tripid", mTrip.getSyncKey());
			HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
				public void onSuccess(String response) {
					try {
						JSONObject res = new JSONObject(response);
						if (res.getBoolean("SUCCESS")) {
							Toast.makeText(
									mContext,
									mContext.getResources().getString(
											R.string.report_text),
									Toast.LENGTH_SHORT).show();
							ShowTripActivity.this.finish();
						} else {
							Toast.makeText(
									mContext,
									mContext.getResources().getString(
											R.string.report_failed_text),
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.report_failed_text),
								Toast.LENGTH_SHORT).show();
					}
				}

				public void onFailure(Throwable error, String content) {

				}
			});
		}
	}

	/** isLiked action */
	public void isLiked() {
		// The reply's SUCCESS flag is read as the like state itself; parse or network errors leave
		// isLiked at its default of 0 and the icon unchanged.
		String url = "http://service.example/trips.cfc?method=isLiked";
		RequestParams params = new RequestParams();
		params.put("userid", mContext.getLoginUid());
		params.put("tripid", mTrip.getSyncKey());
		HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
			public void onSuccess(String response) {
				try {
					JSONObject res = new JSONObject(response);
					if (res.getBoolean("SUCCESS")) {
						isLiked = 1;
						likeBtn.setBackgroundResource(R.drawable.btn_navi_liked);
					} else {
						isLiked = 0;
						likeBtn.setBackgroundResource(R.drawable.btn_navi_like);
					}
				} catch (JSONException e) {
				}
			}

			public void onFailure(Throwable error, String content) {

			}
		});
	}

	/**
	 * Gets the location service and builds a listener that keeps the newest non-null fix in
	 * lastKnownLocation.
	 */
	public void initLocation() {
		// 获取位置管理服务
		this.mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		this.mLocationListener = new LocationListener() {
			public void onLocationChanged(Location loc) {
				if (loc != null) {
					lastKnownLocation = loc;
				}
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
	}

	/**
	 * GPS alone or network alone picks that provider; with both, GPS is tried first and network
	 * used if GPS has no last fix. With neither, no provider is chosen on first use and no updates
	 * are requested. Updates come at most every 1000 ms or 10 m.
	 */
	public void connectLocation() {
		boolean isGpsEnabled = Tools.isGPSProviderAvaliable(this);
		boolean isWIFIEnabled = Tools.isWIFIProviderAvaliable(this);

		if (isGpsEnabled && !isWIFIEnabled) {
			this.lastKnownLocation = this.mLocationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			mProviderName = LocationManager.GPS_PROVIDER;
		} else if (!isGpsEnabled && isWIFIEnabled) {
			this.lastKnownLocation = this.mLocationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			mProviderName = LocationManager.NETWORK_PROVIDER;
		} else if (isGpsEnabled && isWIFIEnabled) {
			this.lastKnownLocation = this.mLocationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			mProviderName = LocationManager.GPS_PROVIDER;
			if (this.lastKnownLocation == null) {
				this.lastKnownLocation = this.mLocationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				mProviderName = LocationManager.NETWORK_PROVIDER;
			}
		}

		if (!StringUtils.isEmpty(mProviderName)) {
			mLocationManager.requestLocationUpdates(mProviderName, 1000L, 10.0F,
					this.mLocationListener);
		}
	}

	/**
	 * Computes the distance from the last fix to the current photo on a worker thread and posts it
	 * to mHandler. The distance is in metres, truncated to whole km, so 999 m shows 0 km. A
	 * missing fix or a 0 coordinate posts -1.
	 */
	public void loadDistance() {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				if (lastKnownLocation != null
						&& selected.get(currentPosition).getLat() != 0
						&& selected.get(currentPosition).getLng() != 0) {
					Location location = new Location("");
					location.setLatitude(selected.get(currentPosition)
							.getLat());
					location.setLongitude(selected.get(currentPosition)
							.getLng());
					int distance = (int) lastKnownLocation
							.distanceTo(location);
					msg.what = distance / 1000;
					msg.obj = "ok";
				} else {
					msg.what = -1;
					msg.obj = "error";
				}
				mHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * While the user drags, maps the seek position to a page by scanning the actions, and leaves
	 * actionIndex on the action after the matching one so the timer waits for the next page.
	 */
	class MySeekbar implements SeekBar.OnSeekBarChangeListener {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (isMoveSeek) {
				int currentTime = progress;
				// 重置actionIndex
				actionIndex = 0;
				Iterator<PlayAction> iter = action.iterator();
				while (iter.hasNext()) {
					Actions actor = (Actions) iter.next();
					// Non-Page entries are skipped but still counted, keeping actionIndex in step
					// with the list.
					if (!"Page".equals(actor.getType())) {
						if (actionIndex < action.size() - 1) {
							actionIndex++;
						}
						continue;
					} else {
						// 多加判断第一张照片之前的音轨
						if (action.size() >= 1
								&& currentTime < ((Actions) action.get(0))
										.getTime()) {
							viewPager.setCurrentItem(0);
							prevBtn.setVisibility(View.GONE);
							break;
						}

						// The last action's segment runs up to one hour.
						int maxtime = 60 * 60 * 1000, currentItem = 0;
						if (actionIndex + 1 < action.size()) {
							maxtime = (int) ((Actions) action
									.get(actionIndex + 1)).getTime();
						}

						// Matches a position after this action's time and before the next one's.
						// Example: actions at 3000 (page 1) and 8000 (page 2). Progress 5000 shows
						// page 1 with actionIndex 1; progress 9000 shows page 2. A position
						// exactly equal to an action time matches nothing.
						if ((currentTime - actor.getTime()) > 0
								&& currentTime < maxtime) {
							currentItem = Integer.valueOf(actor.getValue());
							viewPager.setCurrentItem(currentItem);

							if (Integer.valueOf(actor.getValue()) > 0) {
								prevBtn.setVisibility(View.VISIBLE);
							} else {
								prevBtn.setVisibility(View.GONE);
							}

							if (Integer.valueOf(actor.getValue()) < (selected
									.size() - 1)) {
								nextBtn.setVisibility(View.VISIBLE);
							} else {
								nextBtn.setVisibility(View.GONE);
							}

							if (actionIndex < action.size() - 1) {
								actionIndex++;
							}
							break;
						}
						if (actionIndex < action.size() - 1) {
							actionIndex++;
						}
					}
				}
			}
		}

		/**
		 * A drag pauses a playing player, so resuming needs the play button.
		 */
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				mPlayState = MediaPlayState.PAUSED;
				playSoundBtn.setBackgroundResource(R.drawable.btn_browse_play);
			}
			isMoveSeek = true;
		}

		/**
		 * On release, the labels and player jump to the chosen position; isMoveSeek is cleared
		 * last so page changes during the drag were synced.
		 */
		public void onStopTrackingTouch(SeekBar seekBar) {
			updateDuration(seekbar.getProgress(), totalDuration
					- seekbar.getProgress());
			if (mMediaPlayer != null)
				mMediaPlayer.seekTo(seekbar.getProgress());
			isMoveSeek = false;
		}
	}

	/**
	 * The owner gets the delete menu; other users get the report menu.
	 */
	private View.OnClickListener morelistener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mTrip.getUserId().equals(mContext.getLoginUid())) {
				moreTrip();
			} else {
				reportTrip();
			}
		}
	};

	/**
	 * Orders images by orderId, highest first; for example 5 comes before 2, and equal ids compare
	 * as 0.
	 */
	Comparator<Image> comparator = new Comparator<Image>() {
		public int compare(Image s1, Image s2) {
			if (s1.getOrderId() != s2.getOrderId()) {
				return (s2.getOrderId() - s1.getOrderId());
			}
			return 0;
		}
	};

	// 内部类，实现播放错误监听
	public class PlayerErrorListener implements MediaPlayer.OnErrorListener {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			String whatDesc = "";
			switch (what) {
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
				whatDesc = "MEDIA_ERROR_UNKNOWN";
				break;

			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
				whatDesc = "MEDIA_ERROR_SERVER_DIED";
				break;

			default:
				whatDesc = Integer.toString(what);
				break;
			}

			return false;
		}
	}

	// Photo ViewPager Adapter
	private class PhotoPagerAdapter extends PagerAdapter {

		/**
		 * The same list object as the activity's selected, so getCount follows its size.
		 */
		private ArrayList<Image> listItem;
		private Bitmap loading;

		public PhotoPagerAdapter(ArrayList<Image> listItem) {
			this.listItem = listItem;
			loading = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.default_pic_dark);
		}

		@Override
		public int getCount() {
			return listItem.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {

			PhotoView photoView = new PhotoView(container.getContext());
			
			Image photo = listItem.get(position);
			String uri =photo.getSourcePath();
			
			if (!uri.contains("http")) {
				uri = "file://" + photo.getSourcePath();
			}
			imageLoader.displayImage(uri, photoView, displayOptions,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							// The failure reason is shown to the user as a short toast.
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
							Toast.makeText(ShowTripActivity.this, message,
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

						}

					});

			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// The id equals the position so onPageSelected can find this view.
			photoView.setId(position);
			// Tapping a photo toggles the play and nav bars.
			photoView.setOnPhotoTapListener(new PhotoTapListener());
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the PhotoView returned by instantiateItem.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

		/**
		 * Hides both bars and arrows with slide animations, or shows them again and restores the
		 * arrows for currentPosition.
		 */
		public void onPhotoTap(View view, float x, float y) {
			if (isShowed) {
				isShowed = false;
				layoutPlay.startAnimation(mHiddenAction);
				layoutPlay.setVisibility(View.GONE);
				layoutNav.startAnimation(mNavHiddenAction);
				layoutNav.setVisibility(View.GONE);
				nextBtn.setVisibility(View.GONE);
				prevBtn.setVisibility(View.GONE);
			} else {
				isShowed = true;
				layoutPlay.startAnimation(mShowAction);
				layoutPlay.setVisibility(View.VISIBLE);
				layoutNav.startAnimation(mNavShowAction);
				layoutNav.setVisibility(View.VISIBLE);
				if (currentPosition <= 0) {
					prevBtn.setVisibility(View.GONE);
				} else {
					prevBtn.setVisibility(View.VISIBLE);
				}
				if (currentPosition < (selected.size() - 1)) {
					nextBtn.setVisibility(View.VISIBLE);
				} else {
					nextBtn.setVisibility(View.GONE);
				}
			}
		}
	}
}

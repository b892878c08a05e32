/*
 * Settings screen, shown as a support-library fragment inside the main activity's sliding-menu
 * layout. onAttach stores the host activity, onCreate gets the application object from it, and
 * onCreateView inflates the layout and wires each row to a click listener, so all three must run
 * before any listener fires. A reminder check box mirrors the boolean "isRemind" in default shared
 * preferences, which defaults to true. The other rows open web pages, compose a feedback email,
 * log the user out, or clear caches on a worker thread that posts its outcome to a handler on the
 * UI thread.
 */
package com.quademex.tripshow.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;
import com.quademex.tripshow.MainActivity;
import com.quademex.tripshow.R;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.gallery.ImageFetcher;
import com.quademex.tripshow.util.Tools;

public class SettingActivity extends Fragment {
	
	/**
	 * Host activity captured in onAttach; onCreate reads its application object, so this must be
	 * set before onCreate runs.
	 */
	private Activity mActivity;
	/**
	 * Application instance used for login state, preferences, resources, the version name and
	 * cache clearing.
	 */
	private AppContext mContext;
	private Handler myHandler;
	private Button logout;
	private ImageView loadingView;
	private LinearLayout loadinglayout;
	/**
	 * Built anew on each successful cache clear, with 80 passed as its second argument.
	 */
	private ImageFetcher mImageFetcher;
	private ImageButton backBtn;
	private LinearLayout wifiSetting;
	private LinearLayout qaSetting;
	private LinearLayout clearSetting;
	private LinearLayout serviceSetting;
	private LinearLayout privateSetting;
	private LinearLayout feedbackSetting;
	private CheckBox mSettingRemindCheck;
	private ImageButton mSlideMenuBtn;

	private android.support.v4.app.Fragment mFragment;
	private SlidingMenu menu;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the app's application class to be AppContext; any other class makes this cast
		// throw ClassCastException.
		mContext = (AppContext) mActivity.getApplication();

		myHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					break;
				default:
					
				}
			}
		};

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_setting, null);

		backBtn = (ImageButton) view.findViewById(R.id.setting_left_menu);
		backBtn.setOnClickListener(backlistener);

		wifiSetting = (LinearLayout) view.findViewById(R.id.layout_wifi);
		wifiSetting.setOnClickListener(wifilistener);

		qaSetting = (LinearLayout) view.findViewById(R.id.layout_qa);
		qaSetting.setOnClickListener(qalistener);

		clearSetting = (LinearLayout) view.findViewById(R.id.layout_clear_cache);
		clearSetting.setOnClickListener(clearlistener);

		serviceSetting = (LinearLayout) view.findViewById(R.id.layout_service);
		serviceSetting.setOnClickListener(servicelistener);

		privateSetting = (LinearLayout) view.findViewById(R.id.layout_private);
		privateSetting.setOnClickListener(privatelistener);

		feedbackSetting = (LinearLayout) view.findViewById(R.id.layout_feedback);
		feedbackSetting.setOnClickListener(feedbacklistener);

		mSettingRemindCheck = (CheckBox) view.findViewById(R.id.setting_remind_check);
		// The saved value is applied before the listener below is attached, so restoring it does
		// not write the preference back.
		mSettingRemindCheck.setChecked(PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("isRemind", true));
		mSettingRemindCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.v("isChecked", isChecked+"");
				SharedPreferences mSharedPreferences=PreferenceManager.getDefaultSharedPreferences(mContext);
				Editor mEditor=mSharedPreferences.edit();
				mEditor.putBoolean("isRemind", isChecked);
				// commit writes synchronously, on the UI thread, before the callback returns.
				mEditor.commit();
			}
		});

		loadingView = (ImageView) view.findViewById(R.id.loading);
		loadinglayout = (LinearLayout) view.findViewById(R.id.layout_loading);

		logout = (Button) view.findViewById(R.id.logout_btn);
		logout.setOnClickListener(logoutlistener);
		
		// Shown only while the application reports a logged-in user; this is checked again each
		// time the view is created.
		if(mContext.isLogin()){
			logout.setVisibility(View.VISIBLE);
		}else{
			logout.setVisibility(View.GONE);
		}
		
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with the call in onPause so the analytics agent can track the time this screen is
		// in the foreground.
		MobclickAgent.onResume(mActivity);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mActivity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Opens the host's sliding menu; the cast requires the hosting activity to be a MainActivity.
	 */
	OnClickListener backlistener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			((MainActivity) getActivity()).getSlidingMenu().showMenu();
		}
	};

	OnClickListener wifilistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Toggling the check box lets its change listener store the new value
			boolean ischeck = mSettingRemindCheck.isChecked();
			mSettingRemindCheck.setChecked(!ischeck);
			PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("isRemind",!ischeck);
		}
	};

	OnClickListener qalistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Each web row hands a fixed page address to whichever app handles ACTION_VIEW; if no
			// app can handle it, startActivity throws ActivityNotFoundException.
			Uri uri = Uri.parse("http://site.example/web/faq.cfm");  
			startActivity(new Intent(Intent.ACTION_VIEW, uri));  
		}
	};
	
	OnClickListener servicelistener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Uri uri = Uri.parse("http://site.example/web/term.cfm");
			startActivity(new Intent(Intent.ACTION_VIEW, uri));  
		}
	};

	OnClickListener privatelistener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Uri uri = Uri.parse("http://site.example/web/privacy.cfm");  
			startActivity(new Intent(Intent.ACTION_VIEW, uri));  
		}
	};
	
	OnClickListener clearlistener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			clearAppCache(mActivity);
		}
	};
	
	OnClickListener feedbacklistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The subject joins the app name, the installed version name and the feedback string;
			// createChooser lets the user pick which app sends the message.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);  
			emailIntent.setType("plain/text");  
			emailIntent.putExtra(Intent.EXTRA_EMAIL,new String[] { "feedback@site.example" });  
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,"Tripshow Android" + mContext.getPackageInfo().versionName + mContext.getResources().getString(R.string.feedback_text));  
			emailIntent.putExtra(Intent.EXTRA_TEXT,mContext.getResources().getString(R.string.feedback_text));  
			startActivity(Intent.createChooser(emailIntent, mContext.getResources().getString(R.string.feedback_send_text)));
		}
	};
	
	OnClickListener logoutlistener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Clears the session first and hides the button, then restarts MainActivity with
			// FLAG_ACTIVITY_CLEAR_TOP, so activities above an existing MainActivity in the task
			// are finished.
			mContext.Logout();
			logout.setVisibility(View.GONE);
			Intent intent = new Intent(mActivity, MainActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			Toast.makeText(mContext, mContext.getResources().getString(R.string.logout_success_text), Toast.LENGTH_SHORT).show();
		}
	};
	
	// Clears the cache on a worker thread and reports the result back on the UI thread
	public void clearAppCache(final Activity activity) {
		final AppContext ac = (AppContext) activity.getApplication();
		// The spinner starts before the thread so it covers the whole operation; the handler stops
		// it whatever the result.
		Tools.startLoading(mContext, loadingView, loadinglayout);
		// Created on the calling thread, which is the UI thread when reached from a click, so
		// handleMessage may touch views.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Tools.stopLoading(mContext, loadingView, loadinglayout);
				// what is 1 only when ac.clearAppCache returned without throwing; on -1 the
				// spinner stops, but no toast appears and the image cache is left alone.
				if (msg.what == 1) {
					mImageFetcher = new ImageFetcher(mContext, 80);
					// The image cache is cleared here on the UI thread, only after the application
					// cache has been cleared in the background.
					mImageFetcher.clearCache();
					Toast.makeText(mContext,mContext.getResources().getString( R.string.clear_cache_success_text), Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// Any exception is caught, so the handler always receives a message and the
					// spinner always stops.
					ac.clearAppCache();
					msg.what = 1;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
}

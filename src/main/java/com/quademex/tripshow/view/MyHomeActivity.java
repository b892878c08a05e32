/*
 * Fragment that shows a profile header above a list of that user's trips. The host activity's
 * "Home" extra picks the mode. In mode 0 the header is built from the stored login info and trips
 * reload on each resume while logged in. In mode 1 the header starts empty, and each resume
 * fetches the profile with loadUserInfo and the trips with loadData. Both loaders post the
 * logged-in uid, parse the JSON reply into the shared user and tripslist fields, and update the
 * views. Tapping a row opens that trip, with the position shifted by one for the header.
 */
package com.quademex.tripshow.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.vgapp.tripshow.http.HttpHandler;
import com.quademex.tripshow.MainActivity;
import com.quademex.tripshow.R;
import com.quademex.tripshow.adapter.ListViewTripItemAdapter;
import com.quademex.tripshow.bean.Trips;
import com.quademex.tripshow.bean.UserInfo;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.media.BitmapManager;
import com.quademex.tripshow.util.Tools;
import com.quademex.tripshow.widget.CircleImageView;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHomeActivity extends Fragment {
	/**
	 * This is set in onAttach, which runs before onCreate reads the application and the intent
	 * from it.
	 */
	private Activity mActivity;
	private Fragment mFragment;
	private AppContext mContext;
	private UserInfo user;
	/**
	 * The adapter is built on this instance, and loadData clears and refills it in place so
	 * notifyDataSetChanged shows the new rows.
	 */
	private ArrayList<Trips> tripslist;
	private ListView tripsListView;
	private ListViewTripItemAdapter adapterTrip;
	private View mListViewHeader;
	private CircleImageView avatarView;
	private TextView userName;
	private ImageView sexImage;
	private Button editBtn;
	private ImageButton mSlideMenuBtn;
	private ImageView loadingView;
	private LinearLayout loadinglayout;
	/**
	 * The value comes from the "Home" extra and defaults to 0. onCreateView treats only 0 as the
	 * stored-profile mode, and onResume treats only 1 as the fetch-profile mode.
	 */
	private int homeType = 0;
	private SlidingMenu menu;
	private FinalBitmap fb;
	private Handler myHandler;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This needs mActivity, which onAttach has already set.
		mContext = (AppContext) mActivity.getApplication();
		fb = FinalBitmap.create(mContext);
		mContext.initLoginInfo();
		// If the extra is missing, the mode is 0.
		homeType=mActivity.getIntent().getIntExtra("Home", 0);
		tripslist = new ArrayList<Trips>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.activity_myhome, null);

		tripsListView = (ListView) view.findViewById(R.id.user_center_list);
		mSlideMenuBtn = (ImageButton)view.findViewById(R.id.left_menu);
		mSlideMenuBtn.setOnClickListener(showMenu);
		editBtn = (Button)view.findViewById(R.id.navi_edit_profile);
		editBtn.setOnClickListener(editlistener);
		loadingView = (ImageView) view.findViewById(R.id.loading);
		loadinglayout = (LinearLayout) view.findViewById(R.id.layout_loading);
		if(homeType == 0 ){
			mContext.initLoginInfo();
			user = mContext.getLoginInfo();
			tripslist = new ArrayList<Trips>();
			initUserView(inflater);
			
		}else if(tripsListView.getHeaderViewsCount() == 0){
			// header is filled in once the user info has been loaded
			mListViewHeader = inflater.inflate(R.layout.usercenter_header, null);
			userName = (TextView) mListViewHeader.findViewById(R.id.user_center_name);
			avatarView = (CircleImageView) mListViewHeader.findViewById(R.id.user_center_avatar);
			// The edit button is hidden in this mode; initUserView makes it visible in mode 0.
			editBtn.setVisibility(View.GONE);
			sexImage = (ImageView) mListViewHeader.findViewById(R.id.sex_ic);
			tripsListView.addHeaderView(mListViewHeader);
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
		
		// Both requests run at once with no order between them, so the trips may show before the
		// header is filled.
		if(1==homeType){
			loadUserInfo();
			loadData();
		}else if(mContext.isLogin()){
			loadData();
		}
		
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
	 * Without a network connection, only a toast is shown and loading never starts. On success,
	 * tripslist is replaced with the DATA array and the list is refreshed. If SUCCESS is false,
	 * the list is left unchanged and no message is shown. On failure, loading stops silently.
	 */
	private void loadData() {
		if(!Tools.isNetworkConnected(getActivity())){
			Toast.makeText(getActivity(), mContext.getResources().getString(R.string.network_tips_text), Toast.LENGTH_SHORT).show();
		}else{
			Tools.startLoading(mContext, loadingView, loadinglayout);
			String url = "http://api.example/trips.cfc?method=tripList";
			RequestParams params = new RequestParams();
			params.put("userid", mContext.getLoginUid());
			HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(String response) {
					Tools.stopLoading(mContext, loadingView, loadinglayout);
					try {
						JSONObject res = new JSONObject(response);
						if(res.getBoolean("SUCCESS")){
							JSONArray lists = res.getJSONArray("DATA");
							// Clearing before the loop makes the list match the latest reply; an
							// empty DATA array empties it.
							tripslist.clear();
							int total = lists.length();
							if(total>0){
								Trips trips;
								for(int i=0;i<total;i++){
									trips = new Trips();
									JSONObject tripsJson = lists.getJSONObject(i);
									String tripKey = tripsJson.getString("tripid");
									trips.setSyncKey(tripKey);

									String userid = tripsJson.getString("userid");
									trips.setUserId(userid);
									
									// duration comes in seconds, stored in milliseconds
									double duration = tripsJson.getDouble("duration");
									// For example, 2.5 becomes 2500. The int cast drops any
									// fraction below one millisecond.
									trips.setDurationTime((int)(duration*1000));

									String name = tripsJson.getString("name");
									trips.setName(name);

									String avatar = tripsJson.getString("avatar");
									trips.setAvatar(avatar);

									String coverimg = tripsJson.getString("coverimg");
									trips.setCover(coverimg);

									String ispublish = tripsJson.getString("ispublish");
									// Any value other than exactly "YES", including lowercase, is
									// stored as 0.
									if("YES".equals(ispublish)){
										trips.setIsPublic(1);
									}else{
										trips.setIsPublic(0);
									}
									
									tripsJson.getString("created");

									String voice = tripsJson.getString("voice");
									trips.setVoiceName(voice);

									String nickname = tripsJson.getString("nickname");
									trips.setNickname(nickname);

									String gender = tripsJson.getString("gender");
									trips.setGender(gender);

									int commentCount = tripsJson.getInt("comment_count");
									trips.setCommentCount(commentCount);

									int favCount = tripsJson.getInt("fav_count");
									trips.setFavCount(favCount);

									// The "voiceurl" key goes to setVoice, while "voice" above
									// goes to setVoiceName.
									String voiceurl = tripsJson.getString("voiceurl");
									trips.setVoice(voiceurl);

									String datetime = tripsJson.getString("created");
									trips.setDatetime(datetime);
									
									tripslist.add(trips);
								}
							}
							// This runs even for an empty array, so stale rows disappear from the
							// screen.
							loadView();
						} 
					} catch (JSONException e) {
						Toast.makeText(mContext, mContext.getResources().getString(R.string.load_data_failed_text), Toast.LENGTH_SHORT).show();
					}
					
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					Tools.stopLoading(mContext, loadingView, loadinglayout);
				}
			});
		}
		
		
	}
	
	/**
	 * The first call creates the adapter over the shared tripslist and attaches the row listener;
	 * later calls only notify it. The header has already been added in onCreateView before any
	 * adapter is set.
	 */
	public void loadView(){
		if(adapterTrip == null){
			adapterTrip = new ListViewTripItemAdapter(mContext, tripslist);
			tripsListView.setAdapter(adapterTrip);
			tripsListView.setOnItemClickListener(itemclick);
		}else{
			adapterTrip.notifyDataSetChanged();
		}
	}

	/**
	 * This fetches the profile for the logged-in uid and writes it into the header widgets that
	 * onCreateView created, so it must run after onCreateView, as onResume ensures. It does
	 * nothing visible on network failure; a SUCCESS false reply or bad JSON shows the load-failed
	 * toast.
	 */
	private void loadUserInfo() {
		if(!Tools.isNetworkConnected(getActivity())){
			Toast.makeText(getActivity(), mContext.getResources().getString(R.string.network_tips_text), Toast.LENGTH_SHORT).show();
		}else{
			String url = "http://api.example/user.cfc?method=getUser";
			RequestParams params = new RequestParams();
			params.put("userid", mContext.getLoginUid());
			HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
				
				@Override
				public void onSuccess(String response) {
					try {
						JSONObject res = new JSONObject(response);
						if(res.getBoolean("SUCCESS")){
							user = new UserInfo();
							JSONObject tripsJson = res.getJSONObject("DATA");
							String userid = tripsJson.getString("userid");
							user.setUid(userid);
							
							String nickname = tripsJson.getString("nickname");
							user.setName(nickname);

							String avatar = tripsJson.getString("avatar");
							user.setAvatar(avatar);

							String gender = tripsJson.getString("gender");
							user.setGender(gender);
							
							userName.setText(user.getName());
							// Any gender value other than "m" gets the female icon.
							if(user.getGender().equals("m")){
								sexImage.setImageResource(R.drawable.ic_male);
							}else{
								sexImage.setImageResource(R.drawable.ic_female);
							}
							
							// a local path is decoded directly, a remote one is downloaded
							if(!user.getAvatar().contains("http")){
								Bitmap bmp = BitmapFactory.decodeFile(user.getAvatar());
								avatarView.setImageBitmap(bmp);
							}else{
								 BitmapManager bimapManager = new BitmapManager();  
								 // The default avatar is decoded as the placeholder shown while
								 // loading, and 128 by 128 is passed as the requested size.
								 bimapManager.loadBitmap(user.getAvatar(),avatarView,BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_avatar),128,128);
							}
							// The header is normally added in onCreateView already; this adds it
							// only if the list has none.
							if(tripsListView.getHeaderViewsCount() == 0){
								tripsListView.addHeaderView(mListViewHeader);
							}
						} else {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.load_data_failed_text), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(mContext, mContext.getResources().getString(R.string.load_data_failed_text), Toast.LENGTH_SHORT).show();
					}
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
				}
			});
		}
		
	}
	
	/**
	 * This builds the header from the stored login info. The header-count check keeps repeated
	 * calls from stacking a second header. editBtn must already be assigned, which onCreateView
	 * does before calling this.
	 */
	public void initUserView(LayoutInflater inflater) {
		if(tripsListView.getHeaderViewsCount() == 0){
			mListViewHeader = inflater.inflate(R.layout.usercenter_header, null);
			userName = (TextView) mListViewHeader.findViewById(R.id.user_center_name);
			userName.setText(mContext.getLoginInfo().getName());
			avatarView = (CircleImageView) mListViewHeader.findViewById(R.id.user_center_avatar);
			editBtn.setVisibility(View.VISIBLE);
			sexImage = (ImageView) mListViewHeader.findViewById(R.id.sex_ic);
			if (mContext.getLoginInfo().getGender().equals("m")) {
				sexImage.setImageResource(R.drawable.ic_male);
			} else {
				sexImage.setImageResource(R.drawable.ic_female);
			}
			// An empty avatar uses the bundled default. Otherwise it uses the same
			// local-path-or-download rule as loadUserInfo.
			if("".equals(mContext.getLoginInfo().getAvatar().toString())){
				avatarView.setImageResource(R.drawable.default_avatar);
			}else{
				if(!mContext.getLoginInfo().getAvatar().contains("http")){
					Bitmap bmp = BitmapFactory.decodeFile(mContext.getLoginInfo().getAvatar());
					avatarView.setImageBitmap(bmp);
				}else{
					 BitmapManager bimapManager = new BitmapManager();  
					 bimapManager.loadBitmap(mContext.getLoginInfo().getAvatar(),avatarView,BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_avatar),128,128);
				}
			}
			tripsListView.addHeaderView(mListViewHeader);
		}
	}
	
	
	/**
	 * This assumes the host is MainActivity; any other host makes the cast throw
	 * ClassCastException.
	 */
	View.OnClickListener showMenu = new View.OnClickListener() {
		@Override
		public void onClick(View v) {  
			((MainActivity) getActivity()).getSlidingMenu().showMenu(); 
		}  
	};
	
	/**
	 * This opens FollowActivity for the logged-in uid with follow set to 1. The listener below
	 * differs only in passing 2.
	 */
	View.OnClickListener followerlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mActivity,FollowActivity.class);
			intent.putExtra("user_id", mContext.getLoginUid());
			intent.putExtra("follow", 1);
			startActivity(intent);
		}
	};
	
	View.OnClickListener followedlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mActivity,FollowActivity.class);
			intent.putExtra("user_id", mContext.getLoginUid());
			intent.putExtra("follow", 2);
			startActivity(intent);
			
		}
	};
	
	/**
	 * Editing the profile reuses SignupActivity, with no extras passed.
	 */
	View.OnClickListener editlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mActivity,SignupActivity.class);
			startActivity(intent);
			
		}
	};
	
	private AdapterView.OnItemClickListener itemclick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View v, int p, long arg3) {
			// position 0 is the user header
			if(p!=0){
				Intent it = new Intent(getActivity(), ShowTripActivity.class);
				Bundle bundle = new Bundle();
				// List positions are offset by the header; for example, a tap at p = 3 opens
				// tripslist index 2.
				Trips trip = tripslist.get(p-1);
				bundle.putSerializable("Trip",  trip);
				// Preview 0 is passed along with the trip.
				bundle.putInt("Preview", 0);
				it.putExtras(bundle);
				startActivity(it);
			}
		}
	};


}

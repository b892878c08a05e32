/*
 * Shows one user's profile as a list whose header holds the name, gender icon and avatar, with
 * that user's trips below it. onCreate reads the "userId" extra, inflates the header without
 * attaching it, and shows the edit button only when the logged-in uid matches. Each onResume sends
 * two separate POST requests. loadUserInfo fills the header views, while loadData refills
 * tripslist and then calls loadView, which attaches the header once and creates or refreshes the
 * adapter. Because the header sits at row 0, a tapped row maps to trip position minus one.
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

public class UserActivity extends Activity  {
	// ************************************************
	// Members
	// ************************************************
	private int homeType = 1; // 加载首页的数据的类型
	/**
	 * Spinner image that, together with loadinglayout, is passed to Tools.startLoading and
	 * Tools.stopLoading around the trip request only; the user-info request shows no loading
	 * indicator.
	 */
	private ImageView loadingView;

	private Activity mActivity;
	private AppContext mContext;
	private Fragment mFragment;
	private FinalBitmap fb;

	private ListView tripsListView;
	private CircleImageView avatarView;
	private ImageView sexImage;
	private LinearLayout loadinglayout;

	private View mListViewHeader;

	private Handler myHandler;

	// 声明listView适配器(异步请求数据时使用)
	private ListViewTripItemAdapter adapterTrip;

	// 左侧的侧拉菜单
	private SlidingMenu menu;
	private ImageButton mSlideMenuBtn;
	private Button editBtn;

	/**
	 * One list instance, shared with the adapter built in loadView; loadData clears and refills it
	 * in place, so the adapter keeps reading the same object and notifyDataSetChanged is enough to
	 * show new rows.
	 */
	private ArrayList<Trips> tripslist;
	private TextView userName;
	private UserInfo user;
	/**
	 * Id of the profile being shown; it is sent as "userid" in both requests and compared with the
	 * login uid to decide whether editing is offered.
	 */
	private String userId;

	// ************************************************
	// Lifecycle
	// ************************************************

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException unless the application object is an AppContext.
		mContext = (AppContext) getApplication();
		setContentView(R.layout.activity_myhome);

		fb = FinalBitmap.create(mContext);
		// Runs before the isLogin and getLoginUid checks at the end of onCreate, which read the
		// login state it sets up.
		mContext.initLoginInfo();

		// 实例listView的数据源
		tripslist = new ArrayList<Trips>();
		// 初始化ListView控件
		tripsListView = (ListView) findViewById(R.id.user_center_list);

		mSlideMenuBtn = (ImageButton) findViewById(R.id.left_menu);
		// The slide-menu button is reused as a back arrow; backlistener simply finishes this
		// activity.
		mSlideMenuBtn.setBackgroundResource(R.drawable.btn_navi_back);
		mSlideMenuBtn.setOnClickListener(backlistener);

		editBtn = (Button) findViewById(R.id.navi_edit_profile);
		// Hidden by default; it becomes visible only when the viewer is looking at their own
		// profile.
		editBtn.setVisibility(View.GONE);
		editBtn.setOnClickListener(editlistener);

		// If the extra is absent, userId is null; equals with null is false, so the edit button
		// then stays hidden.
		userId = getIntent().getStringExtra("userId");

		loadingView = (ImageView) findViewById(R.id.loading);
		loadinglayout = (LinearLayout) findViewById(R.id.layout_loading);
		// The header is inflated with a null parent and is not added here; loadView attaches it
		// later. userName, avatarView and sexImage must exist before the loadUserInfo callback
		// writes to them.
		if (tripsListView.getHeaderViewsCount() == 0) {
			mListViewHeader = getLayoutInflater().inflate(R.layout.usercenter_header, null);

			userName = (TextView) mListViewHeader.findViewById(R.id.user_center_name);
			avatarView = (CircleImageView) mListViewHeader.findViewById(R.id.user_center_avatar);
			editBtn.setVisibility(View.GONE);

			sexImage = (ImageView) mListViewHeader.findViewById(R.id.sex_ic);

		}

		// Login is checked first so that getLoginUid is only read when a user is logged in.
		if (mContext.isLogin()) {
			if (mContext.getLoginUid().equals(userId)) {
				editBtn.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// homeType is never changed in this class, so both requests run on every resume. For
		// example, returning from SignupActivity or ShowTripActivity refetches the header and the
		// list.
		if (1 == homeType) {
			loadUserInfo();
			loadData();
		}
		// Umeng session tracking; this call is paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	View.OnClickListener backlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();

		}
	};

	View.OnClickListener followerlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, FollowActivity.class);
			intent.putExtra("user_id", mContext.getLoginUid());
			intent.putExtra("follow", 1);
			startActivity(intent);
		}
	};

	View.OnClickListener followedlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, FollowActivity.class);
			intent.putExtra("user_id", mContext.getLoginUid());
			intent.putExtra("follow", 2);
			startActivity(intent);
		}
	};

	// 编辑个人信息
	View.OnClickListener editlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// After the edit screen closes, onResume runs loadUserInfo again, so the edited name
			// and avatar are shown.
			Intent intent = new Intent(mContext, SignupActivity.class);
			startActivity(intent);
		}
	};

	private AdapterView.OnItemClickListener itemclick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position 0 is the header view
			if (position == 0)
				return;

			Intent it = new Intent(mContext, ShowTripActivity.class);
			Bundle bundle = new Bundle();
			// The position counts the header row, so tapping the first trip gives position 1,
			// which maps to tripslist.get(0).
			Trips trip = tripslist.get(position - 1);
			bundle.putSerializable("Trip", trip);
			bundle.putInt("Preview", 0);
			it.putExtras(bundle);
			startActivity(it);

		}
	};

	// ************************************************
	// Private Methods
	// ************************************************

	private void loadData() {

		// 如没有可用网络，则直接显示无网络信息
		if (!Tools.isNetworkConnected(mContext)) {
			// Without a network no request is sent, and the list keeps whatever rows it already
			// had.
			Toast.makeText(mContext, "当前网络似乎不给力哟！请查看您的网络连接", Toast.LENGTH_SHORT).show();
		} else {
			Tools.startLoading(mContext, loadingView, loadinglayout);

			String url = "http://api.example/trips.cfc?method=tripList";
			RequestParams params = new RequestParams();
			// myid is the logged-in uid, or an empty string when nobody is logged in.
			params.put("userid", userId);
			if (mContext.isLogin()) {
				params.put("myid", mContext.getLoginUid());
			} else {
				params.put("myid", "");
			}

			HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {

					// The spinner is stopped before parsing, so it goes away even when the body is
					// not valid JSON.
					Tools.stopLoading(mContext, loadingView, loadinglayout);

					try {

						JSONObject res = new JSONObject(response);

						// A missing SUCCESS key throws JSONException, which is caught below and
						// shown as a failure toast.
						if (res.getBoolean("SUCCESS")) {

							JSONArray lists = res.getJSONArray("DATA");
							// The list is cleared only once SUCCESS is true. Any missing key in an
							// item throws, which skips loadView for that response.
							tripslist.clear();

							int total = lists.length();
							if (total > 0) {
								for (int i = 0; i < total; i++) {

									Trips trips = new Trips();

									JSONObject tripsJson = lists.getJSONObject(i);

									String tripKey = tripsJson.getString("tripid");
									trips.setSyncKey(tripKey);
									// userId
									String userid = tripsJson.getString("userid");
									trips.setUserId(userid);

									// Name
									String name = tripsJson.getString("name");
									trips.setName(name);

									double duration = tripsJson.getDouble("duration");
									// The double is scaled by 1000 and truncated to int; for
									// example, 12.5 becomes 12500.
									trips.setDurationTime((int) (duration * 1000));

									String coverimg = tripsJson.getString("coverimg");
									trips.setCover(coverimg);

									String ispublish = tripsJson.getString("ispublish");
									// Only the exact string "YES" marks a trip public; "yes" or
									// any other value gives 0.
									if ("YES".equals(ispublish))
										trips.setIsPublic(1);
									else
										trips.setIsPublic(0);

									String created = tripsJson.getString("created");

									// Voice
									String voice = tripsJson.getString("voice");
									trips.setVoiceName(voice);

									// nickname
									String nickname = tripsJson.getString("nickname");
									trips.setNickname(nickname);

									// avatar
									String avatar = tripsJson.getString("avatar");
									trips.setAvatar(avatar);

									String datetime = tripsJson.getString("created");
									trips.setDatetime(datetime);

									String gender = tripsJson.getString("gender");
									trips.setGender(gender);

									int commentCount = tripsJson.getInt("comment_count");
									trips.setCommentCount(commentCount);

									int favCount = tripsJson.getInt("fav_count");
									trips.setFavCount(favCount);

									// Voice Url
									String voiceurl = tripsJson.getString("voiceurl");
									trips.setVoice(voiceurl);

									// 添加到数据源
									tripslist.add(trips);

								}

							} else {

								// An empty DATA array still reaches loadView, so the header is
								// attached and the previously shown rows disappear.
								Toast.makeText(mContext, "暂无数据", Toast.LENGTH_SHORT).show();
							}

							// 加载View数据

							loadView();

						} else {
							Toast.makeText(mContext, "数据请求失败！", Toast.LENGTH_SHORT).show();
						}

					} catch (JSONException e) {
						Toast.makeText(mContext, "数据请求失败！", Toast.LENGTH_SHORT).show();

					}

				}

				@Override
				public void onFailure(Throwable e, String response) {
					// The spinner is stopped on transport failure too, matching the success path.
					Tools.stopLoading(mContext, loadingView, loadinglayout);
					Toast.makeText(mContext, "网络请求失败！", Toast.LENGTH_SHORT).show();
				}
			});

		}

	}

	/**
	 * Called only after a successful trip response. It adds the header before the first setAdapter
	 * call, and the count check keeps later reloads from adding the header a second time.
	 */
	public void loadView() {

		if (tripsListView.getHeaderViewsCount() == 0)
			tripsListView.addHeaderView(mListViewHeader);

		// The adapter is built once around tripslist; every later reload only notifies it of the
		// changed contents.
		if (adapterTrip == null) {

			adapterTrip = new ListViewTripItemAdapter(mContext, tripslist);
			tripsListView.setAdapter(adapterTrip);
			tripsListView.setOnItemClickListener(itemclick);

		} else
			adapterTrip.notifyDataSetChanged();

	}

	/**
	 * Fetches only the profile fields for userId and writes them straight into the header views
	 * built in onCreate. If this reply arrives before loadView has attached the header, the values
	 * appear once the header is added.
	 */
	private void loadUserInfo() {
		// 如没有可用网络，则直接显示无网络信息
		if (!Tools.isNetworkConnected(mContext)) {
			Toast.makeText(mContext, "当前网络似乎不给力哟！请查看您的网络连接", Toast.LENGTH_SHORT).show();
		} else {

			String url = "http://api.example/user.cfc?method=getUser";
			RequestParams params = new RequestParams();
			params.put("userid", userId);

			HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {

					try {

						JSONObject res = new JSONObject(response);

						if (res.getBoolean("SUCCESS")) {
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
							// Only "m" selects the male icon; any other gender value, including an
							// empty one, shows the female icon.
							if (user.getGender().equals("m"))
								sexImage.setImageResource(R.drawable.ic_male);
							else
								sexImage.setImageResource(R.drawable.ic_female);
							// An avatar string without "http" is treated as a local file path for
							// BitmapFactory.decodeFile. That call returns null for an unreadable
							// file, which leaves the image empty.
							if (!user.getAvatar().contains("http")) {
								Bitmap bmp = BitmapFactory.decodeFile(user.getAvatar());
								avatarView.setImageBitmap(bmp);

							} else {
								// Remote avatars go to BitmapManager along with the decoded
								// default_avatar resource and a 128 by 128 size.
								BitmapManager bimapManager = new BitmapManager();
								bimapManager.loadBitmap(user.getAvatar(),
										avatarView,
										BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_avatar),
										128, 128);
							}

						} else {
							Toast.makeText(mContext, "数据请求失败！", Toast.LENGTH_SHORT).show();
						}

					} catch (JSONException e) {
						Toast.makeText(mContext, "数据请求失败！", Toast.LENGTH_SHORT).show();

					}

				}

				@Override
				public void onFailure(Throwable e, String response) {
					Toast.makeText(mContext, "网络请求失败！", Toast.LENGTH_SHORT).show();
				}
			});

		}

	}

	/**
	 * Builds the header from the stored login info instead of a network reply, always makes the
	 * edit button visible, and attaches the header at once. It does nothing if a header is already
	 * attached, and it leaves mListViewHeader holding the newly inflated view.
	 */
	public void initUserView(LayoutInflater inflater) {

		if (tripsListView.getHeaderViewsCount() == 0) {
			mListViewHeader = inflater.inflate(R.layout.usercenter_header, null);

			userName = (TextView) mListViewHeader.findViewById(R.id.user_center_name);
			userName.setText(mContext.getLoginInfo().getName());
			avatarView = (CircleImageView) mListViewHeader.findViewById(R.id.user_center_avatar);
			editBtn.setVisibility(View.VISIBLE);

			sexImage = (ImageView) mListViewHeader.findViewById(R.id.sex_ic);
			if (mContext.getLoginInfo().getGender().equals("m"))
				sexImage.setImageResource(R.drawable.ic_male);
			else
				sexImage.setImageResource(R.drawable.ic_female);
			// Uses the same local-path versus "http" rule as loadUserInfo, applied to the
			// logged-in user's avatar.
			if (!mContext.getLoginInfo().getAvatar().contains("http")) {
				Bitmap bmp = BitmapFactory.decodeFile(mContext.getLoginInfo().getAvatar());
				avatarView.setImageBitmap(bmp);

			} else {
				BitmapManager bimapManager = new BitmapManager();
				bimapManager.loadBitmap(mContext.getLoginInfo().getAvatar(), avatarView,
						BitmapFactory.decodeResource(mContext.getResources(), R.drawable.default_avatar), 128, 128);
			}

			tripsListView.addHeaderView(mListViewHeader);
		} 

	}

}

/*
 * A screen that lists the users who liked something. That is the trip passed as the serializable
 * "Trips" extra or, when that is absent, the user passed as "user_id". onCreate attaches an
 * adapter over userlist and loads once. The getLiked reply replaces the contents of userlist, and
 * the adapter is then notified. Tapping a row opens UserActivity for that user. The data is not
 * reloaded on resume.
 */
package com.quademex.tripshow.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.vgapp.tripshow.http.HttpHandler;
import com.quademex.tripshow.R;
import com.quademex.tripshow.adapter.ListViewFriendItemAdapter;
import com.quademex.tripshow.bean.Trips;
import com.quademex.tripshow.bean.UserInfo;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.util.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who liked: the likers of the trip given as "Trips", or else of the trips of the user "user_id".
 */
public class FollowActivity extends Activity {
	private AppContext mContext;
	private ListView userListView;
	/**
	 * Given to the adapter in onCreate and only cleared and refilled after that, never replaced.
	 */
	private ArrayList<UserInfo> userlist;
	private ListViewFriendItemAdapter adapter;
	private ImageView loadingView;
	private LinearLayout loadinglayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = (AppContext) getApplication();
		setContentView(R.layout.activity_follow);
		ImageButton backBtn = (ImageButton) findViewById(R.id.follow_back);
		backBtn.setOnClickListener(backlistener);
		userListView = (ListView) findViewById(R.id.follow_list);
		loadingView = (ImageView) findViewById(R.id.loading);
		loadinglayout = (LinearLayout) findViewById(R.id.layout_loading);
		userlist = new ArrayList<UserInfo>();
		// The adapter is attached before any data arrives, so the list starts out empty.
		adapter = new ListViewFriendItemAdapter(mContext, userlist);
		userListView.setAdapter(adapter);
		userListView.setOnItemClickListener(itemclick);
		// Runs once per creation; onResume only reports to analytics.
		loadData();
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

	private void loadData() {
		if (!Tools.isNetworkConnected(mContext)) {
			Toast.makeText(mContext, mContext.getResources().getString(R.string.network_tips_text), Toast.LENGTH_SHORT).show();
			return;
		}
		RequestParams params = new RequestParams();
		// The trip takes priority: when both extras are present, only tripid is sent.
		Trips trip = (Trips) getIntent().getSerializableExtra("Trips");
		if (trip != null) {
			params.put("tripid", trip.getSyncKey());
		} else {
			// With no trip, the "user_id" extra is sent as userid, whatever it holds.
			params.put("userid", getIntent().getStringExtra("user_id"));
		}
		// Started only after the offline check, so opening the screen offline shows a toast and no
		// indicator.
		Tools.startLoading(mContext, loadingView, loadinglayout);
		HttpHandler.post("http://api.example/trips.cfc?method=getLiked", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				Tools.stopLoading(mContext, loadingView, loadinglayout);
				try {
					JSONObject res = new JSONObject(response);
					if (res.getBoolean("SUCCESS")) {
						JSONArray lists = res.getJSONArray("DATA");
						// Cleared only after a reply that parsed and reported SUCCESS, so failures
						// keep the earlier rows.
						userlist.clear();
						for (int i = 0; i < lists.length(); i++) {
							JSONObject json = lists.getJSONObject(i);
							UserInfo user = new UserInfo();
							user.setUid(json.getString("userid"));
							user.setName(json.getString("nickname"));
							user.setAvatar(json.getString("avatar"));
							user.setGender(json.getString("gender"));
							// The row's created value is stored in the user's latest-online field.
							user.setLatestonline(json.getString("created"));
							userlist.add(user);
						}
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(mContext, mContext.getResources().getString(R.string.load_data_failed_text), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.load_data_failed_text), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// A failure hides the indicator without any message.
				Tools.stopLoading(mContext, loadingView, loadinglayout);
			}
		});
	}

	private View.OnClickListener backlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private AdapterView.OnItemClickListener itemclick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent it = new Intent(mContext, UserActivity.class);
			// Sent under the key "userId", which differs from the "user_id" key this screen reads.
			it.putExtra("userId", userlist.get(position).getUid());
			startActivity(it);
		}
	};
}

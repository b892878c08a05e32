/*
 * A fragment that lists one trip feed, chosen by an integer type, and lets the user open a trip,
 * open the slide menu or start a new trip. The constructors store the type in the fragment
 * arguments, and onCreate reads it back. Each onResume calls loadData, which posts the type and
 * the login id, rebuilds tripslist from the reply and hands it to loadView. loadView creates the
 * adapter on the first successful load and afterwards only notifies it. The item click reads the
 * same tripslist by position, so this list object is never replaced.
 */
package com.quademex.tripshow.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.vgapp.tripshow.http.HttpHandler;
import com.quademex.tripshow.MainActivity;
import com.quademex.tripshow.R;
import com.quademex.tripshow.adapter.ListViewTripItemAdapter;
import com.quademex.tripshow.bean.Trips;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.util.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The trip feed shown in MainActivity: type 0 featured, 1 latest, 2 the trips I liked.
 */
@SuppressLint("ValidFragment")
public class FeatureActivity extends Fragment {
	/**
	 * Set in onAttach and used as the Context for intents, the application object and analytics.
	 * onCreate depends on it already being set.
	 */
	private Activity mActivity;
	private AppContext mContext;
	/**
	 * Read from the arguments in onCreate; used as the index of the title and sent with every
	 * request.
	 */
	private int type;
	/**
	 * Created in onCreate and only cleared and refilled after that. loadView passes this object to
	 * the adapter, and itemclick reads from it by position.
	 */
	private ArrayList<Trips> tripslist;
	private ListView tripsListView;
	private View emptyView;
	/**
	 * Null means loadView has not yet wired up the current ListView.
	 */
	private ListViewTripItemAdapter adapterTrip;
	private ImageView loadingView;
	private LinearLayout loadinglayout;

	/**
	 * The no-argument form gives the featured feed, type 0. When the fragment is recreated, its
	 * saved arguments supply the type instead.
	 */
	public FeatureActivity() {
		this(0);
	}

	public FeatureActivity(int type) {
		// kept in the arguments, so a recreated fragment shows the same feed
		Bundle args = new Bundle();
		args.putInt("type", type);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on onAttach having set mActivity. initLoginInfo runs here, before loadData reads
		// getLoginUid.
		mContext = (AppContext) mActivity.getApplication();
		mContext.initLoginInfo();
		// Falls back to 0 if the key is missing, but both constructors always put it.
		type = getArguments().getInt("type", 0);
		tripslist = new ArrayList<Trips>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's layout params are not taken from the
		// container.
		View view = inflater.inflate(R.layout.activity_feature, null);
		ImageButton menuBtn = (ImageButton) view.findViewById(R.id.feature_left_menu);
		menuBtn.setOnClickListener(showMenu);
		ImageButton newTripBtn = (ImageButton) view.findViewById(R.id.feature_new_trip);
		newTripBtn.setOnClickListener(newTrip);
		// the slide menu's names: featured, latest, liked
		TextView title = (TextView) view.findViewById(R.id.feature_title);
		// The type picks the title from the string array; for example, 1 gives the second name.
		title.setText(getResources().getStringArray(R.array.slide_menu_names)[type]);
		tripsListView = (ListView) view.findViewById(R.id.feature_list);
		emptyView = view.findViewById(R.id.feature_empty);
		loadingView = (ImageView) view.findViewById(R.id.loading);
		loadinglayout = (LinearLayout) view.findViewById(R.id.layout_loading);
		// A new view means a new ListView. Clearing the adapter makes loadView set the adapter,
		// the click listener and the empty view again on it.
		adapterTrip = null;
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads on every resume, so coming back from a trip or from the album screen refreshes the
		// feed.
		loadData();
		MobclickAgent.onResume(mActivity);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(mActivity);
	}

	private void loadData() {
		// When offline, only a toast is shown: the list keeps what it last showed and the loading
		// indicator never appears.
		if (!Tools.isNetworkConnected(mContext)) {
			Toast.makeText(mContext, mContext.getResources().getString(R.string.network_tips_text), Toast.LENGTH_SHORT).show();
			return;
		}
		Tools.startLoading(mContext, loadingView, loadinglayout);
		String url = "http://api.example/trips.cfc?method=tripList";
		RequestParams params = new RequestParams();
		params.put("type", String.valueOf(type)); // an int put is dropped by RequestParams 1.4.4
		params.put("myid", mContext.getLoginUid());
		HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// Stopped before parsing, so the indicator goes away on every outcome, including a
				// reply that is not JSON.
				Tools.stopLoading(mContext, loadingView, loadinglayout);
				try {
					JSONObject res = new JSONObject(response);
					if (res.getBoolean("SUCCESS")) {
						JSONArray lists = res.getJSONArray("DATA");
						// Cleared only after the reply has parsed and reported SUCCESS, so a
						// failed reply leaves the previous list on screen.
						tripslist.clear();
						for (int i = 0; i < lists.length(); i++) {
							tripslist.add(toTrip(lists.getJSONObject(i)));
						}
						loadView();
					} else {
						// A SUCCESS of false and a parse error give the same toast.
						Toast.makeText(mContext, mContext.getResources().getString(R.string.load_data_failed_text), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.load_data_failed_text), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// A network or HTTP failure only hides the indicator; no message is shown and the
				// list is kept.
				Tools.stopLoading(mContext, loadingView, loadinglayout);
			}
		});
	}

	// a tripList row, read as MyHomeActivity and UserActivity read it
	private static Trips toTrip(JSONObject json) throws JSONException {
		// getString and getInt throw when a key is missing. Any such row makes the whole load fail
		// with the load-failed toast.
		Trips trips = new Trips();
		trips.setSyncKey(json.getString("tripid"));
		trips.setUserId(json.getString("userid"));
		trips.setName(json.getString("name"));
		// duration comes in seconds, stored in milliseconds
		trips.setDurationTime((int) (json.getDouble("duration") * 1000));
		trips.setCover(json.getString("coverimg"));
		// Only the exact string "YES" counts as public; any other value, including "yes", gives 0.
		trips.setIsPublic("YES".equals(json.getString("ispublish")) ? 1 : 0);
		trips.setVoiceName(json.getString("voice"));
		trips.setVoice(json.getString("voiceurl"));
		trips.setNickname(json.getString("nickname"));
		trips.setAvatar(json.getString("avatar"));
		trips.setGender(json.getString("gender"));
		trips.setDatetime(json.getString("created"));
		trips.setCommentCount(json.getInt("comment_count"));
		trips.setFavCount(json.getInt("fav_count"));
		return trips;
	}

	private void loadView() {
		// This is the first successful load since the view was created: the adapter, the click
		// listener and the empty view are all attached here.
		if (adapterTrip == null) {
			adapterTrip = new ListViewTripItemAdapter(mContext, tripslist);
			tripsListView.setAdapter(adapterTrip);
			tripsListView.setOnItemClickListener(itemclick);
			// set once loaded, so "no trips" does not show while the first page loads
			tripsListView.setEmptyView(emptyView);
		} else {
			// Later loads refill the same tripslist, so notifying the adapter is enough.
			adapterTrip.notifyDataSetChanged();
		}
	}

	/**
	 * Requires the hosting activity to be a MainActivity for the cast to succeed.
	 */
	View.OnClickListener showMenu = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((MainActivity) getActivity()).getSlidingMenu().showMenu();
		}
	};

	// the one way to make a trip: pick its photos from an album
	View.OnClickListener newTrip = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// When not logged in, the login screen opens instead of the album picker.
			Class<?> next = mContext.isLogin() ? AlbumActivity.class : LoginActivity.class;
			startActivity(new Intent(mActivity, next));
		}
	};

	private AdapterView.OnItemClickListener itemclick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent it = new Intent(mActivity, ShowTripActivity.class);
			Bundle bundle = new Bundle();
			// The position indexes tripslist directly, which lines up with the adapter as long as
			// the ListView has no header views.
			bundle.putSerializable("Trip", tripslist.get(position));
			bundle.putInt("Preview", 0);
			it.putExtras(bundle);
			startActivity(it);
		}
	};
}

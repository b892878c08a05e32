/*
 * Shows the signed-in user's notifications as two segmented lists, one for comments and one for
 * likes, each filled from a JSON POST keyed by the login uid. onCreateView picks the starting
 * segment from mSegType, and the segment buttons switch between them. Each switch first restyles
 * both buttons and swaps list visibility, then fetches that list, then posts a separate reset
 * request for the same user. Both adapters are built once over the comment and like lists held in
 * fields; later loads clear and refill those same lists in place and then notify the adapter.
 */
package com.quademex.tripshow.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.vgapp.tripshow.http.HttpHandler;
import com.quademex.tripshow.MainActivity;
import com.quademex.tripshow.R;
import com.quademex.tripshow.adapter.ListViewCommentItemAdapter;
import com.quademex.tripshow.adapter.ListViewFriendItemAdapter;
import com.quademex.tripshow.bean.Comment;
import com.quademex.tripshow.bean.UserInfo;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.util.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class NotifyActivity extends Fragment {

	/**
	 * Saved in onAttach so onCreate can reach the Application and the lifecycle callbacks can pass
	 * it to MobclickAgent.
	 */
	private Activity mActivity;
	private ImageButton mSlideMenuBtn;
	private AppContext mContext;
	private SlidingMenu menu;
	private ListView commentListView, likeListView;
	private ArrayList<Comment> commentlist;
	private ArrayList<UserInfo> userlikelist;
	private UserInfo user;
	private Handler myHandler;
	private ImageView loadingView;
	private LinearLayout loadinglayout;
	private ListViewCommentItemAdapter adapterComment;
	private ListViewFriendItemAdapter adapterLike;
	private Button commentBtn, likeBtn;
	private Fragment mFragment;
	/**
	 * 0 opens on the comments segment; any other value opens on likes.
	 */
	private int mSegType = 0;
	/**
	 * Shown in brackets on the like button only when opening on the comments segment and the value
	 * is not null, "" or "0".
	 */
	private String favCount;
	private String commentCount;

	/**
	 * When the system re-creates the fragment it uses this constructor, so mSegType falls back to
	 * 0 and both counts to null.
	 */
	public NotifyActivity() {
	}

	// 指定显示标记
	public NotifyActivity(int segType, String favCount, String commentCount) {
		this.mSegType = segType;
		this.favCount = favCount;
		this.commentCount = commentCount;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast needs the application class to be AppContext; initLoginInfo runs here, before
		// any request reads getLoginUid.
		mContext = (AppContext) mActivity.getApplication();
		mContext.initLoginInfo();
		// Created before onCreateView starts a load, and never replaced afterwards, so the
		// adapters can keep referring to these instances.
		commentlist = new ArrayList<Comment>();
		userlikelist = new ArrayList<UserInfo>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_notify, null);
		mSlideMenuBtn = (ImageButton) view.findViewById(R.id.notify_left_menu);
		mSlideMenuBtn.setOnClickListener(showMenu);
		commentListView = (ListView) view.findViewById(R.id.notify_comment_list);
		likeListView = (ListView) view.findViewById(R.id.notify_like_list);
		commentBtn = (Button) view.findViewById(R.id.segment_comment);
		commentBtn.setOnClickListener(commentlistener);
		likeBtn = (Button) view.findViewById(R.id.segment_like);
		likeBtn.setOnClickListener(likelistener);
		loadingView = (ImageView) view.findViewById(R.id.loading);
		loadinglayout = (LinearLayout) view.findViewById(R.id.layout_loading);
		// The opening segment shows its plain label and the other shows a count, e.g. favCount "5"
		// gives the like label followed by "(5)", while "0" leaves the label bare.
		if(mSegType==0){
			commentBtn.setText(mContext.getResources().getString(R.string.comment_text));
			if (favCount!=null && !"0".equals(favCount) && !"".equals(favCount)) {
			likeBtn.setText(mContext.getResources().getString(R.string.like_text) + "(" + favCount + ")");
			}
			commentListView.setVisibility(View.VISIBLE);
			likeListView.setVisibility(View.GONE);
			// The list fetch and the reset request are both sent without waiting on each other.
			loadCommentData();
			resetCommentData();
		}else {
			likeBtn.setText(mContext.getResources().getString(R.string.like_text));
			if (commentCount!=null && !"0".equals(commentCount) && !"".equals(commentCount)) {
				commentBtn.setText(mContext.getResources().getString(R.string.comment_text) + "(" + commentCount + ")");
			}
			commentListView.setVisibility(View.GONE);
			likeListView.setVisibility(View.VISIBLE);
			loadLikeData();
			resetFavData();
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
	 * Assumes the host activity is MainActivity; the cast fails under any other host.
	 */
	View.OnClickListener showMenu = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((MainActivity) getActivity()).getSlidingMenu().showMenu();
		}
	};
	/**
	 * Tapping a segment clears its count suffix, then reloads that list and posts its reset again.
	 */
	View.OnClickListener commentlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			commentBtn.setText(mContext.getResources().getString(R.string.comment_text));
			loadCommentData();
			resetCommentData();
		}
	};
	View.OnClickListener likelistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			likeBtn.setText(mContext.getResources().getString(R.string.like_text));
			loadLikeData();
			resetFavData();
		}
	};

	/**
	 * Restyles the segment as comments-selected before the request, so the UI switches at once
	 * even if the fetch fails.
	 */
	public void loadCommentData() {
		commentBtn.setBackgroundResource(R.drawable.seg_left_pressed);
		commentBtn.setTextColor(Color.WHITE);
		commentListView.setVisibility(View.VISIBLE);
		likeBtn.setBackgroundResource(R.drawable.seg_right_normal);
		likeBtn.setTextColor(Color.parseColor("#09adcb"));
		likeListView.setVisibility(View.GONE);
		// 请求数据
		String url = "http://api.example/comments.cfc?method=commentList";
		RequestParams params = new RequestParams();
		params.put("userid", mContext.getLoginUid());
		// Every path through the handler below calls stopLoading, including network failure.
		Tools.startLoading(mContext, loadingView, loadinglayout);
		HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				Tools.stopLoading(mContext, loadingView, loadinglayout);
				try {
					JSONObject res = new JSONObject(response);
					Boolean success = res.getBoolean("SUCCESS");
					Comment comment;
					// When SUCCESS is false the current list stays as it was and only a toast
					// appears.
					if (success) {
						JSONArray lists = res.getJSONArray("DATA");
						int total = lists.length();
						// Cleared only after DATA has been read, so a response without DATA leaves
						// the old items in place.
						commentlist.clear();
						if (total > 0) {
							for (int i = 0; i < total; i++) {
								comment = new Comment();
								JSONObject tripsJson = lists.getJSONObject(i);
								// tripid, userid, nickname, avatar, created, content and gender
								// are required; a missing one throws JSONException and ends up in
								// the toast below.
								String tripKey = tripsJson.getString("tripid");
								comment.setTripid(tripKey);
								String userid = tripsJson.getString("userid");
								comment.setUserid(userid);
								String name = tripsJson.getString("nickname");
								comment.setNickname(name);
								String avatar = tripsJson.getString("avatar");
								comment.setAvatar(avatar);
								String created = tripsJson.getString("created");
								comment.setCreated(created);
								String content = tripsJson.getString("content");
								comment.setContent(content);
								String gender = tripsJson.getString("gender");
								comment.setGender(gender);
								// source is optional and becomes an empty string when absent, so
								// the adapter never receives null for it.
								if(tripsJson.has("source")) {
									String source = tripsJson.getString("source");
									comment.setSourceImage(source);
								}else {
									comment.setSourceImage("");
								}
								commentlist.add(comment);
							}
						}
						// Called even when DATA is empty, so an empty result still updates the
						// list shown.
						loadView();
					} else {
						Toast.makeText(mContext, mContext.getResources().getString(R.string.load_data_failed_text), Toast.LENGTH_SHORT)
								.show();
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

	/**
	 * Builds the comment adapter and click listener on the first load; later loads only notify it,
	 * which works because commentlist is refilled in place.
	 */
	public void loadView() {
		if (adapterComment == null) {
			adapterComment = new ListViewCommentItemAdapter(mContext, commentlist, null);
			commentListView.setAdapter(adapterComment);
			commentListView.setOnItemClickListener(commentItemclick);
		} else {
			adapterComment.notifyDataSetChanged();
		}
	}

	/**
	 * Same flow as loadCommentData but for the like segment, with the pressed and normal drawables
	 * swapped.
	 */
	public void loadLikeData() {
		likeBtn.setBackgroundResource(R.drawable.seg_right_pressed);
		likeBtn.setTextColor(Color.WHITE);
		likeListView.setVisibility(View.VISIBLE);
		commentBtn.setBackgroundResource(R.drawable.seg_left_normal);
		commentBtn.setTextColor(Color.parseColor("#09adcb"));
		commentListView.setVisibility(View.GONE);
		// 请求数据
		String url = "http://api.example/trips.cfc?method=getLiked";
		RequestParams params = new RequestParams();
		params.put("userid", mContext.getLoginUid());
		Tools.startLoading(mContext, loadingView, loadinglayout);
		HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				Tools.stopLoading(mContext, loadingView, loadinglayout);
				try {
					JSONObject res = new JSONObject(response);
					Boolean success = res.getBoolean("SUCCESS");
					if (success) {
						JSONArray lists = res.getJSONArray("DATA");
						int total = lists.length();
						// Mirrors the comment list: cleared only once DATA has been read
						// successfully.
						userlikelist.clear();
						if (total > 0) {
							for (int i = 0; i < total; i++) {
								UserInfo user = new UserInfo();
								JSONObject tripsJson = lists.getJSONObject(i);
								String nickname = tripsJson.getString("nickname");
								user.setName(nickname);
								String avatar = tripsJson.getString("avatar");
								user.setAvatar(avatar);
								String gender = tripsJson.getString("gender");
								user.setGender(gender);
								String userid = tripsJson.getString("userid");
								user.setUid(userid);
								String created = tripsJson.getString("created");
								// The like time from "created" is kept in the latestonline field,
								// because that is the field ListViewFriendItemAdapter receives.
								user.setLatestonline(created);
								userlikelist.add(user);
							}
						}
						// Built inline here rather than in a helper; the first success creates the
						// adapter and listener, later ones only notify.
						if (adapterLike == null) {
							adapterLike = new ListViewFriendItemAdapter(mContext, userlikelist);
							likeListView.setAdapter(adapterLike);
							likeListView.setOnItemClickListener(likeItemclick);
						} else {
							adapterLike.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(mContext, mContext.getResources().getString(R.string.load_data_failed_text), Toast.LENGTH_SHORT)
								.show();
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

	/**
	 * position indexes straight into commentlist, which lines up because the adapter was built
	 * over that same list.
	 */
	private AdapterView.OnItemClickListener commentItemclick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Opens UserActivity with the commenter's id under the "userId" extra.
			Intent it = new Intent(mContext, UserActivity.class);
			it.putExtra("userId",commentlist.get(position).getUserid());
			startActivity(it);
		}
	};
	/**
	 * Same as commentItemclick but reads the uid from userlikelist.
	 */
	private AdapterView.OnItemClickListener likeItemclick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent it = new Intent(mContext, UserActivity.class);
			it.putExtra("userId",userlikelist.get(position).getUid());
			startActivity(it);
		}
	};

	/**
	 * Posts the reset for comments and ignores the result: SUCCESS is read but not checked, and a
	 * network failure does nothing.
	 */
	public void resetCommentData() {
		// 请求数据
		String url = "http://api.example/user.cfc?method=resetComment";
		RequestParams params = new RequestParams();
		params.put("userid", mContext.getLoginUid());
		HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject res = new JSONObject(response);
					res.getBoolean("SUCCESS");
				} catch (JSONException e) {
					// Only a response that is not valid JSON or has no boolean SUCCESS reaches
					// this toast.
					Toast.makeText(mContext, mContext.getResources().getString(R.string.load_data_failed_text), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				
			}
		});
	}
	
	
	/**
	 * Posts the reset for likes, handling results the same way as resetCommentData; it runs
	 * whenever the like segment loads.
	 */
	public void resetFavData() {
		// 请求数据
		String url = "http://api.example/user.cfc?method=resetFav";
		RequestParams params = new RequestParams();
		params.put("userid", mContext.getLoginUid());
		HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject res = new JSONObject(response);
					res.getBoolean("SUCCESS");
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

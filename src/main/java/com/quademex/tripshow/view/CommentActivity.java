/*
 * Shows the comments and likes for one trip, and lets a logged-in user add a comment or toggle a
 * like. onCreate reads the trip, its id, the like state and an image id from the launching Intent,
 * then starts two independent POST requests: one fills the liker avatar grid from userlist, the
 * other fills commentlist for the comment list. After a comment is sent, the comment list is
 * reloaded from the server, and after a like toggle succeeds, the like list is reloaded. The
 * response callbacks change the shared fields and the views directly. Adding a comment or liking
 * opens LoginActivity instead when no login is present.
 */
package com.quademex.tripshow.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.vgapp.tripshow.http.HttpHandler;
import com.quademex.tripshow.R;
import com.quademex.tripshow.adapter.AvatarGridViewAdapter;
import com.quademex.tripshow.adapter.ListViewCommentItemAdapter;
import com.quademex.tripshow.bean.Comment;
import com.quademex.tripshow.bean.Trips;
import com.quademex.tripshow.bean.UserInfo;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.util.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends Activity {

    private final String TAG = CommentActivity.class.getSimpleName();
    private AppContext mContext;
    private InputMethodManager imm;
    private ImageButton mBackBtn;
    private ImageButton likeBtn;
    /**
     * Rows for the comment list. loadData clears and refills this same list object rather than
     * replacing it, so after the first load loadView only has to notify the adapter that was built
     * over it.
     */
    private ArrayList<Comment> commentlist;
    /**
     * Likers shown in the avatar grid, never more than six. loadLikeList refills it, and
     * OnGridItemClickListener looks up entries in it by grid position.
     */
    private ArrayList<UserInfo> userlist;
    private ListViewCommentItemAdapter adapterComment;
    private ListView commentListView;
    /**
     * Taken from the "Trips" extra. When that extra is absent, onCreate builds a bare Trips
     * holding only the "TripId" sync key, so the rest of the class can always call
     * mTrip.getSyncKey().
     */
    private Trips mTrip;
    private String mTripId;
    /**
     * A value of 1 means the current user likes the trip, and any other value means not. likeTrips
     * flips it between 0 and 1 before the server answers, and the failure path flips it back.
     */
    private int isLiked;
    /**
     * The image the comment belongs to. It is 0 when the "imageId" extra is missing, and it is
     * sent as the string "imgid".
     */
    private int currentImageId;
    private EditText commentDetail;
    private GridView avatarGrid;
    private View sliptline;
    private AvatarGridViewAdapter avatarAdapter;
    private ImageView likeArrow;
    private ImageView loadingView;
    private LinearLayout loadinglayout;
    private RelativeLayout likelist;
    private Handler mHandler;
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = ((AppContext)getApplication());
        setContentView(R.layout.activity_comment);
        mBackBtn = (ImageButton) findViewById(R.id.comment_left_menu);
        mBackBtn.setOnClickListener(back);
        commentlist = new ArrayList<Comment>();
        userlist = new ArrayList<UserInfo>();
        avatarGrid = (GridView) findViewById(R.id.grid_like_avatar);
        commentListView = (ListView) findViewById(R.id.comment_list);
        mTrip = (Trips) this.getIntent().getSerializableExtra("Trips");
        mTripId = this.getIntent().getStringExtra("TripId");
        if (mTrip == null) {
            mTrip = new Trips();
            mTrip.setSyncKey(mTripId);
        }
        // A missing extra defaults to 0, so the button starts in the unliked state.
        isLiked = this.getIntent().getIntExtra("isLiked", 0);
        currentImageId = this.getIntent().getIntExtra("imageId",0);
        commentDetail = (EditText) findViewById(R.id.comment_input);
        likeBtn = (ImageButton) findViewById(R.id.like_btn);
        likeBtn.setOnClickListener(likeListener);
        likeArrow = (ImageView) findViewById(R.id.like_arrow);
        likeArrow.setOnClickListener(likelistListener);
        likelist = (RelativeLayout) findViewById(R.id.like_list);
        sliptline = findViewById(R.id.slip_line);
        // The liker strip and its divider start hidden. loadLikeList shows them only when the
        // server returns at least one liker.
        sliptline.setVisibility(View.GONE);
        if (isLiked == 1) {
            likeBtn.setBackgroundResource(R.drawable.btn_toolbar_liked);
        } else {
            likeBtn.setBackgroundResource(R.drawable.btn_toolbar_like);
        }
        loadingView = (ImageView) findViewById(R.id.loading);
        loadinglayout = (LinearLayout) findViewById(R.id.layout_loading);
        // Both loads start at once with no ordering between them, so either view may fill first.
        loadLikeList();
        loadData(mTrip.getSyncKey()); 
        // Enter submits the comment instead of typing a line break. Other keys return false and
        // reach the EditText as usual.
        commentDetail.setOnKeyListener(new OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // The input manager is looked up on each Enter. The keyboard is hidden before
                    // the request goes out, so the loading indicator is not covered.
                    imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm.isActive()){//如果开启
                        imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                    }
                    // Enter arrives twice (down and up); the tag lets only the first one submit
                    if (v.getTag() == null) {
                        v.setTag(1);
                        commentDetail.clearFocus();
                        // Focus is cleared first so the field no longer holds the cursor while the
                        // request is running.
                        addComment();
                    } else {
                        v.setTag(null);
                    }
                    // Both the down and the up Enter events are consumed, so neither one reaches
                    // the EditText's default handling.
                    return true;
                }
                return false;
            }
        });
        likeBtn.setOnClickListener(likeListener);
        // The position is used directly as an index into commentlist. This relies on the list
        // having one row per comment and no header rows.
        commentListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent it = new Intent(mContext, UserActivity.class);
                it.putExtra("userId", commentlist.get(position).getUserid());
                startActivity(it);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Umeng analytics calls are paired in onResume and onPause so each visible period of
        // this screen counts as one session.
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

    private OnClickListener back = new OnClickListener() {

        @Override
        public void onClick(View v) {
            finish();
        }
    };

    /**
     * Checks run in this order: login, then network, then non-empty text. The loading indicator
     * starts and the request is sent only after all three pass. Any failed check returns without a
     * request and leaves the typed text in place, so it can be sent again.
     */
    public void addComment() {
        mContext.initLoginInfo();
        if (!mContext.isLogin()) {
            Bundle bundle = new Bundle();
            Intent it = new Intent(CommentActivity.this, LoginActivity.class);
            it.putExtras(bundle);
            this.startActivity(it);
            return;
        }

        if (!Tools.isNetworkConnected(mContext)) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.network_tips_text), Toast.LENGTH_SHORT).show();
            return;
        } else {
            String url = "http://api.example/comments.cfc?method=addComment";
            // Only an exact empty string is rejected. Text made only of spaces, such as "  ", is
            // sent as a comment.
            if ("".equals(commentDetail.getText().toString())) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.input_comment_text), Toast.LENGTH_SHORT).show();
            } else {
                Tools.startLoading(mContext, loadingView, loadinglayout);
                RequestParams params = new RequestParams();
                params.put("userid", mContext.getLoginUid());
                params.put("tripid", mTrip.getSyncKey());
                // The image id goes out as text, so the default 0 becomes "0".
                params.put("imgid", String.valueOf(currentImageId));
                params.put("content", commentDetail.getText().toString());
                HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String json) {
                        // The indicator is stopped first, so it ends on every response path,
                        // including a parse error.
                        Tools.stopLoading(mContext, loadingView, loadinglayout);
                        try {
                            JSONObject res = new JSONObject(json);
                            boolean result = res.getBoolean("SUCCESS");
                            if (result) {
                                // On success the whole list is fetched again instead of adding the
                                // new row locally, and the input is cleared. The reload starts its
                                // own loading indicator.
                                loadData(mTrip.getSyncKey());
                                commentDetail.setText("");
                            } else {
                                Toast.makeText(mContext, mContext.getResources().getString(R.string.operation_failed_text), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.operation_failed_text), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // On a transport failure only the indicator stops. There is no toast, and
                        // the input text is kept.
                        Tools.stopLoading(mContext, loadingView, loadinglayout);
                    }
                });
            }
        }
    }

    /**
     * Starts the loading indicator and posts the trip id. When SUCCESS is true, it replaces
     * commentlist with the DATA array in server order and then refreshes the list view.
     */
    public void loadData(String trackId) {
        Tools.startLoading(mContext, loadingView, loadinglayout);
        String url = "http://api.example/comments.cfc?method=commentList";
        RequestParams params = new RequestParams();
        if(mTrip == null){
            params.put("tripid", mTripId);
        }else{
            params.put("tripid", mTrip.getSyncKey());
        }

        HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String json) {
                Tools.stopLoading(mContext, loadingView, loadinglayout);
                try {
                    JSONObject res = new JSONObject(json);
                    boolean result = res.getBoolean("SUCCESS");
                    if (result) {
                        JSONArray lists = res.getJSONArray("DATA");
                        // The clear runs only after SUCCESS and DATA have been read. A failed or
                        // unparsable response therefore keeps the old rows, while an empty DATA
                        // array empties the list.
                        commentlist.clear();
                        int total = lists.length();
                        if (total > 0) {
                            for (int i = 0; i < total; i++) {
                                Comment comment = new Comment();
                                JSONObject tripsJson = lists.getJSONObject(i);
                                // Each getString throws JSONException when its key is missing. One
                                // bad element stops the loop partway, leaving the rows already
                                // added, which the catch block then displays.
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
                                String cover = tripsJson.getString("coverimg");
                                comment.setGender(gender);
                                // "source" is optional. When present it becomes the source image,
                                // otherwise coverimg is used. Even so, coverimg must always be
                                // present, because it is read with getString above.
                                if(tripsJson.has("source")){
                                    String source = tripsJson.getString("source");
                                    comment.setSourceImage(source);
                                }else{
                                    comment.setSourceImage(cover);
                                }

                                commentlist.add(comment);
                            }

                        }
                        loadView();

                    } else {
                        // When SUCCESS is false, neither commentlist nor the view changes.
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.operation_failed_text), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // The view is refreshed even after a parse error, so any rows parsed before
                    // the error are shown.
                    loadView();
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.operation_failed_text), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Tools.stopLoading(mContext, loadingView, loadinglayout);
            }
        });

    }

    /**
     * The first load creates the adapter over commentlist and passes this activity as its third
     * argument. Later loads only notify it, because the list object stays the same.
     */
    public void loadView() {
        if(adapterComment == null){
            adapterComment = new ListViewCommentItemAdapter(mContext, commentlist, this);
            commentListView.setAdapter(adapterComment);
        }else{
            adapterComment.notifyDataSetChanged();
        }
    }

    private OnClickListener likeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            likeTrips();
        }
    };
    /**
     * Opens FollowActivity with the whole trip and a follow value of 2 when the like arrow is
     * tapped.
     */
    private OnClickListener likelistListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("Trips", mTrip);
            bundle.putInt("follow", 2);
            Intent it = new Intent(CommentActivity.this, FollowActivity.class);
            it.putExtras(bundle);
            startActivity(it);
        }
    };

    /**
     * Changes the like before the server answers. The parameter is chosen from the old state, then
     * the icon and isLiked are flipped, then the request is sent. For example, with isLiked at 1
     * it sends liked=NO, shows the unliked icon and sets isLiked to 0. If the server then fails,
     * onFailure computes 1 - 0 = 1 and restores the liked icon.
     */
    public void likeTrips() {
        mContext.initLoginInfo();
        if (!mContext.isLogin()) {
            Bundle bundle = new Bundle();
            Intent it = new Intent(CommentActivity.this, LoginActivity.class);
            it.putExtras(bundle);
            this.startActivity(it);
        } else {
            String url = "http://api.example/trips.cfc?method=addLike";
            RequestParams params = new RequestParams();
            params.put("userid", mContext.getLoginUid());
            params.put("tripid", mTrip.getSyncKey());
            // isLiked must be read here, before the flip below changes it.
            if (isLiked == 1) {
                params.put("liked", "NO");
            } else {
                params.put("liked", "YES");
            }

            if (isLiked == 1) {
                likeBtn.setBackgroundResource(R.drawable.btn_toolbar_like);
                isLiked = 0;
            } else {
                likeBtn.setBackgroundResource(R.drawable.btn_toolbar_liked);
                isLiked = 1;
            }

            HttpHandler.post(url, params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(String json) {
                    try {
                        // On success the avatar strip is reloaded, so the user's own avatar
                        // appears or disappears.
                        if (new JSONObject(json).getBoolean("SUCCESS")) {
                            loadLikeList();
                        } else {
                            // A SUCCESS of false goes through onFailure to undo the flip. A JSON
                            // parse error only shows a toast and keeps the flipped state.
                            onFailure(null, json);
                        }
                    } catch (JSONException e) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.load_data_failed_text), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // The expression 1 - isLiked works as a toggle because the flip above has
                    // already set isLiked to exactly 0 or 1.
                    isLiked = 1 - isLiked;
                    likeBtn.setBackgroundResource(isLiked == 1 ? R.drawable.btn_toolbar_liked : R.drawable.btn_toolbar_like);
                }
            });
        }
    }

    /**
     * Posts the trip id and, when SUCCESS is true, rebuilds userlist and the avatar grid. Unlike
     * loadData, it shows no loading indicator.
     */
    public void loadLikeList() {
        String url = "http://api.example/trips.cfc?method=getLiked";
        RequestParams params = new RequestParams();
        params.put("tripid", mTrip.getSyncKey());

        HttpHandler.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String json) {
                try {
                    JSONObject res = new JSONObject(json);
                    boolean result = res.getBoolean("SUCCESS");
                    if (result) {
                        JSONArray lists = res.getJSONArray("DATA");
                        int total = lists.length();
                        // userlist is cleared only after DATA has been read. A failed response
                        // leaves the previous likers in place.
                        userlist.clear();
                        if (total > 0) {
                            // show at most six avatars
                            for (int i = 0; i < total && i < 6; i++) {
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
                                userlist.add(user);
                            }
                            likelist.setVisibility(View.VISIBLE);
                            sliptline.setVisibility(View.VISIBLE);
                            // A new adapter and click listener are set on every load, instead of
                            // notifying an existing adapter as the comment list does.
                            avatarAdapter = new AvatarGridViewAdapter(mContext, userlist, null);
                            avatarGrid.setAdapter(avatarAdapter);
                            avatarGrid.setOnItemClickListener(new OnGridItemClickListener());
                        } else {
                            // With zero likers, both the strip and its divider are hidden.
                            likelist.setVisibility(View.GONE);
                            sliptline.setVisibility(View.GONE);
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

    /**
     * Opens the profile of a tapped liker. The grid position indexes userlist directly, so it
     * stays within the six entries loaded.
     */
    private final class OnGridItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent it = new Intent(mContext, UserActivity.class);
            it.putExtra("userId", userlist.get(position).getUid());
            startActivity(it);
        }
    }
}

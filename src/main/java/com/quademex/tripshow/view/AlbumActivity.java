/*
 * Lists the device's image folders (MediaStore buckets) and opens a gallery for the one the user
 * picks. onCreate wires the buttons and calls getAlbum, which shows a loading indicator and
 * queries external images on a worker thread. That thread builds one Album per bucket with its
 * name, id, image count and a cover path. The result returns through a Handler on the main thread,
 * which hides the indicator and fills the list. Tapping a row starts PhotoGallaryActivity with
 * that bucket's id as the BucketId extra.
 */
package com.quademex.tripshow.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.quademex.tripshow.R;
import com.quademex.tripshow.adapter.ListViewAlbumAdapter;
import com.quademex.tripshow.bean.Album;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.util.Tools;

import java.util.ArrayList;

public class AlbumActivity extends Activity {
	private final String TAG = AlbumActivity.class.getSimpleName();
	private ImageButton mBackBtn;
	private Button mNextBtn;
	private AppContext mContext;
	/**
	 * Filled on the worker thread; the handler and the click listener read it only after the
	 * message has arrived.
	 */
	private ArrayList<Album> listAlbum;
	private ListView albumListView;
	private ListViewAlbumAdapter adapterAlbum;
	private ContentResolver cr;
	private ImageView loadingView;
	private LinearLayout loadinglayout;
	private Handler myHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = (AppContext) getApplication();
		setContentView(R.layout.activity_album);
		mBackBtn = (ImageButton) findViewById(R.id.album_left_menu);
		mBackBtn.setOnClickListener(back);
		mNextBtn = (Button) findViewById(R.id.navi_album_next);
		mNextBtn.setOnClickListener(next);

		albumListView = (ListView) findViewById(R.id.album_list);
		loadingView = (ImageView) findViewById(R.id.loading);
		loadinglayout = (LinearLayout) findViewById(R.id.layout_loading);
		getAlbum();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resume and pause are reported to MobclickAgent analytics.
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

	private void getAlbum() {
		Tools.startLoading(mContext, this.loadingView, this.loadinglayout);
		// Created from onCreate on the main thread, so list and toast updates in handleMessage run
		// there.
		this.myHandler = new Handler() {
			public void handleMessage(Message msg) {
				Tools.stopLoading(mContext, AlbumActivity.this.loadingView,
						AlbumActivity.this.loadinglayout);
				// 1 means albums were found and -1 means the query threw and a toast is shown. The
				// default 0 means no albums: the loading view is hidden and the list stays empty
				// with no message.
				if (msg.what == 1) {
					adapterAlbum = new ListViewAlbumAdapter(mContext,
							listAlbum);
					albumListView.setAdapter(adapterAlbum);
					albumListView.setOnItemClickListener(itemclick);
				} else {
					int nErrorMsg = msg.what;
					if (nErrorMsg == -1)
						Toast.makeText(mContext, R.string.load_data_failed_text,
								Toast.LENGTH_SHORT).show();
				}
			}
		};
		new Thread() {
			public void run() {
				// Message.obtain binds the message to myHandler and leaves what at 0 until a case
				// below sets it.
				Message msg = Message.obtain(myHandler);
				try {
					listAlbum = new ArrayList<Album>();
					cr = getContentResolver();
					// Bucket name and id over all external images, sorted case-insensitively by
					// name, with distinct=true appended to the URI.
					Cursor cur = cr
							.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
									.buildUpon()
									.appendQueryParameter("distinct", "true")
									.build(),
									new String[] { "bucket_display_name",
											"bucket_id" }, null, null,
									"upper(bucket_display_name) asc");
					getColumnData(cur);
					if (listAlbum.size() > 0) {
						msg.what = 1;
						msg.obj = listAlbum;
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				AlbumActivity.this.myHandler.sendMessage(msg);
			}
		}.start();
	}

	private View.OnClickListener back = new View.OnClickListener() {
		public void onClick(View v) {
			AlbumActivity.this.finish();
		}
	};

	private View.OnClickListener next = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};

	private AdapterView.OnItemClickListener itemclick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent it = new Intent(mContext, PhotoGallaryActivity.class);
			Bundle bundle = new Bundle();
			// position indexes listAlbum, the same list the adapter was built from.
			bundle.putInt("BucketId", (listAlbum.get(position)).getAlbumId());
			it.putExtras(bundle);
			AlbumActivity.this.startActivity(it);
		}
	};

	private void getColumnData(Cursor cur) {
		ContentResolver crr = getContentResolver();
		// An empty outer cursor adds no albums and is only closed.
		if (cur.moveToFirst()) {
			int _id;
			int bucketIdColumn = cur.getColumnIndex("bucket_id");
			int bucketNameColumn = cur.getColumnIndex("bucket_display_name");
			do {
				Album album = new Album();
				_id = cur.getInt(bucketIdColumn);
				String bucketname = cur.getString(bucketNameColumn);
				String path = "";
				String[] selectArgs = { String.valueOf(_id) };
				// images of this bucket, used for the cover path and the count
				Cursor c = crr.query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI
								.buildUpon().build(), new String[] { "_data" },
						"bucket_id=?", selectArgs,
						"upper(bucket_display_name) desc");
				// The first row's file path becomes the album cover, and the row count becomes its
				// image count.
				c.moveToFirst();
				path = c.getString(c.getColumnIndex("_data"));
				int count = c.getCount();
				album.setAlbumNum(String.valueOf(count));
				c.close();
				album.setAlbumName(bucketname);
				album.setPathImage(path);
				album.setAlbumId(_id);
				listAlbum.add(album);
			} while (cur.moveToNext());
		}
		cur.close();
	}
}

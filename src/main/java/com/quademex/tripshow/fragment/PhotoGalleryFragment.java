/*
 * Shows the images of one MediaStore bucket as a thumbnail grid, lets the user select up to 60 of
 * them, then re-encodes each selected photo as a temporary JPEG and opens RecordActivity with the
 * selection. A background thread queries the bucket into list. A Handler on the UI thread gets
 * message 1 to attach the grid adapter, or message 2 to start recording. selectedlist is one
 * shared instance: grid clicks, the adapter, the reset button and the compression thread all
 * change it in place before message 2 serializes it. The ImageFetcher follows the fragment
 * lifecycle: it pauses while the grid flings, stops tasks early in onPause and closes its cache in
 * onDestroy.
 */
package com.quademex.tripshow.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quademex.tripshow.R;
import com.quademex.tripshow.adapter.PhotoGridViewAdapter;
import com.quademex.tripshow.bean.Image;
import com.quademex.tripshow.common.AppConfig;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.gallery.ImageCache;
import com.quademex.tripshow.gallery.ImageFetcher;
import com.quademex.tripshow.media.ImageManager;
import com.quademex.tripshow.util.StringUtils;
import com.quademex.tripshow.util.Tools;
import com.quademex.tripshow.view.RecordActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The framework recreates fragments through the no-argument constructor; BucketId is kept in the
 * arguments too, so a recreated instance queries the same bucket.
 */
@SuppressLint("ValidFragment")
public class PhotoGalleryFragment extends Fragment {
	private static final String TAG = PhotoGalleryFragment.class
			.getSimpleName();
	private GridView grid;
	private ContentResolver cr;
	private ArrayList<Image> list;
	private Handler myHandler;
	private AppContext mContext;
	private AlertDialog mDialog;
	private PhotoGridViewAdapter gridAdapter;
	private View mResortBtn;
	private View mNextBtn;
	private View coverView;
	private View mLayoutOp;
	private View mFirstLayoutText;
	private ArrayList<Image> selectedlist;
	private TextView selectedCount;
	private ImageButton mBack;
	private ImageButton mCamera;// 本应用拍照
	private ImageFetcher mImageFetcher;
	private LinearLayout loadinglayout;
	private ImageView loadingView;
	private static final String IMAGE_CACHE_DIR = "thumbs";
	/**
	 * MediaStore BUCKET_ID whose images are listed; it is matched as a string in the query
	 * selection.
	 */
	private int BucketId;

	public PhotoGalleryFragment() {
	}

	public PhotoGalleryFragment(int bucketId) {
		this.BucketId = bucketId;
		Bundle args = new Bundle();
		args.putInt("BucketId", bucketId);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the bucket when the framework recreates the fragment through the no-argument
		// constructor, which leaves the field at 0.
		if (getArguments() != null)
			BucketId = getArguments().getInt("BucketId");
		mContext = (AppContext) getActivity().getApplication();

		// Create ImageFetcher
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(mContext,
				IMAGE_CACHE_DIR);
		// Set memory cache to 15% of mem class
		cacheParams.setMemCacheSizePercent(0.15f);
		mImageFetcher = new ImageFetcher(mContext, 80);
		// Clears the fetcher's cache before addImageCache attaches a fresh one built from
		// cacheParams.
		mImageFetcher.clearCache(); // 清除缓存
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),
				cacheParams);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_gridphoto, container, false);

		grid = (GridView) v.findViewById(R.id.gridphoto);
		loadingView = (ImageView) v.findViewById(R.id.loading);
		loadinglayout = (LinearLayout) v.findViewById(R.id.layout_loading);
		mFirstLayoutText = (RelativeLayout) v
				.findViewById(R.id.layout_opration_text);
		mFirstLayoutText.setVisibility(View.VISIBLE);

		mLayoutOp = (LinearLayout) v.findViewById(R.id.layout_opration);
		mLayoutOp.setVisibility(View.GONE);

		selectedCount = (TextView) v.findViewById(R.id.selected_num_text);
		selectedCount.setText(R.string.resort_text);

		mResortBtn = (RelativeLayout) v.findViewById(R.id.resort_btn);
		mResortBtn.setOnClickListener(resortlistener);

		mNextBtn = (RelativeLayout) v.findViewById(R.id.next_step_btn);
		mNextBtn.setOnClickListener(nextlistener);

		mBack = (ImageButton) v.findViewById(R.id.left_back);
		mBack.setOnClickListener(backlistener);

		mCamera = (ImageButton) v.findViewById(R.id.navi_camera);

		grid.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {

				// Pause fetcher to ensure smoother scrolling when
				// flinging
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					mImageFetcher.setPauseWork(true);
				} else {
					mImageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// The thread started here cannot deliver to the handler before selectedlist is assigned
		// below. The handler runs on the main thread, and the main thread is still busy finishing
		// this method.
		getThumbnail();
		selectedlist = new ArrayList<Image>();
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-enables the fetcher that onPause told to exit early, and rebinds visible cells so
		// their thumbnails load again.
		mImageFetcher.setExitTasksEarly(false);
		if (gridAdapter != null)
			gridAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears the pause flag so no pending load stays blocked, then makes running tasks stop
		// early and flushes the cache before the fragment leaves the screen.
		mImageFetcher.setPauseWork(false);
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);

	}

	// 重新选取图片
	private View.OnClickListener resortlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clears the list in place because the adapter and the grid click handler both hold
			// this same instance.
			selectedlist.clear();
			gridAdapter.setSelectedList(selectedlist);
			gridAdapter.notifyDataSetChanged();
			mFirstLayoutText.setVisibility(View.VISIBLE);
			mLayoutOp.setVisibility(View.GONE);
		}
	};

	private View.OnClickListener nextlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// The loading indicator stays up until the handler receives message 2 from
			// PickImageThread, since handleMessage always calls stopLoading first.
			Tools.startLoading(mContext, loadingView, loadinglayout);
			pick2Local();
		}
	};

	// homebutton back listener
	private View.OnClickListener backlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			getActivity().finish();
		}
	};

	/**
	 * 获取当前相册中所有图片的缩略图
	 */
	private void getThumbnail() {
		Tools.startLoading(mContext, loadingView, loadinglayout);
		// Created on the main thread, so handleMessage runs there and may touch views. Message 1
		// means the bucket query returned rows. Message 2 means compression finished. Any other
		// code (0 for an empty bucket, -1 for an exception) only hides the loading indicator and
		// leaves the grid without an adapter.
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Tools.stopLoading(mContext, loadingView, loadinglayout);
				if (msg.what == 1) {
					gridAdapter = new PhotoGridViewAdapter(mContext, list,
							selectedlist, mImageFetcher);
					grid.setAdapter(gridAdapter);
					grid.setOnItemClickListener(new OnGridItemClickListener());
				} else if (msg.what == 2) {
					Bundle bundle = new Bundle();
					bundle.putSerializable("selected", selectedlist);
					Intent intent = new Intent(mContext, RecordActivity.class); // 录制
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		};
		new Thread() {

			@Override
			public void run() {
				// An obtained Message starts with what = 0. It becomes 1 only when rows were found
				// and -1 on an exception, and it is sent in every case.
				Message msg = Message.obtain(myHandler); // 获取一个Message实例
				try {
					list = new ArrayList<Image>();
					cr = mContext.getContentResolver();
					String columns[] = new String[] {
							MediaStore.Images.Media._ID,
							MediaStore.Images.Media.BUCKET_ID,
							MediaStore.Images.Media.DATA }; // 要哪些字段
					String selectionArgs[] = new String[] { String
							.valueOf(BucketId) };
					// Selects only rows whose BUCKET_ID equals BucketId, with the highest _ID
					// first.
					Cursor c = cr.query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							columns, MediaStore.Images.Media.BUCKET_ID + "=?",
							selectionArgs,
							MediaStore.Images.Media._ID + " DESC");// 查询
					getColumnData(c);

					if (list.size() > 0) {
						msg.what = 1;
						msg.obj = list;
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				myHandler.sendMessage(msg);// 发送消息
			}

		}.start();
	}

	/**
	 * 获取每个字段的数据
	 * 
	 * @param cur
	 */
	private void getColumnData(Cursor cur) {
		// moveToFirst is false for an empty cursor, so no Image is added and the cursor is still
		// closed.
		if (cur.moveToFirst()) {

			int _idColumn = cur
					.getColumnIndex(MediaStore.Images.Media._ID);
			int image_idColumn = cur
					.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
			int dataColumn = cur
					.getColumnIndex(MediaStore.Images.Media.DATA);
			Image photo;
			do {
				int _id = cur.getInt(_idColumn);
				// This column holds BUCKET_ID, so every Image from one query gets the same value
				// for setImageId. The DATA path is stored as the thumb path.
				int image_id = cur.getInt(image_idColumn);
				String image_path = cur.getString(dataColumn);

				photo = new Image();
				photo.setThumbPath(image_path);
				photo.setImageId(image_id);
				photo.setId(_id);
				list.add(photo);

			} while (cur.moveToNext());
		}
		cur.close();
	}

	/**
	 * 获取每张图的数据原图
	 * 
	 * @param photo
	 * @return
	 */
	private Image getImageSource(Image photo) {
		// Looks up the photo's full MediaStore row by its _ID, using a null projection to get all
		// columns. It writes the values onto the same Image instance and returns it. If no row
		// matches, the instance comes back unchanged and its source path is not set by this
		// method.
		ContentResolver cr = mContext.getContentResolver();

		String selectionArgs[] = new String[] { String.valueOf(photo.getId()) };

		Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				null, MediaStore.Images.Media._ID + "=?", selectionArgs,
				MediaStore.Images.Media._ID + " DESC");// 查询

		while (c.moveToNext()) {
			String url = c.getString(c
					.getColumnIndex(MediaStore.Images.Media.DATA));
			float lat = c.getFloat(c
					.getColumnIndex(MediaStore.Images.ImageColumns.LATITUDE));
			float lng = c.getFloat(c
					.getColumnIndex(MediaStore.Images.ImageColumns.LONGITUDE));
			long times = c
					.getLong(c
							.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED));
			int height = c
					.getInt(c
							.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT));
			int width = c
					.getInt(c
							.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH));
			c.getInt(c
					.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
			photo.setLat(lat);
			photo.setLng(lng);
			photo.setCreateTime(times);
			// MediaStore DATE_ADDED counts seconds since the epoch; it is cast to int before being
			// formatted as a date.
			photo.setDateTime(StringUtils
					.toFormatDate((int) times, "yyyy-MM-dd"));
			photo.setIsSync(0);
			// Half of the stored size becomes the requested decode size; for example, a 4000x3000
			// photo asks for 2000x1500.
			photo.setHeight(height / 2);
			photo.setWidth(width / 2);
			photo.setSourcePath(url);

		}
		c.close();
		return photo;
	}

	/**
	 * 启动线程对图片压缩处理
	 */
	public void pick2Local() {
		Thread lt = new Thread(new PickImageThread());
		lt.start();
	}

	/** 图片压缩处理 */
	class PickImageThread implements Runnable {
		@Override
		public void run() {
			// Counts only the images that are kept, so order ids stay contiguous. With A, B and C
			// selected and B no longer decodable, A gets 0 and C gets 1.
			int order = 0;
			if (selectedlist.size() > 0) {
				Iterator<Image> iter = selectedlist.iterator();
				while (iter.hasNext()) {
					Image image = iter.next();
					// getImageSource returns the same object, so its updates land on the element
					// held in selectedlist.
					image = getImageSource(image);
					Bitmap bitSource = ImageManager.decodeScaledBitmapFromSdCard(
							image.getSourcePath(), image.getWidth(),
							image.getHeight());
					// A photo deleted from storage since it was picked decodes to null: it leaves
					// the selection.
					if (bitSource == null) {
						iter.remove();
						continue;
					}
					bitSource = ImageManager.getRotatedBitmap(
							image.getThumbPath(), bitSource);
					// Replaces the halved MediaStore dimensions with the real size of the decoded
					// and rotated bitmap.
					image.setWidth(bitSource.getWidth());
					image.setHeight(bitSource.getHeight());

					ByteArrayOutputStream big = new ByteArrayOutputStream();
					// Re-encodes the bitmap in memory as a JPEG at quality 90 before writing it
					// out.
					bitSource.compress(Bitmap.CompressFormat.JPEG, 90, big);
					byte[] buffer = big.toByteArray();

					String path = AppConfig.IMAGE_MEDIA_DIR + "/image/tmp/";
					File dir = new File(path);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// The temporary file is named by the current time in milliseconds, with no
					// extension, under the tmp directory created above.
					long timestamp = System.currentTimeMillis();
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(path + timestamp);
						fos.write(buffer);
						fos.close();
						big.close();
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						try {
							fos.close();
						} catch (IOException e2) {
						}
					}
					// From here on the Image's source path points to the temporary copy instead of
					// the MediaStore file.
					image.setSourcePath(path + timestamp);
					image.setOrderId(order);
					order++;
				}
			}
			// Message 2 is sent even when the selection is empty or every image was removed, so
			// RecordActivity opens in either case.
			Message msg = new Message();
			msg.what = 2;
			myHandler.sendMessage(msg);
			return;
		}
	}

	private final class OnGridItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A tap toggles the tapped item. An item already selected is always removed, while a
			// new item is refused with a toast once 60 are selected.
			if (!selectedlist.contains(list.get(position))) {
				if (selectedlist.size() >= 60) {
					Toast.makeText(
							mContext,
							mContext.getResources().getString(
									R.string.pick_picture_tips_text), 
							Toast.LENGTH_SHORT).show();
					return;
				}

				selectedlist.add(list.get(position));
			} else {
				selectedlist.remove(list.get(position));
			}

			if (selectedlist.size() > 0) {
				mFirstLayoutText.setVisibility(View.GONE);
				mLayoutOp.setVisibility(View.VISIBLE);
				// The label shows the resort text followed by the current count, for example "… 3"
				// after three taps.
				selectedCount.setText(mContext.getResources().getString(
						R.string.resort_text)
						+ " " + selectedlist.size());
			} else {
				mFirstLayoutText.setVisibility(View.VISIBLE);
				mLayoutOp.setVisibility(View.GONE);
			}
			// Passes the list again and refreshes so every cell redraws its selected state.
			gridAdapter.setSelectedList(selectedlist);
			gridAdapter.notifyDataSetChanged();

		}
	}
}

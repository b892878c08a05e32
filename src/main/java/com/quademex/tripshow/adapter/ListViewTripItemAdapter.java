/*
 * Binds Trips items to rows with a cover, author avatar, shortened title, nickname, like and
 * comment counts, date and an mm:ss duration. Covers go through the Universal Image Loader
 * singleton using displayOptions, and a failed load shows a Toast describing the failure. The
 * author avatar loads through the adapter's BitmapManager unless the string is empty or equals the
 * bare upload-directory URL, in which case the default avatar is scaled to 100x100. Each avatar
 * carries its Trips as the view tag, so its click handler opens UserActivity for that trip's user.
 */
package com.quademex.tripshow.adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.quademex.tripshow.R;
import com.quademex.tripshow.bean.Trips;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.media.BitmapManager;
import com.quademex.tripshow.media.ImageUtils;
import com.quademex.tripshow.view.UserActivity;

import java.util.ArrayList;

public class ListViewTripItemAdapter extends BaseAdapter {

	private static final String TAG = PhotoGridViewAdapter.class
			.getSimpleName();

	private LayoutInflater listContainer;
	private AppContext mContext;
	private ArrayList<?> listItems;

	private BitmapManager bitmapManager;
	private Bitmap loading;

	public ListViewTripItemAdapter(AppContext c, ArrayList<?> listItems) {
		mContext = c;
		this.listItems = listItems;
		listContainer = LayoutInflater.from(mContext);
		loading = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.default_pic);
		bitmapManager = new BitmapManager();
	}

	/**
	 * This singleton must have been configured with init before displayImage is called, or
	 * Universal Image Loader throws IllegalStateException.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * resetViewBeforeLoading clears a recycled ImageView so an old cover does not show while the
	 * new one loads. EXACTLY scales to the target size, RGB_565 uses two bytes per pixel, and
	 * default_pic covers the loading, empty-URI and failure cases.
	 */
	DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.default_pic)
			.showImageOnFail(R.drawable.default_pic)
			.resetViewBeforeLoading(true).cacheOnDisc(true)
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.showImageOnLoading(R.drawable.default_pic)
			.displayer(new FadeInBitmapDisplayer(100)).build();

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return listItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;

		// Only a null convertView is inflated; a recycled view must carry the holder set in this
		// branch.
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.list_trips_item, null);

			listItemView = new ListItemView();

			listItemView.image = (ImageView) convertView
					.findViewById(R.id.trip_cover);
			listItemView.avatar = (ImageView) convertView
					.findViewById(R.id.user_center_avatar);
			listItemView.title = (TextView) convertView
					.findViewById(R.id.trip_title);
			listItemView.user = (TextView) convertView
					.findViewById(R.id.item_user_name);
			listItemView.likeCount = (TextView) convertView
					.findViewById(R.id.trips_like);
			listItemView.commentCount = (TextView) convertView
					.findViewById(R.id.trips_comment);
			listItemView.date = (TextView) convertView
					.findViewById(R.id.trips_item_date);
			listItemView.duration = (TextView) convertView
					.findViewById(R.id.trip_duration);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// 设置数据
		Trips trips = (Trips) listItems.get(position);

		// Names longer than 9 characters are cut to their first 9 plus "...", so "Mountain Trail"
		// becomes "Mountain ...".
		if (trips.getName().length() > 9) {
			listItemView.title
					.setText(trips.getName().subSequence(0, 9) + "...");
		} else {
			listItemView.title.setText(trips.getName());
		}
		listItemView.user.setText(null);
		listItemView.user.setText(trips.getNickname());

		// For example, a favorite count of 3 reads "3 " followed by trip_item_like_text, and the
		// comment count is formatted the same way.
		Resources res = mContext.getResources();
		// 设置喜欢数、评论数
		listItemView.likeCount.setText(String.valueOf(trips.getFavCount())
				+ " " + res.getString(R.string.trip_item_like_text));
		listItemView.commentCount.setText(String.valueOf(trips
				.getCommentCount())
				+ " "
				+ res.getString(R.string.trip_item_comment_text));

		// An avatar counts as missing when it is empty or exactly the upload directory URL with no
		// file name; getAvatar() must be non-null.
		if (!"http://app.example/upload/avatar/".equals(trips
				.getAvatar().toString())
				&& !"".equals(trips.getAvatar().toString())) {

			bitmapManager.loadBitmap(trips.getAvatar().toString(),
					listItemView.avatar, BitmapFactory.decodeResource(mContext
							.getResources(), R.drawable.default_avatar), 100,
					100);
		} else {

			// On this path the default avatar is decoded and scaled to 100x100 again on every
			// bind.
			Bitmap bmp = ImageUtils.zoomBitmap(BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.default_avatar), 100,
					100);

			listItemView.avatar.setImageBitmap(bmp); // 默认头像
		}
		// 设置tag
		listItemView.avatar.setTag(trips);
		listItemView.date.setText(trips.getDatetime());
		// 设置时间
		int duration = trips.getDurationTime();
		// The duration is in milliseconds and minutes are not capped at 59: 125000 gives 2 and 5,
		// shown "02:05", while 3700000 gives "61:40".
		int left_minute = duration / 1000 / 60;
		int left_second = duration / 1000 % 60;
		String left_min;
		String s;
		// Values below 10 are zero-padded to two digits, and minutes of 100 or more print three
		// digits.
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
		listItemView.duration.setText(left_min + ":" + s);

		// The scale type is set on every bind so recycled rows always crop the cover to fill the
		// view.
		listItemView.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageLoader.displayImage(trips.getCover().toString(),
				listItemView.image, displayOptions,
				new SimpleImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

						String message = null;
						// Maps each listed FailReason type to a short English message for the
						// Toast below.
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
						default:
							break;
						}
						// A Toast is shown for every cover that fails, so several failing rows
						// produce several toasts in a row.
						Toast.makeText(mContext, message, Toast.LENGTH_SHORT)
								.show();

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
					}
				});

		// The handler reads the Trips from the avatar's tag, which is reset on every bind, so a
		// recycled row opens the user of its current item rather than the item it was first built
		// for.
		listItemView.avatar.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Trips trip = (Trips) v.getTag();
				Intent it = new Intent(mContext, UserActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("userId", trip.getUserId());
				// FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
				// Activity.
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				it.putExtras(bundle);
				mContext.startActivity(it);
			}
		});
		return convertView;
	}

	/**
	 * Caches all eight child views of list_trips_item so a recycled row is rebound without
	 * lookups.
	 */
	static class ListItemView { // 自定义控件集合
		public ImageView image;
		public ImageView avatar;
		public TextView title;
		public TextView user;
		public TextView likeCount;
		public TextView commentCount;
		public TextView date;
		public TextView duration;
	}
}

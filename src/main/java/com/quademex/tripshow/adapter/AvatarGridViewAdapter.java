/*
 * Binds a list of UserInfo items to grid cells that each show one avatar image. getView reuses a
 * recycled cell through the ListItemView holder kept as the view's tag. It then picks the image
 * source from the avatar string: an empty string shows the default drawable, a string without
 * "http" is decoded from a local path at 70x70, and any other string goes to a new BitmapManager
 * with the default avatar as placeholder.
 */
package com.quademex.tripshow.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quademex.tripshow.R;
import com.quademex.tripshow.bean.UserInfo;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.media.BitmapManager;
import com.quademex.tripshow.media.ImageManager;

import java.util.ArrayList;

public class AvatarGridViewAdapter extends BaseAdapter {

	private static final String TAG = AvatarGridViewAdapter.class
			.getSimpleName();

	private LayoutInflater listContainer;
	private AppContext mContext;
	private ArrayList<?> listItems;
	private ArrayList<String> imagelist;

	public AvatarGridViewAdapter(AppContext c, ArrayList<?> listItems,
			ArrayList<String> imagelist) {
		mContext = c;
		this.listItems = listItems;
		listContainer = LayoutInflater.from(mContext);
		this.imagelist = imagelist;
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return listItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Positions must lie within listItems, and every item must be a UserInfo, or the cast further
	 * down throws ClassCastException.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;

		// Only a freshly inflated cell gets a holder, so a recycled convertView is assumed to
		// carry the ListItemView tag set in this branch.
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.avatar_gridview_item,
					null);

			listItemView = new ListItemView();

			listItemView.image = (ImageView) convertView
					.findViewById(R.id.avatar_grid_item);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		UserInfo user = (UserInfo) listItems.get(position);

		// getAvatar() must not return null, since toString() is called on it before any check.
		if (!"".equals(user.getAvatar().toString())) {
			// The test is a substring match, so a local path such as "/sdcard/http_a.png" also
			// takes the network branch.
			if (!user.getAvatar().toString().contains("http")) {
				// 以适当的大小显示图片
				Bitmap bmp = ImageManager.decodeScaledBitmap(user.getAvatar()
						.toString(), 70, 70);
				listItemView.image.setImageBitmap(bmp);
			} else {

				// A fresh BitmapManager is built for each cell with a remote avatar, and the
				// placeholder bitmap is decoded from resources again on every such bind.
				BitmapManager bimapManager = new BitmapManager();
				bimapManager.loadBitmap(user.getAvatar().toString(),
						listItemView.image, BitmapFactory.decodeResource(
								mContext.getResources(),
								R.drawable.default_timeline_avatar), 70, 70);
			}
		} else {
			listItemView.image
					.setImageResource(R.drawable.default_timeline_avatar);
		}
		return convertView;
	}

	/**
	 * Caching the ImageView here means findViewById runs once per inflated cell, not on every
	 * bind.
	 */
	static class ListItemView { // 自定义控件集合
		public ImageView image;
	}
}

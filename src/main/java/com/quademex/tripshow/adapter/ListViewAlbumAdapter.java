/*
 * Binds Album items to rows that show a cover image, the album name and a count followed by a
 * localized suffix. The FinalBitmap instance created in the constructor loads every cover at
 * 80x80. Rows are recycled through the ListItemView holder stored in the view tag.
 */
package com.quademex.tripshow.adapter;

import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quademex.tripshow.R;
import com.quademex.tripshow.bean.Album;
import com.quademex.tripshow.common.AppContext;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class ListViewAlbumAdapter extends BaseAdapter {

	private static final String TAG = ListViewAlbumAdapter.class
			.getSimpleName();

	private LayoutInflater listContainer;
	private AppContext mContext;
	private FinalBitmap fb;
	private ArrayList<?> listItems;

	public ListViewAlbumAdapter(AppContext c, ArrayList<?> listItems) {
		mContext = c;
		this.listItems = listItems;
		listContainer = LayoutInflater.from(mContext);
		fb = FinalBitmap.create(mContext);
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

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;

		// A recycled view whose tag is null is inflated again, so the cast in the else branch
		// always sees a holder set by this method.
		if (convertView == null || convertView.getTag() == null) {
			convertView = listContainer.inflate(R.layout.album_item, null);

			listItemView = new ListItemView();

			listItemView.image = (ImageView) convertView
					.findViewById(R.id.album_cover);
			listItemView.albumeName = (TextView) convertView
					.findViewById(R.id.album_name);
			listItemView.albumeNum = (TextView) convertView
					.findViewById(R.id.album_num);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		Album album = (Album) listItems.get(position);
		listItemView.albumeName.setText(album.getAlbumName());
		// For an album count of 12 the label reads "12 " followed by the pick_num_text string.
		listItemView.albumeNum.setText(album.getAlbumNum() + " "
				+ mContext.getResources().getString(R.string.pick_num_text));

		// The empty_photo drawable is passed as both the loading and the failure image, and both
		// bitmaps are decoded from resources on every bind.
		fb.display(
				listItemView.image,
				album.getPathImage(),
				80,
				80,
				BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.empty_photo),
				BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.empty_photo));

		return convertView;
	}

	/**
	 * Holds the three child views so rebinding a recycled row needs no findViewById lookups.
	 */
	static class ListItemView { // 自定义控件集合
		public ImageView image;
		public TextView albumeName;
		public TextView albumeNum;
	}
}

/*
 * Binds UserInfo items to friend rows showing avatar, name, a gender label and the last-online
 * time. getView inflates friend_list_item only when no convertView is given; otherwise it reuses
 * the holder from the tag. The avatar comes from the default_avatar drawable when the string is
 * empty, from a local decode at 60x60 when it lacks "http", and otherwise from a new BitmapManager
 * at 64x64 with default_timeline_avatar as placeholder.
 */
package com.quademex.tripshow.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quademex.tripshow.R;
import com.quademex.tripshow.bean.UserInfo;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.media.BitmapManager;
import com.quademex.tripshow.media.ImageManager;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class ListViewFriendItemAdapter extends BaseAdapter {

	private static final String TAG = ListViewCommentItemAdapter.class
			.getSimpleName();

	private LayoutInflater listContainer;
	private AppContext mContext;
	private FinalBitmap fb;
	private ArrayList<?> listItems;

	public ListViewFriendItemAdapter(AppContext c, ArrayList<?> listItems) {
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

		// A recycled view is assumed to carry the holder set below; a view with a null tag would
		// make the later field access fail.
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.friend_list_item, null);

			listItemView = new ListItemView();

			listItemView.image = (ImageView) convertView
					.findViewById(R.id.friend_avatar);
			listItemView.userName = (TextView) convertView
					.findViewById(R.id.friend_name);
			listItemView.gender = (TextView) convertView
					.findViewById(R.id.friend_gender);
			listItemView.time = (TextView) convertView
					.findViewById(R.id.created_time);

			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		UserInfo user = (UserInfo) listItems.get(position);
		listItemView.userName.setText(user.getName());

		// Only the exact string "m" gives the male label; any other value, including null or "M",
		// shows the female label.
		if ("m".equals(user.getGender())) {
			listItemView.gender.setText(mContext.getResources().getString(
					R.string.male_text));
		} else {
			listItemView.gender.setText(mContext.getResources().getString(
					R.string.female_text));
		}

		// getLatestonline() must be non-null because toString() is called on it directly.
		listItemView.time.setText(user.getLatestonline().toString());

		if (!"".equals(user.getAvatar().toString())) {
			// Remote avatars are requested at 64x64 with one placeholder, local ones are decoded
			// at 60x60, and an empty avatar uses a different drawable, default_avatar.
			if (!user.getAvatar().contains("http")) {
				Bitmap bmp = ImageManager.decodeScaledBitmap(user.getAvatar(),
						60, 60);
				listItemView.image.setImageBitmap(bmp);
			} else {
				// A new BitmapManager is created on every bind that takes this branch.
				BitmapManager bimapManager = new BitmapManager();
				bimapManager.loadBitmap(user.getAvatar(), listItemView.image,
						BitmapFactory.decodeResource(mContext.getResources(),
								R.drawable.default_timeline_avatar), 64, 64);
			}
		} else {
			listItemView.image.setImageResource(R.drawable.default_avatar);
		}
		return convertView;
	}

	static class ListItemView {
		public ImageView image;
		public TextView userName;
		public TextView gender;
		public TextView time;
	}
}

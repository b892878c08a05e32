/*
 * Binds Comment items to rows showing the author avatar, nickname, time, text and an attached
 * source image. getView reuses rows through the holder in the view tag and fills the three text
 * fields directly from the Comment. For the avatar, an empty string shows the default drawable, a
 * string without "http" is decoded locally at 60x60, and anything else is loaded asynchronously
 * through the adapter's single BitmapManager. The source image shows empty_photo when its string
 * is empty; otherwise it always goes through the same BitmapManager at 100x100.
 */
package com.quademex.tripshow.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quademex.tripshow.R;
import com.quademex.tripshow.bean.Comment;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.media.BitmapManager;
import com.quademex.tripshow.media.ImageManager;
import com.quademex.tripshow.view.CommentActivity;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

public class ListViewCommentItemAdapter extends BaseAdapter {

	private static final String TAG = ListViewCommentItemAdapter.class
			.getSimpleName();

	private LayoutInflater listContainer;
	private AppContext mContext;
	private FinalBitmap fb;
	private ArrayList<?> listItems;
	/**
	 * Created once in the constructor and shared by every row, so all avatar and source-image
	 * loads for this list pass through one manager.
	 */
	private BitmapManager bimapManager;
	private Activity activity;

	/**
	 * The caller must pass a CommentActivity, which is stored only as a plain Activity.
	 */
	public ListViewCommentItemAdapter(AppContext c, ArrayList<?> listItems,
			CommentActivity activity) {
		mContext = c;
		this.listItems = listItems;
		listContainer = LayoutInflater.from(mContext);
		this.activity = activity;
		bimapManager = new BitmapManager();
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

		// Inflating again when the tag is null ensures a holder exists before the fields are set.
		if (convertView == null || convertView.getTag() == null) {
			convertView = listContainer.inflate(R.layout.comment_item, null);

			listItemView = new ListItemView();

			listItemView.image = (ImageView) convertView
					.findViewById(R.id.comment_avatar);
			listItemView.userName = (TextView) convertView
					.findViewById(R.id.comment_name);
			listItemView.time = (TextView) convertView
					.findViewById(R.id.comment_time);
			listItemView.comment = (TextView) convertView
					.findViewById(R.id.comment_detail);
			listItemView.sourceImage = (ImageView) convertView
					.findViewById(R.id.comment_image);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		Comment comment = (Comment) listItems.get(position);
		listItemView.userName.setText(comment.getNickname());
		listItemView.time.setText(comment.getCreated());
		listItemView.comment.setText(comment.getContent());

		// getAvatar() must be non-null; the empty-string test guards only the blank case.
		if (!"".equals(comment.getAvatar().toString())) {
			if (!comment.getAvatar().toString().contains("http")) {
				// Local avatars are decoded synchronously on the calling thread at 60x60.
				Bitmap bmp = ImageManager.decodeScaledBitmap(comment.getAvatar()
						.toString(), 60, 60);
				listItemView.image.setImageBitmap(bmp);
			} else {
				bimapManager.loadBitmap(
						comment.getAvatar().toString(),
						listItemView.image,
						BitmapFactory.decodeResource(mContext.getResources(),
								R.drawable.default_timeline_avatar), 60, 60);
			}
		} else {
			listItemView.image
					.setImageResource(R.drawable.default_timeline_avatar);
		}

		// The source image has no local-path branch, so any non-empty string, whether a file path
		// or a URL, is handed to the BitmapManager.
		if ("".equals(comment.getSourceImage().toString())) {
			listItemView.sourceImage.setImageResource(R.drawable.empty_photo);
		} else {
			bimapManager.loadBitmap(comment.getSourceImage().toString(),
					listItemView.sourceImage, BitmapFactory.decodeResource(
							mContext.getResources(), R.drawable.empty_photo),
					100, 100);
		}

		return convertView;
	}

	/**
	 * Caches all five child views so a recycled row is rebound without lookups.
	 */
	static class ListItemView { // 自定义控件集合
		public ImageView image;
		public TextView userName;
		public TextView time;
		public TextView comment;
		public ImageView sourceImage;
	}
}

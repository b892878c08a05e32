/*
 * Supplies the cells of a photo grid. Each item is cast to an Image and drawn into a recycled cell
 * whose image and tick views are cached in a holder. The bitmap is loaded through the
 * ImageFetcher. Selection comes from a separate list whose order gives each selected photo its
 * tick number. setSelectedList only swaps that list, so the grid shows the change on the next
 * getView pass.
 */
package com.quademex.tripshow.adapter;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quademex.tripshow.R;
import com.quademex.tripshow.bean.Image;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.gallery.ImageFetcher;

import java.util.ArrayList;

public class PhotoGridViewAdapter extends BaseAdapter {
	private static final String TAG = PhotoGridViewAdapter.class.getSimpleName();
	private AppContext mContext;
	private LayoutInflater listContainer;// 视图容器
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions displayOptions;
	/**
	 * Typed as a wildcard list, but getView casts each element to Image, so the list must hold
	 * only Image objects or a ClassCastException follows.
	 */
	private ArrayList<?> listItems;// 数据集合
	/**
	 * Order matters here: a photo's index in this list plus one is the number printed on its tick.
	 */
	private ArrayList<Image> selectedlist;
	private ImageFetcher mImageFetcher;

	public PhotoGridViewAdapter(AppContext c, ArrayList<?> listItems, ArrayList<Image> selectedlist, ImageFetcher mImageFetcher) {
		mContext = c;
		this.listItems = listItems;
		listContainer = LayoutInflater.from(mContext);// 创建视图容器并设置上下文
		this.selectedlist = selectedlist;
		this.mImageFetcher = mImageFetcher;
		// Options show the empty_photo drawable while loading, for an empty address and on
		// failure. They keep decoded images in memory and use RGB_565, which takes two bytes per
		// pixel instead of four.
		displayOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.empty_photo)
				.showImageForEmptyUri(R.drawable.empty_photo).showImageOnFail(R.drawable.empty_photo).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return listItems.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when items are inserted or removed.
		return position;
	}
	
	/**
	 * Only replaces the reference and redraws nothing; visible cells change once the grid asks for
	 * views again.
	 */
	public void setSelectedList(final ArrayList<Image> selectedlist) {
		this.selectedlist = selectedlist;

	}

	/**
	 * Item设置
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// 自定义视图
		ListItemView listItemView = null;
		// A null convertView means no recycled cell is available. The layout is then inflated and
		// its two child views are looked up once and kept in the tag, so recycled cells skip
		// findViewById.
		if (convertView == null) {
			convertView = listContainer.inflate(R.layout.photos_grid_item, null);
			// 获取控件对象
			listItemView = new ListItemView();
			listItemView.image = (ImageView) convertView.findViewById(R.id.imageViewThumb);
			listItemView.tick = (TextView) convertView.findViewById(R.id.imageTick);
			
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		Image photo = (Image) listItems.get(position);
		// Both branches set visibility and background because a recycled cell may still carry the
		// look of a previously selected photo. Example: a photo that is the third entry in
		// selectedlist gets indexOf 2, so its tick shows 3.
		if (selectedlist.contains(photo)) {
			int index = selectedlist.indexOf(photo);
			listItemView.tick.setVisibility(View.VISIBLE);
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.nav_bg_trans));
			listItemView.tick.setText(String.valueOf(index + 1));
		} else {
			listItemView.tick.setVisibility(View.GONE);
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.tranwhite2));
		}
		// 设置图片
		try {
			// If the fetcher throws IllegalArgumentException, the cell falls back to the
			// placeholder and the rest of the grid still draws.
			mImageFetcher.loadImage(photo, listItemView.image);
		} catch (IllegalArgumentException e) {
			listItemView.image.setImageResource(R.drawable.empty_photo);
		}
		return convertView;
	}

	/**
	 * Holder stored in each cell's tag so child lookups happen only when a cell is first inflated.
	 */
	static class ListItemView { // 自定义控件集合
		public ImageView image;
		public TextView tick;
	}
}

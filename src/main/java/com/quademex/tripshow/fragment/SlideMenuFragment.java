/*
 * Builds the side menu: a list whose rows come from three parallel resource arrays, topped by a
 * header that shows either a login prompt or the signed-in user's name and avatar. The lifecycle
 * order matters. onAttach stores the application context, onCreate builds the item list,
 * onCreateView inflates the list and header and attaches the adapter, and onResume refreshes the
 * header from login state. A click either hands a new Fragment to the hosting MainActivity through
 * switchFragment, opens LoginActivity, or launches a share chooser, and then updates which row is
 * highlighted.
 */
package com.quademex.tripshow.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quademex.tripshow.MainActivity;
import com.quademex.tripshow.R;
import com.quademex.tripshow.common.AppContext;
import com.quademex.tripshow.media.BitmapManager;
import com.quademex.tripshow.view.FeatureActivity;
import com.quademex.tripshow.view.LoginActivity;
import com.quademex.tripshow.view.MyHomeActivity;
import com.quademex.tripshow.view.NotifyActivity;
import com.quademex.tripshow.view.SettingActivity;
import com.quademex.tripshow.widget.CircleImageView;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

/**
 * 侧滑菜单Fragment
 */
public class SlideMenuFragment extends ListFragment {
	/**
	 * 上下文对象
	 */
	private AppContext context;
	/**
	 * 用来显示菜单项的List集合
	 */
	private ArrayList<MenuItem> menulist;
	/**
	 * 菜单适配器
	 */
	private MenuAdapter menuAdapter;

	/**
	 * Header views are assigned in onCreateView and read in onResume, which always runs after it.
	 */
	private TextView userName;
	
	private CircleImageView avatarView;
	
	
	private LinearLayout layoutLogin;
	private LinearLayout layoutUser;
	
	private View menuHeader;

	private FinalBitmap fb;
	/**
	 * Holds the same Application object as context but is assigned in onCreate, and the click
	 * handlers and onResume read login state through it.
	 */
	private AppContext mContext;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Set here because onAttach runs before onCreateView, which calls context.initLoginInfo()
		// and builds the adapter that inflates rows with this context.
		context = (AppContext) activity.getApplication();
		System.out.println("Fragment-->onAttach");
		
		fb = FinalBitmap.create(context);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = (AppContext) getActivity().getApplication();
		
		
		// The three arrays are parallel: names sets the item count, and index i picks the matching
		// normal and pressed icon; a missing icon entry yields -1 through getResourceId's default.
		String[] names = getResources().getStringArray(R.array.slide_menu_names);
		TypedArray icons = getResources().obtainTypedArray(R.array.slide_menu_names_icon);
		TypedArray iconsPressed = getResources().obtainTypedArray(R.array.slide_menu_names_icon_pressed);
		menulist = new ArrayList<MenuItem>();
		for (int i = 0; i < names.length; i++) {
			int resId = icons.getResourceId(i, -1);
			int resIdPressed = iconsPressed.getResourceId(i, -1);
			MenuItem item = new MenuItem(names[i], resId, resIdPressed);
			menulist.add(item);
		}
		// The TypedArrays are recycled once read; the plain int ids already copied into each
		// MenuItem are unaffected.
		icons.recycle();
		iconsPressed.recycle();
	}

	@Override
	public void onPause() {
		super.onPause();
		System.out.println("Fragment-->onPause");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		System.out.println("Fragment-->onStop");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		System.out.println("Fragment-->onStart");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		System.out.println("Fragment-->onResume");
		// 初始化登录
		if (!context.isLogin()) {
			// When logged out, the login prompt block is shown and the avatar is reset to the
			// default drawable.
			layoutLogin.setVisibility(View.VISIBLE);	
			layoutUser.setVisibility(View.GONE);
			
			avatarView.setImageResource(R.drawable.default_avatar);
		} else {
			layoutLogin.setVisibility(View.GONE);	
			layoutUser.setVisibility(View.VISIBLE);	
			
			// The avatar source is chosen from the stored string: an empty string gives the
			// default drawable; a string without "http" is treated as a local file path and
			// decoded directly; anything else goes to BitmapManager with the default avatar bitmap
			// and 128, 128 as the remaining arguments.
			if ("".equals(context.getLoginInfo().getAvatar().toString())) {
				avatarView.setImageResource(R.drawable.default_avatar);
			} else if(!context.getLoginInfo().getAvatar().contains("http")){
				Bitmap bmp = BitmapFactory.decodeFile(context.getLoginInfo().getAvatar());
				avatarView.setImageBitmap(bmp);
			} else {
				
				BitmapManager bimapManager = new BitmapManager();
				bimapManager.loadBitmap(
						context.getLoginInfo().getAvatar(),
						avatarView,
						BitmapFactory.decodeResource(mContext.getResources(), 
								R.drawable.default_avatar),
								128,
								128);
			}
			
			
			userName.setText(context.getLoginInfo().getName());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.out.println("Fragment-->onDestroy");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out.println("Fragment-->onActivityCreted");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView v = (ListView) inflater.inflate(R.layout.slide_menu_list, null);
		getResources();
		
		// 初始化登录
		context.initLoginInfo();
		
		// 如果头部当前没有添加View,则添加一个头部
		if (v.getHeaderViewsCount() == 0) {
			
			
			// A freshly inflated ListView has no headers, so this block runs on every onCreateView
			// and rebinds the header fields that onResume later uses.
			menuHeader = inflater.inflate(R.layout.slide_menu_header,  null);
			layoutLogin = (LinearLayout) menuHeader.findViewById(R.id.layout_unlogin);
			layoutUser = (LinearLayout) menuHeader.findViewById(R.id.layout_login);
			userName = (TextView) menuHeader.findViewById(R.id.user_name);
			avatarView = (CircleImageView) menuHeader.findViewById(R.id.user_avatar);
			// The header is added as not selectable, so taps on it never reach onListItemClick and
			// the listener below handles them; it still occupies list position 0.
			v.addHeaderView(menuHeader, null, false);
			menuHeader.setOnClickListener(new View.OnClickListener() {
				Fragment newContent = null;
				@Override
				public void onClick(View v) {
					// 如果已经登录
					if (mContext.isLogin()) {
						newContent = new MyHomeActivity();
						if (newContent != null)
							switchFragment(newContent);
					} else {
						
						Intent it = new Intent(getActivity(), LoginActivity.class);
						startActivity(it);
					}
					// The header is not a menu row, so any row highlight is cleared after it is
					// tapped.
					menuAdapter.setSelectedPosition(-1);
					menuAdapter.notifyDataSetInvalidated();
				}
			});
		}
		// The adapter is set after the header is added, so each list position equals the menulist
		// index plus one.
		menuAdapter = new MenuAdapter();
		setListAdapter(menuAdapter);
		return v;
	}

	@Override
	public void onListItemClick(ListView list, View v, int position, long id) {
		super.onListItemClick(list, v, position, id);
		Fragment newContent = null;
		
		
		// Positions count the header as 0, so case 1 is menulist index 0. Cases 3 and 4 need
		// login; otherwise they open LoginActivity and leave newContent null, so the content is
		// not switched.
		switch (position) {
		case 1:
			newContent = new FeatureActivity();
			break;
		case 2:
			newContent = new FeatureActivity(1);
			break;
		case 3:
			// 如果已经登录，直接跳转
			if (mContext.isLogin()) {
				newContent = new FeatureActivity(2);
			} else {
				// 如果没有登录，则跳转到登录页面
				Intent it = new Intent(getActivity(), LoginActivity.class);
				startActivity(it);
			}
			break;
		case 4:
			// 如果已经登录，直接跳转
			if (mContext.isLogin()) {
				newContent = new NotifyActivity();
			} else {
				// 如果没有登录，则跳转到登录页面
				Intent it = new Intent(getActivity(), LoginActivity.class);
				startActivity(it);
			}
			break;
		case 5:
			// Sharing sends plain text through a chooser and leaves newContent null, so the
			// current content stays while this row is still highlighted below.
			String appText = mContext.getResources().getString(R.string.share_app_text) + " http://app-host.example/Tripshow.apk";
			
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mContext.getResources().getString(R.string.share_title));
            intent.putExtra(android.content.Intent.EXTRA_TEXT, appText);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(intent, mContext.getResources().getString(R.string.share_text)));
			break;
		case 6:
			newContent = new SettingActivity();
			break;
		default:
			break;
		}

		

		if (newContent != null)
			switchFragment(newContent);

		// Converts the list position to a menulist index; for example, position 3 highlights item
		// 2. notifyDataSetInvalidated makes getView redraw every row with the new highlight.
		menuAdapter.setSelectedPosition(position - 1);
		menuAdapter.notifyDataSetInvalidated();
	}

	/**
	 * 适配菜单项
	 */
	private class MenuAdapter extends BaseAdapter {
		/**
		 * Index into menulist of the highlighted row; -1 matches no row, so nothing is
		 * highlighted.
		 */
		private int selectedPosition = -1;

		@Override
		public int getCount() {
			return menulist.size();
		}

		@Override
		public Object getItem(int position) {
			return menulist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			MenuItemView v;
			// New rows cache their icon and title views in a MenuItemView tag, so recycled rows
			// skip findViewById.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.slide_menu_item, null);
				v = new MenuItemView();
				v.image = (ImageView) convertView.findViewById(R.id.menu_icon);
				v.name = (TextView) convertView.findViewById(R.id.menu_title);
				convertView.setTag(v);
			} else {
				v = (MenuItemView) convertView.getTag();
			}
			v.name.setText(menulist.get(position).name);
			// The selected row gets the white color and iconRes; every other row gets the
			// slide_tranwhite color and iconPressedRes, so all rows are re-colored on each redraw.
			if (selectedPosition == position) {
				String color = context.getResources().getString(R.color.white);
				v.name.setTextColor(Color.parseColor(color));
				v.image.setImageResource(menulist.get(position).iconRes);
			} else {
				String color = context.getResources().getString(R.color.slide_tranwhite);
				v.name.setTextColor(Color.parseColor(color));
				v.image.setImageResource(menulist.get(position).iconPressedRes);
			}

			return convertView;
		}

	}

	/**
	 * One menu row: its title and the two drawable ids that getView chooses between according to
	 * selection state.
	 */
	private class MenuItem {

		public String name;
		public int iconRes;
		public int iconPressedRes;

		public MenuItem(String name, int iconRes, int iconPressedRes) {
			this.name = name;
			this.iconRes = iconRes;
			this.iconPressedRes = iconPressedRes;
		}
	}

	static class MenuItemView {
		public ImageView image;
		public TextView name;
	}

	
	
	/**
	 * Does nothing if the fragment is detached or the host is not a MainActivity; otherwise
	 * MainActivity.switchContent receives the fragment.
	 */
	private void switchFragment(Fragment fragment) {
		if (getActivity() == null)
			return;
		if (getActivity() instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) getActivity();
			mainActivity.switchContent(fragment);
		} 
	}

}

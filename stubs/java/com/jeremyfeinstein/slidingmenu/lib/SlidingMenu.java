// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no package registry
// serves: a small view holding the content and a menu that is shown over the content's left side.
// Only what the app calls is here.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	private static final int MENU_WIDTH_DP = 260;
	private View content;
	private View menu;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setContent(View view) {
		if (content != null)
			removeView(content);
		content = view;
		addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutId) {
		setMenu(LayoutInflater.from(getContext()).inflate(layoutId, this, false));
	}

	public void setMenu(View view) {
		if (menu != null)
			removeView(menu);
		menu = view;
		int width = (int) (MENU_WIDTH_DP * getResources().getDisplayMetrics().density);
		view.setVisibility(GONE);
		// added last, so it is drawn over the content
		addView(view, new LayoutParams(width, LayoutParams.MATCH_PARENT));
	}

	/**
	 * This stub only makes the menu visible at once, drawn over the content. SlidingMenu instead
	 * slides the content aside with an animation to uncover the menu behind it.
	 */
	public void showMenu() {
		if (menu != null)
			menu.setVisibility(VISIBLE);
	}

	public void showContent() {
		if (menu != null)
			menu.setVisibility(GONE);
	}

	public boolean isMenuShowing() {
		return menu != null && menu.getVisibility() == VISIBLE;
	}

	// a touch on the content beside an open menu closes the menu and goes no further
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && isMenuShowing() && ev.getX() >= menu.getRight()) {
			showContent();
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}
}

/*
 * Decides at start whether to show the first-start tutorial or build the main screen. The main
 * screen is a SlidingMenu whose content view holds content_frame and whose menu view holds
 * menu_frame. switchContent swaps the fragment in content_frame and slides the menu shut, and
 * getSlidingMenu hands out that same menu.
 */
package com.quademex.tripshow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.quademex.tripshow.common.AppConfig;
import com.quademex.tripshow.fragment.SlideMenuFragment;
import com.quademex.tripshow.view.FeatureActivity;
import com.quademex.tripshow.view.NotifyActivity;
import com.quademex.tripshow.view.TutorialActivity;

/**
 * The launcher: the content fragment (the feed at first) with the slide menu over it. The first
 * start shows the tutorial instead, whose done button comes back here.
 */
public class MainActivity extends FragmentActivity {
	/**
	 * AppConfig key; any stored value, not only "done", counts as the tutorial having run.
	 */
	private static final String FIRST_START = "first_start";
	private SlidingMenu menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig config = AppConfig.getAppConfig(getApplicationContext());
		if (config.get(FIRST_START) == null) {
			config.set(FIRST_START, "done");
			startActivity(new Intent(this, TutorialActivity.class));
			// The return skips building the menu, so menu stays null in this instance.
			finish();
			return;
		}

		menu = new SlidingMenu(this);
		menu.setContent(getLayoutInflater().inflate(R.layout.activity_main, null));
		menu.setMenu(R.layout.menu_frame);
		setContentView(menu);

		// savedInstanceState is null only on a fresh start; after recreation the fragment manager
		// restores both fragments itself, so adding them again would stack duplicates.
		if (savedInstanceState == null) {
			Fragment content;
			// a notification click (PushMessageReceiver) opens the notifications on its tab
			if (getIntent().getIntExtra("menu", 0) == 4) {
				// segtype is 0 when the extra is absent.
				content = new NotifyActivity(getIntent().getIntExtra("segtype", 0), null, null);
			} else {
				content = new FeatureActivity();
			}
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.menu_frame, new SlideMenuFragment())
					.replace(R.id.content_frame, content).commit();
		}
	}

	public SlidingMenu getSlidingMenu() {
		return menu;
	}

	/**
	 * The replace is not added to the back stack, so Back does not return to the previous content;
	 * showContent then closes the menu if it is open.
	 */
	public void switchContent(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		menu.showContent();
	}

	@Override
	public void onBackPressed() {
		// An open menu is closed first; Back leaves the activity only when the content is showing.
		if (menu != null && menu.isMenuShowing()) {
			menu.showContent();
		} else {
			super.onBackPressed();
		}
	}
}

/*
 * Shows a scrolling tutorial with one button that moves the view down one screen per tap and, once
 * the end is reached, opens MainActivity and closes itself. The button listener and the scroll
 * view's touch listener share position and down: after a manual drag the touch listener stores the
 * scroll offset and whether the bottom is visible, so the next tap carries on from there.
 */
package com.quademex.tripshow.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.umeng.analytics.MobclickAgent;
import com.quademex.tripshow.MainActivity;
import com.quademex.tripshow.R;
import com.quademex.tripshow.common.AppContext;

/**
 * 教程界面
 * 
 */
public class TutorialActivity extends Activity {
	private final String TAG = AlbumActivity.class.getSimpleName();
	private AppContext mContext;
	private ScrollView scroll;
	private int position = 0;
	private ImageButton downBtn;
	/**
	 * True once the bottom of the tutorial is visible; the next button tap then leaves for the
	 * main screen.
	 */
	private boolean down = false;
	private View.OnClickListener downlistener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if (down) {
				Intent mainIntent = new Intent(mContext,
						MainActivity.class);
				// The intent is started from the application context rather than an activity, so
				// FLAG_ACTIVITY_NEW_TASK is set.
				mContext.startActivity(mainIntent.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK));
				finish();
			}else{
			// Moves down by one viewport height, e.g. height 800 gives 800, 1600, 2400, 3200. At
			// the bottom (content height ≤ viewport height + offset, e.g. 4000 ≤ 800 + 3200) the
			// button becomes done.
			position = position + scroll.getHeight();
			scroll.scrollTo(0, position);
			Log.i("scroll","height"+ position);
			if(scroll.getChildAt(0).getMeasuredHeight() <= scroll.getHeight() + position){
				downBtn.setImageResource(R.drawable.tutorial_done);
				down = true;
			}else{
				downBtn.setImageResource(R.drawable.tutorial_down);
				down = false;
			}}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = (AppContext) getApplication();
		setContentView(R.layout.activity_tutorial);
		scroll = (ScrollView) findViewById(R.id.scroll_tutorial);
		downBtn = (ImageButton) findViewById(R.id.down_btn);
		downBtn.setOnClickListener(downlistener);
		// When the finger lifts, compares the content height with viewport height plus scroll
		// offset to set the button icon and the down flag. Returning false lets the ScrollView
		// still handle the touch and scroll.
		scroll.setOnTouchListener(new View.OnTouchListener() {

			@SuppressWarnings("static-access")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					Log.i("scroll","y"+ v.getHeight());
					Log.i("scroll","vheight"+ scroll.getChildAt(0).getMeasuredHeight());
					if (scroll.getChildAt(0).getMeasuredHeight() <= v
							.getHeight() + v.getScrollY()) {
						downBtn.setImageResource(R.drawable.tutorial_done);
						down=true;
					} else {
						downBtn.setImageResource(R.drawable.tutorial_down);
						down=false;
					}
					// Stores the offset the user dragged to, so the next button tap moves one
					// screen down from there.
					position = v.getScrollY();
					break;
				}
				return false;
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}

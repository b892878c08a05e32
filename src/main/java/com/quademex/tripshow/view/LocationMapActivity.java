/*
 * A screen that shows the latitude and longitude from its intent as text and closes on the back
 * button. It keeps no state and only reports resume and pause to analytics.
 */
package com.quademex.tripshow.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.quademex.tripshow.R;

/**
 * Where a photo was taken ("lat", "lon"), shown as coordinates: no maps library is at hand.
 */
public class LocationMapActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location_map);
		ImageButton backBtn = (ImageButton) findViewById(R.id.location_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// A missing extra reads as 0, so an intent without coordinates shows 0 for both.
		double lat = getIntent().getDoubleExtra("lat", 0);
		double lon = getIntent().getDoubleExtra("lon", 0);
		TextView coords = (TextView) findViewById(R.id.location_coords);
		// Both doubles are passed as format arguments to the string resource, latitude first and
		// then longitude.
		coords.setText(getString(R.string.location_coords_text, lat, lon));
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
}

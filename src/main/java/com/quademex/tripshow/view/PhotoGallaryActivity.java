/*
 * Hosts a single PhotoGalleryFragment that fills the whole content area and is built from the
 * intent's "BucketId", or 0 when that is absent. The activity has no layout or state of its own.
 */
package com.quademex.tripshow.view;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.quademex.tripshow.fragment.PhotoGalleryFragment;

/**
 * The photo grid of one album: hosts PhotoGalleryFragment for the "BucketId" AlbumActivity sends.
 */
public class PhotoGallaryActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// replaced on every create, with the bucket of this intent (the fragment also keeps it in
		// its arguments)
		getSupportFragmentManager().beginTransaction()
				.replace(android.R.id.content, new PhotoGalleryFragment(getIntent().getIntExtra("BucketId", 0)))
				.commit();
	}
}

package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityFacebook;
import com.torrofen.printhand.ui.FacebookAlbumFragment;
import com.torrofen.printhand.ui.ImageGalleryFragment;

/**
 * Phone host of one gallery bucket ("gallery", extra "bucket_id") or one Facebook album
 * ("fb_albums", extras "albumId" and "count"); "bucket" is the title.
 */
public class ActivityGalleryDetails extends ActivityFacebook {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		// With no "bucket" extra the title is null.
		getConfigHelper().buildActionBar(getIntent().getStringExtra("bucket"));
		if (savedInstanceState == null) {
			Fragment fragment;
			// Any type other than "fb_albums", including none, opens a gallery bucket.
			if ("fb_albums".equals(getIntent().getStringExtra("type"))) {
				// Missing albumId and count default to 0.
				fragment = FacebookAlbumFragment.newInstance("gallery", getIntent().getLongExtra("albumId", 0), false, getIntent().getIntExtra("count", 0));
			} else {
				// A missing bucket_id defaults to 0.
				fragment = ImageGalleryFragment.newInstance("gallery", getIntent().getIntExtra("bucket_id", 0), false);
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.details_content, fragment).commit();
		}
	}
}

package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.CloudStorageFragment3;

/**
 * Phone host of one SugarSync folder: extra "link" is the folder, "place" its title.
 */
public class ActivitySugarSyncDetails extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		getConfigHelper().buildActionBar(getIntent().getStringExtra("place"));
		printServiceState = com.torrofen.printservice.ContextType.FILES;
		// Only on a fresh start. After a restore the fragment manager brings the fragment back
		// itself, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.details_content, CloudStorageFragment3.newInstance(getIntent().getStringExtra("link"), false, true))
					.commit();
		}
	}
}

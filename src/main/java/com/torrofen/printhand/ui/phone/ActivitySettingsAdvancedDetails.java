package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.AdvancedSettingsFragment;

/**
 * Phone host of one advanced settings category: extras "categoryID" and "categoryName".
 */
public class ActivitySettingsAdvancedDetails extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		// Both extras come from the caller; with no categoryName the title is null.
		getConfigHelper().buildActionBar(getIntent().getStringExtra("categoryName"));
		// First creation only; on recreation the restored page stays.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.details_content, AdvancedSettingsFragment.createPage(getIntent().getStringExtra("categoryID")))
					.commit();
		}
	}
}

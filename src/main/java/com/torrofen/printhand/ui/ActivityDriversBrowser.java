package com.torrofen.printhand.ui;

import android.os.Bundle;

import com.torrofen.printhand.premium.R;

/**
 * Phone host of the driver browser; extras "is_wizard", "is_service" and "is_driver_change" are
 * its flags (false when absent). The browser sets the result and closes this screen.
 */
public class ActivityDriversBrowser extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		getConfigHelper().buildActionBar(getString(R.string.dialog_choose_printer_model));
		// Only on a first start. After recreation the fragment manager restores the browser, and a
		// new replace would throw away its state.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.details_content, DriversBrowserFragment.newInstance(
							getIntent().getBooleanExtra("is_wizard", false),
							getIntent().getBooleanExtra("is_service", false),
							getIntent().getBooleanExtra("is_driver_change", false)))
					.commit();
		}
	}
}

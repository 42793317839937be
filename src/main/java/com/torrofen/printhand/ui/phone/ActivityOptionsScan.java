package com.torrofen.printhand.ui.phone;

import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.ui.OptionsFragment;
import com.torrofen.printhand.ui.ScanOptionsFragment;

/**
 * Phone host of the scan options panel, started by the scan preview with the same extras as
 * ActivityOptions.
 */
public class ActivityOptionsScan extends ActivityOptions {

	@Override
	protected OptionsFragment createOptions() {
		// The scan panel takes no print context, so context_type is not read here.
		return ScanOptionsFragment.newInstance(getIntent().getStringExtra("type"),
				getIntent().<PrintOption>getParcelableArrayListExtra("options"));
	}
}

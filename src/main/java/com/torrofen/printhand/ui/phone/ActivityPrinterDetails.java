package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.PrinterDetailsFragment;
import com.torrofen.printhand.util.AppUtils;

/**
 * Phone host of one printer source pane: the "type" extra picks it (PrinterDetailsFragment.newInstance).
 * The pane ends the activity with result 1 once a printer is set up.
 */
public class ActivityPrinterDetails extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		String type = getIntent().getStringExtra("type");
		// Types with no entry in connectionTitleResIds get the generic choose-printer title.
		Integer title = AppUtils.connectionTitleResIds.get(type);
		getConfigHelper().buildActionBar(getString(title != null ? title : R.string.label_choose_printer));
		// Added only on first creation; after recreation the fragment manager brings the pane
		// back.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.details_content, PrinterDetailsFragment.newInstance(type, false))
					.commit();
		}
	}
}

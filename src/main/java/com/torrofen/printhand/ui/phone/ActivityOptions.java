package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.OptionsFragment;
import com.torrofen.printservice.ContextType;

/**
 * Phone host of the print options panel. The preview passes the options type ("type"), the
 * current options list ("options") and the print context ("context_type").
 */
public class ActivityOptions extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		getConfigHelper().buildActionBar(getString(R.string.label_options));
		// First creation only; after recreation the restored panel stays.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.details_content, createOptions())
					.commit();
		}
	}

	/**
	 * ActivityOptionsScan overrides this to put the scan panel in the same host.
	 */
	protected OptionsFragment createOptions() {
		// A missing context_type falls back to ContextType.DEFAULT; without the extra the options
		// list is null.
		ContextType contextType = (ContextType) getIntent().getSerializableExtra("context_type");
		return OptionsFragment.newInstance(getIntent().getStringExtra("type"),
				getIntent().<PrintOption>getParcelableArrayListExtra("options"),
				contextType != null ? contextType : ContextType.DEFAULT);
	}
}

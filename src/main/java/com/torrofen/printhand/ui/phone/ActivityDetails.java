package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.DetailsFragment;
import com.torrofen.printhand.util.Utils;

/**
 * Phone host of one dashboard pane: the "type" extra picks the pane (DetailsFragment.newInstance)
 * and the other extras go to it as arguments. A web page sent with no type opens the web pages pane.
 */
public class ActivityDetails extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		String type = getIntent().getStringExtra("type");
		if (type == null && getIntent().getData() != null) {
			type = Utils.BTN_WEB_PAGES;
		}
		String title = Utils.DETAILS_NAMES.get(type);
		getConfigHelper().buildActionBar(title != null ? title : getString(R.string.app_name));
		if (savedInstanceState == null) {
			DetailsFragment fragment = DetailsFragment.newInstance(type, false);
			if (getIntent().getExtras() != null) {
				Bundle arguments = new Bundle(getIntent().getExtras());
				arguments.putAll(fragment.getArguments());
				fragment.setArguments(arguments);
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.details_content, fragment).commit();
		}
	}
}

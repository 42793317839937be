package com.torrofen.printhand.ui.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.ActivityPreviewScan;
import com.torrofen.printhand.ui.DetailsFragment;
import com.torrofen.printhand.util.Utils;

/**
 * Phone host of one dashboard pane: the "type" extra picks the pane (DetailsFragment.newInstance)
 * and the other extras go to it as arguments. A web page sent with no type opens the web pages pane;
 * the Scan source opens the scan preview.
 */
public class ActivityDetails extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		String type = getIntent().getStringExtra("type");
		if (Utils.BTN_SCAN.equals(type)) {
			// the Scan source has no pane: it opens the scan preview
			startActivity(new Intent(getIntent()).setClass(this, ActivityPreviewScan.class));
			finish();
			return;
		}
		// Only an intent with no type counts as a sent page: it carries a data URI or is
		// ACTION_SEND.
		boolean sent = type == null && (getIntent().getData() != null || Intent.ACTION_SEND.equals(getIntent().getAction()));
		if (sent) {
			type = Utils.BTN_WEB_PAGES;
		}
		// A missing or unknown type gets the app name as title.
		String title = Utils.DETAILS_NAMES.get(type);
		getConfigHelper().buildActionBar(title != null ? title : getString(R.string.app_name));
		// After recreation the fragment manager restores the pane, so it is added only the first
		// time.
		if (savedInstanceState == null) {
			DetailsFragment fragment = DetailsFragment.newInstance(type, false);
			if (getIntent().getExtras() != null || sent) {
				Bundle arguments = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
				// Arguments from newInstance go in after the intent extras, so they win when keys
				// clash.
				arguments.putAll(fragment.getArguments());
				if (sent) {
					// WebPageFragment reads the sent page as "intentAction" (ACTION_VIEW / ACTION_SEND), "intentData", "intentType".
					Uri data = getIntent().getData() != null ? getIntent().getData() : (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
					arguments.putString("intentAction", Intent.ACTION_SEND.equals(getIntent().getAction()) ? "ACTION_SEND" : "ACTION_VIEW");
					arguments.putString("intentData", data != null ? data.toString() : null);
					arguments.putString("intentType", getIntent().getType());
				}
				fragment.setArguments(arguments);
			}
			getSupportFragmentManager().beginTransaction().replace(R.id.details_content, fragment).commit();
		}
	}
}

package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.util.DeviceUtils;

/**
 * Settings: a list of pages (SettingsPageFragment.createPage). A tablet shows the chosen page
 * beside the list; a phone opens it in a second ActivitySettings with the "type" extra.
 */
public class ActivitySettings extends ActivityBase {

	/**
	 * PAGES and TITLES are parallel arrays: a click at list position i opens PAGES[i] under the
	 * title TITLES[i], so both need the same order and length.
	 */
	static final String[] PAGES = {"printer", "menu", "buttonsList", "cloud", "dialog", "theme", "language", "advanced"};

	static final int[] TITLES = {R.string.label_settings_printer, R.string.label_settings_menu,
			R.string.label_settings_libraries, R.string.label_settings_cloud, R.string.label_settings_dialogs,
			R.string.label_settings_theme, R.string.label_settings_language, R.string.label_settings_advanced};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		getConfigHelper().buildActionBar(getString(R.string.label_settings));
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = (ListView) findViewById(R.id.settings_pages);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openPage(PAGES[position]);
			}
		});
		// A page opened on its own (a phone's second screen) hides the list.
		String page = getIntent().getStringExtra("type");
		if (page != null) {
			list.setVisibility(View.GONE);
		} else if (!DeviceUtils.isTablet(this)) {
			findViewById(R.id.details).setVisibility(View.GONE);
		}
		// On recreation the fragment manager restores the page fragment itself, so the page is
		// only added on first creation.
		if (savedInstanceState == null && page != null) {
			showPage(page);
		}
	}

	public void openPage(String type) {
		// The details pane is hidden only on a phone's list screen, so its visibility decides
		// between showing the page in place and opening a second screen.
		if (findViewById(R.id.details).getVisibility() == View.VISIBLE) {
			showPage(type);
		} else {
			Intent intent = new Intent(this, ActivitySettings.class);
			// The current extras are copied first, so the "type" set next overrides any copied
			// value.
			intent.putExtras(getIntent());
			intent.putExtra("type", type);
			startActivity(intent);
		}
	}

	private void showPage(String type) {
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.details, SettingsPageFragment.createPage(type))
				.commit();
	}
}

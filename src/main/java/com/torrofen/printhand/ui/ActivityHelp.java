package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.torrofen.printhand.premium.R;

/**
 * Help for the section that the opening screen names in the "help_page" extra.
 */
public class ActivityHelp extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		getConfigHelper().buildActionBar(getString(R.string.help));
		// With no "help_page" extra, the page names currentSection.
		String section = getIntent().getStringExtra("help_page");
		((TextView) findViewById(R.id.help_text)).setText(getString(R.string.label_help_page, section == null ? currentSection : section));
	}
}

package com.torrofen.printhand.ui;

import android.os.Bundle;

import com.torrofen.printhand.premium.R;

/**
 * Shows one Evernote note: extras "evernote_name" (the title) and "evernote_content" (its HTML).
 */
public class ActivityEvernoteBrowse extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		// A missing extra gives a null title and a null note name.
		String name = getIntent().getStringExtra("evernote_name");
		getConfigHelper().buildActionBar(name);
		printServiceState = com.torrofen.printservice.ContextType.FILES;
		// The note's HTML is handed over only on a first start; a recreated screen keeps the
		// restored pane.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.details_content, EvernoteConversationFragment.newInstance("evernote", name, getIntent().getStringExtra("evernote_content")))
					.commit();
		}
	}
}

package com.torrofen.printhand.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.premium.R;

/**
 * Shows one message: a Gmail conversation ("type" gmail) or a mail message; the extras are the
 * pane's arguments.
 */
public class ActivityEmailConversation extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		getConfigHelper().buildActionBar(getIntent().getStringExtra("title"));
		if (savedInstanceState == null) {
			// Any other type, null included, opens the mail message pane.
			Fragment fragment = "gmail".equals(getIntent().getStringExtra("type")) ? new ConversationFragment() : new EmailConversationFragment();
			// The pane gets a copy of the extras, or an empty bundle when there are none, so its
			// arguments are never null.
			fragment.setArguments(getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle());
			getSupportFragmentManager().beginTransaction().replace(R.id.details_content, fragment).commit();
		}
	}
}

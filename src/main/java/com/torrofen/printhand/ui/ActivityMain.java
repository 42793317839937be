package com.torrofen.printhand.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.services.SourceChecker;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.util.MenuDatabaseHelper;
import com.torrofen.printhand.util.Utils;

/**
 * The launcher: the printer bar and the dashboard of sources, in the order and with the choice
 * that the menu settings keep. A source opens its pane.
 */
public class ActivityMain extends ActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		pendingStart = true;
		getConfigHelper().buildActionBar(getString(R.string.app_name));
		buildDashboard();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before rebuilding, so one menu change triggers one rebuild.
		if (PrintHand.reloadMenu) {
			PrintHand.reloadMenu = false;
			buildDashboard();
		}
	}

	private void buildDashboard() {
		LinearLayout dashboard = (LinearLayout) findViewById(R.id.dashboard);
		// Old buttons go first, so a rebuild does not duplicate them.
		dashboard.removeAllViews();
		SQLiteDatabase database = new MenuDatabaseHelper(this).getReadableDatabase();
		// Only enabled rows, in position order. The id column holds the source type.
		Cursor cursor = database.query("printhand_menu", new String[] { "id" }, "enabled = ?", new String[] { "1" }, null, null, "position");
		while (cursor.moveToNext()) {
			// Kept final so each button's listener opens its own row's type.
			final String type = cursor.getString(0);
			// Rows with no details entry, or whose source is turned off, get no button.
			if (!Utils.DETAILS.containsKey(type) || !SourceChecker.isSourceEnabled(type, this)) {
				continue;
			}
			Button button = new Button(this);
			button.setText(Utils.DETAILS.get(type));
			button.setCompoundDrawablesWithIntrinsicBounds(Utils.DETAILS_ICONS.get(type), 0, 0, 0);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(ActivityMain.this, ActivityDetails.class).putExtra("type", type));
				}
			});
			dashboard.addView(button);
		}
		cursor.close();
		database.close();
	}
}

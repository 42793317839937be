/*
 * Shows a checkable list of boolean settings backed by the default SharedPreferences. The list is
 * built in onActivityCreated, and the PrintHand.is_hm, PrintHand.is_h2p and Company.isWinchannel()
 * checks decide which items appear. Each row is checked from its stored value or its default.
 * onStop writes the check states back, so list position i always matches items index i.
 */
package com.torrofen.printhand.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.SettingsDialogItem;
import com.torrofen.printhand.ui.widget.SettingsDialogsAdapter;
import com.torrofen.printhand.util.Company;
import com.google.android.collect.Lists;

import java.util.ArrayList;

public class FragmentSettingsDetailsDialogs extends FragmentSettingsDetails {

	private View root;
	private ListView mList;
	private ArrayList<SettingsDialogItem> items;
	private SharedPreferences prefs;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_settings_details_dialogs, null);
		// The inflated layout's root is itself the ListView.
		mList= (ListView) root;
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		items = Lists.newArrayList();
		// The third argument is the default used when the key is absent. The key string is the
		// stored preference name, so changing it would lose saved values.
		items.add(new SettingsDialogItem(getString(R.string.settings_keep_screen_on), "keep_sreen_on", true));
		if (!PrintHand.is_hm && !PrintHand.is_h2p) {
			items.add(new SettingsDialogItem(getString(R.string.settings_print_result_dialog), "dontshowprintsuccess", false));
			if (!Company.isWinchannel()) {
				items.add(new SettingsDialogItem(getString(R.string.settings_welcome_screen_dialog), "DontAskSetupPrinter", false));
			}
		}
		items.add(new SettingsDialogItem(getString(R.string.settings_turn_wifi_dialog), "dont_show_ethernet_check_dialog", false));
		
		SettingsDialogsAdapter adapter = new SettingsDialogsAdapter(getActivity(), items);
		mList.setAdapter(adapter);
		
		for (int i = 0; i < items.size(); i++) {
			// Rows are checked only after the adapter is set, using the stored value or the item
			// default.
			mList.setItemChecked(i, prefs.getBoolean(items.get(i).getPrefString(), items.get(i).getDefValue()));
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		SharedPreferences.Editor edit = prefs.edit();
		for (int i = 0; i < items.size(); i++) {
			// Values are saved when the fragment stops, so changes persist on leaving the screen.
			// commit writes them synchronously.
			edit.putBoolean(items.get(i).getPrefString(), mList.getCheckedItemPositions().valueAt(i));
		}
		edit.commit();
	}
}

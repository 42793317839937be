/*
 * Shows a checklist of dialog and screen settings and keeps it in the default shared preferences.
 * onActivityCreated builds the items, which are two or four depending on the edition flags, and
 * checks each row from its stored value or default. onStop writes every row's checked state back
 * under the same keys.
 */
package com.torrofen.printhand.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.CheckableItem;
import com.torrofen.printhand.ui.widget.SettingsAdapter;
import com.torrofen.printhand.util.CampaignUtils;

import java.util.ArrayList;

public class SettingsDialogsFragment extends SettingsPageFragment{
	
	private ListView listView;
	private View view;
	private SharedPreferences prefs;
	private ArrayList<CheckableItem> settingItems;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings_details_dialogs, null);        
        listView = (ListView) view;
			
		return view;
	}
	
	@Override
    public void onStop() {
    	super.onStop();
    	SharedPreferences.Editor editor = prefs.edit();
    	for (int i = 0; i < settingItems.size(); i++) {
    		// getDescription is the preference key both here and when loading. valueAt(i) pairs
    		// the i-th stored state with item i, which follows from every row having been set in
    		// order in onActivityCreated.
    		editor.putBoolean(settingItems.get(i).getDescription(), listView.getCheckedItemPositions().valueAt(i));		
		}
    	editor.commit();  	
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The list is rebuilt each time, so its order is the row order used when saving.
		settingItems = new ArrayList<CheckableItem>();
		settingItems.add(new CheckableItem(getString(R.string.settings_keep_screen_on),"keep_sreen_on",true));
		// The print-result and welcome-dialog options are shown only when the build is neither an
		// OEM edition nor a bundled build.
		if ((!CampaignUtils.isOemEdition())&&(!CampaignUtils.isBundledBuild())){
			settingItems.add(new CheckableItem(getString(R.string.settings_print_result_dialog),"dontshowprintsuccess",false));
			settingItems.add(new CheckableItem(getString(R.string.settings_welcome_screen_dialog),"DontAskSetupPrinter",false));
		}
		settingItems.add(new CheckableItem(getString(R.string.settings_turn_wifi_dialog),"dont_show_ethernet_check_dialog",false));
		
		SettingsAdapter adapter = new SettingsAdapter(getActivity(), settingItems);
		listView.setAdapter(adapter);
		for (int i = 0; i < settingItems.size(); i++) {
			// An unset preference falls back to the item's default checked flag.
			listView.setItemChecked(i, prefs.getBoolean(settingItems.get(i).getDescription(), settingItems.get(i).isChecked()));
		}
	}

}

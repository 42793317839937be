/*
 * Builds the fragment for one settings page from a type string, and passes that string on as the
 * "type" argument for every page except printer, whose fragment OptionsFragment.newInstance
 * builds.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printservice.ContextType;

public class SettingsPageFragment extends Fragment {

	public static Fragment createPage(String type) {
		Fragment fragment = null;
		if ("printer".equals(type)) {
			fragment = OptionsFragment.newInstance(null, null, ContextType.DEFAULT);
		} else if ("menu".equals(type)) {
			fragment = new MenuSettingsFragment();
		} else if ("buttonsList".equals(type)) {
			fragment = new LibrariesFragment();
		} else if ("cloud".equals(type)) {
			fragment = new CloudSettingsFragment();
		} else if ("dialog".equals(type)) {
			fragment = new SettingsDialogsFragment();
		} else if ("theme".equals(type)) {
			fragment = new ThemeSettingsFragment();
		} else if ("language".equals(type)) {
			fragment = new LanguageFragment();
		} else if ("advanced".equals(type)) {
			fragment = new AdvancedSettingsDetailsFragment();
		}

		// Printer is left out here because its fragment comes from newInstance; the other pages
		// get the type so it can be read back under the "type" key, as getType does.
		if (!"printer".equals(type)) {
			Bundle bundle = new Bundle();
			bundle.putString("type", type);
			fragment.setArguments(bundle);
		}
		
		return fragment;
	}

	public String getType() {
		return getArguments().getString("type");
	}

}

/*
 * Maps a settings section key to the fragment that shows it, and lets section fragments read back
 * the key and layout flag they were created with. The "printer" key reuses the options screen in
 * its default context and gets no arguments. Every other recognised key gets a bundle holding
 * "type" and "is_tablet".
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torrofen.printservice.ContextType;

public class FragmentSettingsDetails extends Fragment {

	public static Fragment newInstance(String type, boolean is_tablet) {
		
		Fragment f = null;
		if ("printer".equals(type)) {
			f = FragmentOptions.newInstance(null, null, ContextType.DEFAULT);
		} else if ("menu".equals(type)) {
			f = new FragmentSettingsDetailsMenu();
		} else if ("libraries".equals(type)) {
			f = new FragmentSettingsDetailsLibraries();
		} else if ("cloud".equals(type)) {
			f = new FragmentSettingsDetailsCloud();
		} else if ("dialog".equals(type)) {
			f = new FragmentSettingsDetailsDialogs();
		} else if ("theme".equals(type)) {
			f = new FragmentSettingsDetailsTheme();
		} else if ("language".equals(type)) {
			f = new FragmentSettingsDetailsLanguage();
		} else if ("advanced".equals(type)) {
			f = new FragmentSettingsDetailsAdvanced();
		}

		// The options fragment from the printer branch is not given these arguments, so
		// getShownType and isTablet read them only on the other section fragments.
		if (!"printer".equals(type)) {
			Bundle args = new Bundle();
			args.putString("type", type);
			args.putBoolean("is_tablet", is_tablet);
			f.setArguments(args);
		}

		return f;
	}

	public String getShownType() {
		return getArguments().getString("type");
	}

	public boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}
}

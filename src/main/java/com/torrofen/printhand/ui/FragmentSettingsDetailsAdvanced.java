/*
 * Shows the advanced settings section as a full-size page and hosts the category dashboard inside
 * it as a child fragment.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrofen.printhand.dev.R;

public class FragmentSettingsDetailsAdvanced extends FragmentSettingsDetails{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container the fragment shows no view, and the dashboard is not added.
		if(container == null){
	       return null;
		}
		
       View root = inflater.inflate(R.layout.fragment_settings_details_advanced, container, false);
       root.setLayoutParams(new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        // On recreation the child fragment manager restores the dashboard itself, so adding it
        // again here would put a second copy into the container.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.replace(R.id.advanced_settings_dashboard2, new FragmentSettingsDetailsAdvancedDashboard());
            ft.commit();
        }

        return root;
    }
	
}

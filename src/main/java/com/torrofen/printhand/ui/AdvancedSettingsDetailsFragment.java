/*
 * Builds the advanced settings page and, on first creation only, puts a dashboard fragment into it
 * through the child fragment manager.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.premium.R;

public class AdvancedSettingsDetailsFragment extends SettingsPageFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			// No containing frame, so there is no view to create.
			return null;
		}
		
		View view = inflater.inflate(R.layout.fragment_settings_details_advanced, container, false);
		// Replaces the inflated layout params so the page fills its parent in both directions.
		view.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,  ViewGroup.LayoutParams.MATCH_PARENT)); 

		// When restoring, the child fragment manager brings back the dashboard itself, so adding
		// it again would stack a duplicate.
		if (savedInstanceState == null) {
			// During initial setup, plug in the dashboard fragment.
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			
			AdvancedDashboardFragment adf = new AdvancedDashboardFragment();

			ft.replace(R.id.advanced_settings_dashboard2, adf);
			
			// The commit is queued rather than run at once.
			ft.commit();
		}

		return view;
	}	
}

package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrofen.printhand.dev.R;

public class FragmentDetailsGallery extends FragmentDetails {
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (container == null) {
            // We have different layouts, and in one of them this
            // fragment's containing frame doesn't exist.  The fragment
            // may still be created from its saved state, but there is
            // no reason to try to create its view hierarchy because it
            // won't be displayed.  Note this is not needed -- we could
            // just run the code below, where we would create and return
            // the view hierarchy; it would just never be used.
            return null;
        }
		// Container of the gallery or Facebook albums dashboard, selected by the "type" argument.
		View root = inflater.inflate(R.layout.fragment_details_gallery, null);
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// On restore, the child fragment manager already holds the dashboard, so adding it again
		// would duplicate it.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			// An argument other than "gallery" or "fb_albums" commits an empty transaction, and
			// the dashboard stays empty.
			if (getArguments().get("type").equals("gallery")) {
				ft.replace(R.id.gallery_dashboard2, new FragmentDetailsGalleryDashboard());
			} else if (getArguments().get("type").equals("fb_albums")) {
				ft.replace(R.id.gallery_dashboard2, new FragmentDetailsFBAlbumsDashboard());
			}
			ft.commit();
		}

		return root;

	}
	
	@Override
	public void destroy() {
		
		View v = getActivity().findViewById(R.id.details);
		
		
		boolean is_landscape = false;
		
		// A visible details pane is taken as the two-pane layout. Child fragments are removed only
		// in that case.
		if (v != null && v.getVisibility() == View.VISIBLE) {
			is_landscape = true;
		}

		
		if (is_landscape)
		{
			Fragment details = getChildFragmentManager().findFragmentById(R.id.gallery_details2);
			if (details != null) {
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.remove(details);
				ft.commit();
			}
			Fragment dashboard = getChildFragmentManager().findFragmentById(R.id.gallery_dashboard2);
			if (dashboard != null) {
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.remove(dashboard);
				ft.commit();
			}
		}

	}

}

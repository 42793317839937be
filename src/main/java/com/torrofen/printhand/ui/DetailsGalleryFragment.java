/*
 * Hosts one child fragment in gallery_dashboard2, chosen by the "type" argument: "gallery" gives
 * GalleryBucketsFragment and "fb_albums" gives FacebookAlbumsFragment. The gallery type needs
 * READ_EXTERNAL_STORAGE first, so onActivityCreated either loads at once or asks for it, and
 * onRequestPermissionsResult then loads or shows a rationale choice. dataLoaded is saved with
 * instance state so a recreated fragment does not add its child again.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.util.PermissionUtils;

public class DetailsGalleryFragment extends DetailsFragment {

	private boolean dataLoaded = false;

	/**
	 * Adds the child only while dataLoaded is false, because after recreation the child fragment
	 * manager already holds one and a replace would swap in a fresh instance. A type other than
	 * the two handled commits an empty transaction, and the flag is set either way.
	 */
	private void loadContent() {
		if (!dataLoaded) {
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			if ("gallery".equals(getArguments().get("type"))) {
				transaction.replace(R.id.gallery_dashboard2, new GalleryBucketsFragment());
			} else if ("fb_albums".equals(getArguments().get("type"))) {
				transaction.replace(R.id.gallery_dashboard2, new FacebookAlbumsFragment());
			}

			transaction.commit();
		}

		dataLoaded = true;
	}

	public DetailsGalleryFragment() {
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		View view = inflater.inflate(R.layout.fragment_details_gallery, container, false);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		if (savedInstanceState != null) {
			// Restored here because onCreateView runs before onActivityCreated, which reads the
			// flag through loadContent.
			dataLoaded = savedInstanceState.getBoolean("data_loaded");
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only the gallery type reads device storage, so every other type loads with no permission
		// check.
		if (!"gallery".equals(getArguments().get("type"))) {
			loadContent();
		} else if (PermissionUtils.hasAllPermissions(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
			loadContent();
		} else {
			// This request code must equal the one tested in onRequestPermissionsResult, or the
			// answer is ignored.
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 34556);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("data_loaded", dataLoaded);
	}
	

	
	/**
	 * Acts only while the activity's details view exists and is visible, then removes the children
	 * in gallery_details2 and gallery_dashboard2, each in its own transaction, skipping an empty
	 * slot.
	 */
	@Override
	public void onRefresh() {
		boolean isDetailsVisible = false;
		View view = getActivity().findViewById(R.id.details);
		if (view != null && view.getVisibility() == View.VISIBLE) {
			isDetailsVisible = true;
		}
		if (isDetailsVisible) {
			Fragment prevGalleryDetails = getChildFragmentManager().findFragmentById(R.id.gallery_details2);
			if (prevGalleryDetails != null) {
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
				transaction.remove(prevGalleryDetails);
				transaction.commit();
			}

			Fragment prevGalleryDashboard2 = getChildFragmentManager().findFragmentById(R.id.gallery_dashboard2);
			if (prevGalleryDashboard2 != null) {
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
				transaction.remove(prevGalleryDashboard2);
				transaction.commit();
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 34556) {
			// Checks the permissions as now held rather than reading grantResults; on refusal the
			// rationale dialog gets the same permission list.
			if (PermissionUtils.hasAllPermissions(requireContext(), permissions)) {
				loadContent();
			} else {
				showChoiceDialog(permissions, R.string.permission_rationale_gallery);
			}
		}
	}

}

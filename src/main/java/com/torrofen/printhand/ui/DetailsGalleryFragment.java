package com.torrofen.printhand.ui;

import android.Manifest;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.util.PermissionUtils;

public class DetailsGalleryFragment extends DetailsFragment {

	private boolean dataLoaded = false;

	private void loadContent() {
		if (!dataLoaded) {
			androidx.fragment.app.n transaction = l().a();
			transaction.a(0);
			if ("gallery".equals(k().get("type"))) {
				transaction.b(R.id.gallery_dashboard2, new GalleryBucketsFragment());
			} else if ("fb_albums".equals(k().get("type"))) {
				transaction.b(R.id.gallery_dashboard2, new FacebookAlbumsFragment());
			}

			transaction.a();
		}

		dataLoaded = true;
	}

	public DetailsGalleryFragment() {
	}

    @Override
	public View a(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		View view = inflater.inflate(R.layout.fragment_details_gallery, container, false);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		if (savedInstanceState != null) {
			dataLoaded = savedInstanceState.getBoolean("data_loaded");
		}

		return view;
	}

	@Override
	public void b(Bundle savedInstanceState) {
		super.b(savedInstanceState);
		if (!"gallery".equals(k().get("type"))) {
			loadContent();
		} else if (PermissionUtils.hasAllPermissions(m0(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
			loadContent();
		} else {
			a(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 34556);
		}
	}

	@Override
	public void e(Bundle outState) {
		super.e(outState);

		outState.putBoolean("data_loaded", dataLoaded);
	}
	

	
	@Override
	public void onRefresh() {
		boolean isDetailsVisible = false;
		View view = f().findViewById(R.id.details);
		if (view != null && view.getVisibility() == View.VISIBLE) {
			isDetailsVisible = true;
		}
		if (isDetailsVisible) {
			Fragment prevGalleryDetails = l().a(R.id.gallery_details2);
			if (prevGalleryDetails != null) {
				androidx.fragment.app.n transaction = l().a();
				transaction.a(0);
				transaction.a(prevGalleryDetails);
				transaction.a();
			}

			Fragment prevGalleryDashboard2 = l().a(R.id.gallery_dashboard2);
			if (prevGalleryDashboard2 != null) {
				androidx.fragment.app.n transaction = l().a();
				transaction.a(0);
				transaction.a(prevGalleryDashboard2);
				transaction.a();
			}
		}
	}
	
	@Override
	public void a(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 34556) {
			if (PermissionUtils.hasAllPermissions(m0(), permissions)) {
				loadContent();
			} else {
				showChoiceDialog(permissions, R.string.permission_rationale_gallery);
			}
		}
	}

}

/*
 * Builds the About screen: inflates the details layout, fills the slogan with the app name, styles
 * its "[b]" marked parts as bold, and hides the slogan for OEM and partner editions.
 */
package com.torrofen.printhand.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printhand.util.CampaignUtils;

public class AboutFragment extends DetailsFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Without a container nothing is inflated, so no view is shown.
		if (container == null) {
			return null;
		}
		
		// The view is inflated with a null parent, so no layout params are taken from the
		// container.
		View view = inflater.inflate(R.layout.fragment_details, null);
		
		TextView sloganText = ((TextView)view.findViewById(R.id.text_slogan));
		sloganText.setText(getString(R.string.label_slogan, getString(R.string.app_name)));
		applyBoldTags(sloganText);
		
		if (CampaignUtils.isOemEdition() || CampaignUtils.isPartnerEdition()) {
			sloganText.setVisibility(View.GONE);
		}

		return view;
	}
	
	private void applyBoldTags(TextView textView) {
		CharSequence result = AppUtils.styleBetweenMarkers(
				textView.getText(),
				"[b]",
				new StyleSpan(Typeface.BOLD)
				);
		// The text is set again as SPANNABLE so that the span added by styleBetweenMarkers stays
		// on the shown text.
		textView.setText(result, TextView.BufferType.SPANNABLE);	
	}
	
}

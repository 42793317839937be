/*
 * Builds the details pane's slogan view by inflating the shared details layout and bolding the
 * slogan's text marked with the "[b]" token. For builds flagged is_hm or is_h2p it superscripts
 * the registered-trademark sign, and it hides the slogan for one campaign ID.
 */
package com.torrofen.printhand.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.util.Utils;

public class FragmentDetailsScan extends FragmentDetails {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Without a container there is nothing to attach to, so no view is built.
		if (container == null) {
			return null;
		}

		View root = inflater.inflate(R.layout.fragment_details, null);

		TextView text_slogan = (TextView) root.findViewById(R.id.text_slogan);
		// Styling happens before the build checks below, which may rebuild the slogan's text from
		// its plain string.
		spanText(text_slogan);

		if (PrintHand.is_hm || PrintHand.is_h2p) {
			text_slogan = (TextView) root.findViewById(R.id.text_slogan);
			text_slogan.setText(Html.fromHtml(text_slogan.getText().toString().replace("®", "<sup>\u00AE</sup>")));
		}

		// GONE frees the slogan's space in the layout; only this one campaign ID hides it.
		if (PrintHand.getCampaignID().equals("denovix")) {
			text_slogan.setVisibility(View.GONE);
		}

		return root;
	}

	private void spanText(TextView text_slogan){
		CharSequence text = text_slogan.getText();
		text = Utils.setSpanBetweenTokens(text,"[b]",new StyleSpan(Typeface.BOLD));
		text_slogan.setText(text,TextView.BufferType.SPANNABLE);
	}
}

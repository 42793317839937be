/*
 * Default detail fragment for types without their own screen. It inflates the slogan layout, bolds
 * the parts marked with "[b]" tokens, and adjusts or hides the slogan depending on build flags and
 * campaign.
 */
package com.torrofen.printhand.ui;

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

public class FragmentDetailsBase extends FragmentDetails {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View root = null;
        // With no container, nothing is inflated and null is returned.
        if (container != null) {

            root = inflater.inflate(R.layout.fragment_details, null);
            TextView text_slogan = (TextView) root.findViewById(R.id.text_slogan);
            spanText(text_slogan);
            // For is_hm, the ® sign is wrapped in superscript markup. The result is then flattened
            // back to a plain String with toString before it is set.
            if (PrintHand.is_hm) {
                text_slogan = (TextView) root.findViewById(R.id.text_slogan);
                text_slogan.setText(
                        Html.fromHtml(
                            text_slogan.getText().toString().replace(
                            "®", "<sup><small>®</small></sup>"
                    )).toString());
            }
            if (PrintHand.is_h2p) {
                root.findViewById(R.id.text_slogan).setVisibility(View.GONE);
            }
            // text_slogan still refers to the same slogan view, so the denovix campaign hides it
            // just as is_h2p does.
            if (PrintHand.getCampaignID().equals("denovix")) {
                text_slogan.setVisibility(View.GONE);
            }
        }

        return root;

    }

    private void spanText(TextView text_slogan) {

        CharSequence text = text_slogan.getText();
        text = Utils.setSpanBetweenTokens(text, "[b]", new StyleSpan(android.graphics.Typeface.BOLD));
        text_slogan.setText(text, TextView.BufferType.SPANNABLE);

    }

}

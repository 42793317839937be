/*
 * Builds the "more" menu and sends a tapped row to the host activity's helper. onCreateView keeps
 * the parent's view in root, builds the labels, removes some of them per company, appends extra
 * rows for some build flags, and installs a LabelAdapter on the inherited list. The click listener
 * picks an action by row position inside a branch chosen by campaign ID. Label order in the list
 * and the case numbers in each branch have to be kept in step whenever either one changes.
 */
package com.torrofen.printhand.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.widget.LabelAdapter;
import com.torrofen.printhand.util.Company;
import com.torrofen.printhand.util.Lists;

import java.util.ArrayList;

public class DialogFragmentMenuMore extends DialogFragmentMenu {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The parent's view is stored in root and returned at the end; the inherited list is used
		// further down.
		root = super.onCreateView(inflater, container, savedInstanceState);

		// The base order is about, help, feedback, tell-others; hm and h2p builds show a different
		// tell-others label.
		ArrayList<String> menuItems = Lists.newArrayList(
				getString(R.string.about),
				getString(R.string.help),
				getString(R.string.send_feedback),
				getString((PrintHand.is_hm || PrintHand.is_h2p) ? R.string.label_tell_others_hm : R.string.label_tell_others)
				);

		// remove(Object) drops the first entry equal to the string and leaves the list unchanged
		// when the string is absent, so the company checks can overlap without throwing.
		if (Company.isSonosite()) {
			menuItems.remove(getString(R.string.label_tell_others));	
			menuItems.remove(getString(R.string.send_feedback));	
		}
		
		if (Company.isDenovix()) {
			menuItems.remove(getString(R.string.help));	
			menuItems.remove(getString(R.string.label_tell_others));	
			menuItems.remove(getString(R.string.send_feedback));
			// For denovix the list becomes about, exit, plus the survey row added below for hm or
			// h2p builds; adding at size() is the same as appending.
			menuItems.add(menuItems.size(), getString(R.string.exit));
		}
		
		if (Company.isWinchannel()) {
			menuItems.remove(getString(R.string.help));
			menuItems.remove(getString(R.string.label_tell_others));	
			menuItems.remove(getString(R.string.send_feedback));
		}
		
		// The survey row is appended after all company edits, so it always lands at the end of
		// whatever list remains.
		if (PrintHand.is_hm || PrintHand.is_h2p) {
			menuItems.add(getString(R.string.label_survey));
		}
		
		adapter = new LabelAdapter(getActivity(), menuItems, true); 
		
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

				// These branches key on the campaign ID, not on the Company checks used to build
				// the list; for example, denovix with survey maps 0 to about, 1 to exit and 2 to
				// survey.
				if (PrintHand.getCampaignID().equals("sonosite")) {
					switch (position) {
					case 0:
						((ActivityBase) getActivity()).getActivityHelper().about();
						dismiss();
						break;
					case 1:
						((ActivityBase) getActivity()).getActivityHelper().help();
						dismiss();
						break;
					case 2:
						((ActivityBase) getActivity()).getActivityHelper().survey();
						dismiss();
						break;
					// Any position without a mapping only closes the dialog.
					default:
						dismiss();
						break;			
					}
				} else if (PrintHand.getCampaignID().equals("denovix")) {
					switch (position) {
					case 0:
						((ActivityBase) getActivity()).getActivityHelper().about();
						dismiss();
						break;
					case 1:
						((ActivityBase) getActivity()).getActivityHelper().exit();
						dismiss();
						break;				
					case 2:
						((ActivityBase) getActivity()).getActivityHelper().survey();
						dismiss();
						break;
					default:
						dismiss();
						break;			
					}
				} else {
					// Unedited list: 0 about, 1 help, 2 feedback, 3 tell others, and 4 survey, a
					// row that exists only in hm or h2p builds.
					switch (position) {
					case 0:
						((ActivityBase) getActivity()).getActivityHelper().about();
						dismiss();
						break;
					case 1:
						((ActivityBase) getActivity()).getActivityHelper().help();
						dismiss();
						break;
					case 2:
						((ActivityBase) getActivity()).getActivityHelper().sendFeedback();
						dismiss();
						break;
					case 3:
						((ActivityBase) getActivity()).getActivityHelper().tellOthers();
						dismiss();
						break;
					case 4:
						((ActivityBase) getActivity()).getActivityHelper().survey();
						dismiss();
						break;
					default:
						dismiss();
						break;			
					}
				}
				
			}});
		
		return root;
	}
	
}

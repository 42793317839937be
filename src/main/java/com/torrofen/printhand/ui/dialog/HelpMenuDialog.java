/*
 * Builds the help popup's menu as a list of localized strings, trims it according to two
 * CampaignUtils flags, and maps taps on list positions to ConfigHelper actions on the host
 * activity, which must be an ActivityBase. The full list holds about, help, send feedback and tell
 * others. The exit flag cuts it to about and exit, and the reduced flag cuts it to about alone
 * unless exit is also set. The click listener reads the same exit flag again, so its switch
 * matches whichever of these layouts was built.
 */
package com.torrofen.printhand.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.widget.StringListAdapter;
import com.torrofen.printhand.util.CampaignUtils;
import com.torrofen.printhand.util.ListUtils;

import java.util.ArrayList;

public class HelpMenuDialog extends PopupDialog {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class builds the view, and listView and listAdapter used below are fields
        // inherited from it rather than declared here.
        contentView = super.onCreateView(inflater, container, savedInstanceState);

        ArrayList<String> list = ListUtils.toArrayList(new String[]{
                getString(R.string.about),
                getString(R.string.help),
                getString(R.string.send_feedback),
                getString(R.string.label_tell_others)
        });

        // Items are removed by string equality, so removing an absent item does nothing. With both
        // flags set, the second block finds nothing left to remove and the list stays [about,
        // exit].
        if (CampaignUtils.hasExitMenuItem()) {
            list.remove(getString(R.string.help));
            list.remove(getString(R.string.label_tell_others));
            list.remove(getString(R.string.send_feedback));
            // Passing list.size() as the index appends exit after about, making it position 1.
            list.add(list.size(), getString(R.string.exit));
        }

        if (CampaignUtils.hasReducedMenu()) {
            list.remove(getString(R.string.help));
            list.remove(getString(R.string.label_tell_others));
            list.remove(getString(R.string.send_feedback));
        }
                

        listAdapter = new StringListAdapter(getActivity(), list, true);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This must test the same flag as the list building above, because the same
                // position means a different item in each layout. Any position without a case only
                // calls dismiss().
                if (CampaignUtils.hasExitMenuItem()) {
                    switch (position) {
                        case 0: // about
                            ((ActivityBase)getActivity()).getConfigHelper().openAbout();
                            dismiss();
                            break;
                        case 1: // exit
                            // Finishing closes the host activity, and the dialog is still
                            // dismissed explicitly afterward.
                            getActivity().finish();
                            dismiss();
                            break;
                        default:
                            dismiss();
                    }
                } else {
                    switch (position) {
                        case 0: // about
                            ((ActivityBase)getActivity()).getConfigHelper().openAbout();
                            dismiss();
                            break;
                        case 1: // help
                            ((ActivityBase)getActivity()).getConfigHelper().openHelp();
                            dismiss();
                            break;
                        case 2: // send_feedback
                            ((ActivityBase)getActivity()).getConfigHelper().sendFeedback();
                            dismiss();
                            break;
                        case 3: // tell_others
                            ((ActivityBase)getActivity()).getConfigHelper().showTellOthersDialog();
                            dismiss();
                            break;
                        default:
                            dismiss();
                    }
                        
                }
            }
        });

        return contentView;
    }
}

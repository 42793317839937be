/*
 * Offers two ways out when no business printer was found: back to the business step to check
 * again, or on to the connection-type step to choose another way of printing. Next acts on the
 * checked radio button and shows a toast when none is chosen.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.printhand.dev.R;

public class FragmentWizardBusinessNoPrinter extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_business_no_printer);
        
        textStep.setText("#3.7");
        
		final RadioButton radio_button_check_business = (RadioButton) root.findViewById(R.id.check_business);
		final RadioButton radio_button_another_printing = (RadioButton) root.findViewById(R.id.another_printing);

        buttonNext.setOnClickListener(new OnClickListener() {
            public void onClick(View arg) {
            	if (radio_button_check_business.isChecked()) {
            		goBack();
            	} else if (radio_button_another_printing.isChecked()) {
            		// Drops every page above and including the entry named PAGE_CONNECTION before
            		// opening that step again, so Back from it skips the business pages.
            		getFragmentManager().popBackStack(FragmentWizard.PAGE_CONNECTION, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            		mActivity.showWizardStep(PAGE_CONNECTION);
            	} else {
					Toast t = Toast.makeText(mActivity, R.string.toast_choose, Toast.LENGTH_SHORT);
					t.show(); 
            	}
            }
        });
		
		return root;
		
	}
	
	
}

/*
 * Offers two ways out when no Bluetooth printer was found: back to the Bluetooth step to check
 * again, or on to the connection-type step. Next acts on the checked radio button and shows a
 * toast when none is chosen.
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

public class FragmentWizardBluetoothNoPrinter extends FragmentWizard {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_bluetooth_no_printer);
        
        textStep.setText("#3.2");
        
		final RadioButton radio_button_check_bluetooth = (RadioButton) root.findViewById(R.id.check_bluetooth);
		final RadioButton radio_button_connect_to_computer = (RadioButton) root.findViewById(R.id.connect_to_computer);

        buttonNext.setOnClickListener(new OnClickListener() {
            public void onClick(View arg) {
            	if (radio_button_check_bluetooth.isChecked()) {
            		goBack();
            	} else if (radio_button_connect_to_computer.isChecked()) {
            		// Pops the back stack down to and including the entry named PAGE_CONNECTION,
            		// then opens that step anew, so Back from it does not return through the
            		// Bluetooth pages.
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

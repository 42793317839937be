/*
 * Final wizard step: shows a message naming the configured printer and, on Next, ends the wizard
 * with result code 1. This step sets no Back listener of its own.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.ActivityPrinter;

public class FragmentWizardFinish extends FragmentWizard {

	TextView textMain;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_finish);
		textStep.setText("#5");

		textMain = (TextView) root.findViewById(R.id.wizard_text);

		String printerName = ActivityPrinter.printer == null ? "" : ActivityPrinter.printer.getName();
		textMain.setText(String.format(getResources().getString(R.string.wizard_text_finish), printerName));
		
		buttonNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK (-1), so the launching screen
				// has to test for 1.
				mActivity.setResult(1);
				mActivity.finish();
			}
		});
		
		return root;
	}
}

/*
 * Final wizard step (#5). It shows the selected printer's name, and Next closes the wizard with
 * RESULT_FIRST_USER as the activity result.
 */
package com.torrofen.printhand.ui.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printservice.Printer;

public class WizardFinishFragment extends WizardStepFragment {
	TextView wizardText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_finish);
		
		stepText.setText("#5");
		
		wizardText = (TextView) contentView.findViewById(R.id.wizard_text);
		Printer printer = ActivityPrinter.selectedPrinter;
		// If no printer is selected, the text is formatted with an empty name instead of failing.
		String name = printer == null ? "" : printer.getName();
		wizardText.setText(String.format(getResources().getString(R.string.wizard_text_finish), name));
		
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result must be set before finish so that it is delivered to the activity
				// that launched the wizard.
				activity.setResult(Activity.RESULT_FIRST_USER);
				activity.finish();
			}
		});
		
		return contentView;
	}
}

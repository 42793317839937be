/*
 * Builds the upgrade prompt that ActivityPreview shows when a premium action is requested.
 * onCreateDialog inflates the view and calls checkFreePages first, because that method fills the
 * message and sets printTestButtonText and printTest, which the neutral button's label and handler
 * then use. With no free pages left, the neutral button runs a test action; otherwise the message
 * shows the free count and the button runs the premium action directly.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.ActivityPreview;

public class DialogFragmentPrintTest extends DialogFragment {

	public static String TAG = "DialogFragmentPrintTest";
	private String printTestButtonText;
	private boolean printTest; 
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The cast assumes the host is an ActivityPreview, whose doAdditionalAction and
		// doPremiumAction the neutral button calls.
		final ActivityPreview activity = (ActivityPreview) getActivity();
		root = activity.getLayoutInflater().inflate(R.layout.dialog_fragment_print_test, null);
		isScan = getArguments().getBoolean("isScan", false);
		checkFreePages();
		boolean isPartneerpadia = PrintHand.getCampaignID().equals("partnerpedia"); 
		boolean isKnox = PrintHand.getCampaignID().equals("knox");

		AlertDialog dialog = new AlertDialog.Builder(activity)
			.setTitle(getResources().getString(R.string.dialog_upgrade_required)) 
			.setView(root)			
			.setPositiveButton((!isPartneerpadia && !isKnox) ? getResources().getString(R.string.button_upgrade) : null, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// Two campaign IDs open a store page by URI; every other ID shows the in-app
					// payment dialog.
					if (PrintHand.getCampaignID().equals("blackberry")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("appworld://content/APPWORLD_CONTENT_ID"));
						startActivity(intent);
					} else if (PrintHand.getCampaignID().equals("samsungapps")) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("samsungapps://ProductDetail/SAMSUNG_APPS_PRODUCT_ID"));
						startActivity(intent);
					} else {
						DialogFragmentPayment dialogFragmentPayment = new DialogFragmentPayment((ActivityBase) getActivity());
						// Falls back to the activity's support fragment manager when this fragment
						// has none.
						if (getFragmentManager() != null) {
							dialogFragmentPayment.show(getFragmentManager(), "DialogFragmentPayment");
						} else {
							dialogFragmentPayment.show(getActivity().getSupportFragmentManager(), "DialogFragmentPayment");
						}
					}
				}
			})
			.setNeutralButton(printTestButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					if( printTest) {
						activity.doAdditionalAction( false);
					} else {
						activity.doPremiumAction();
					}
				}

			})
			.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.create();
		
		return dialog;
	}
	
	boolean isScan;
	private View root;
	private void checkFreePages() {
		Activity activity = getActivity();
		
		TextView message = (TextView) root.findViewById(R.id.label_message);
		
		int fpc = PrintHand.getFPC();
		if (fpc == 0) {
			if (isScan) {
				message.setText(activity.getResources().getString(R.string.dialog_upgrade_scan));
			} else {
				if (PrintHand.getCampaignID().equals("partnerpedia")) {
					message.setText(activity.getResources().getString(R.string.dialog_upgrade_partnerpedia));
				} else if (PrintHand.getCampaignID().equals("knox")) {
					message.setText(activity.getResources().getString(R.string.dialog_upgrade_knox));
				} else {
					message.setText(activity.getResources().getString(R.string.dialog_upgrade_test));
				}
			}
			printTestButtonText = activity.getResources().getString(isScan ? R.string.btn_scan_preview : R.string.button_print_test);
			printTest = true;
			
		} else {
			int ifpc = PrintHand.getIFPC();
			// When the stored count is below fpc, it is raised to fpc rounded up to a multiple of
			// 5: fpc 7 gives 7 % 5 = 2, so ifpc becomes 7 + 3 = 10, while fpc 10 stays 10.
			if ( ifpc < fpc) {
				// round up to the next multiple of 5
				ifpc = fpc;
				if ( ifpc % 5 >0 ) {
					ifpc+= 5-(ifpc%5);
				}
			}
			printTest = false;
			// The format string receives ifpc first and fpc second.
			String text = String.format(activity.getResources().getString(isScan ? R.string.dialog_premium_trial_text_scan : R.string.dialog_premium_trial_text), ifpc, fpc);
			message.setText(text);
			printTestButtonText = activity.getResources().getString(isScan ? R.string.btn_scan : R.string.button_print);
		}
	}

}

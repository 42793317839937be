/*
 * Builds a non-cancelable alert dialog whose body is a custom layout with a label, a text view, a
 * progress bar and banner images, and adapts it to the PrintHand.is_hm and PrintHand.is_h2p flags.
 * The constructor inflates the layout and caches the label and text views. ipaperAlert and
 * ipaperProgress then show, hide and fill those views, and setMessage is redirected to the label.
 * hammermillWelcome swaps in a different layout, looked up by resource name, as the dialog's view.
 * The private campaign field is only set at its declaration, to true, and it selects which banner
 * and message set ipaperProgress uses.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrofen.printhand.Kernel;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printservice.IPrinter;

public class AlertDialogAd extends AlertDialog {

	/**
	 * Root of the inflated content view; every findViewById lookup goes through it, and
	 * hammermillWelcome replaces it.
	 */
	private View dialog;
	private boolean campaign = true;
	/**
	 * Cached from the constructor's layout: setMessage and ipaperAlert write labelView, and
	 * ipaperAlert and ipaperProgress write textView.
	 */
	private TextView labelView, textView;

	public AlertDialogAd(Context context) {
		super(context);
		int app_name;
		// is_hm is tested before is_h2p, so if both are set the is_hm name wins; with neither set
		// the default app name is used.
		if (PrintHand.is_hm) {
			app_name = R.string.app_name_hm;
		} else if (PrintHand.is_h2p) {
			app_name = R.string.app_name_h2p;
		}else {
			app_name = R.string.app_name;
		}
		dialog = getLayoutInflater().inflate(R.layout.dialog_with_ad, null);
		labelView = (TextView) dialog.findViewById(R.id.ad_label);
		textView = (TextView) dialog.findViewById(R.id.ad_text);
		setIcon(R.drawable.ic_launcher2);
		setTitle(app_name);
		setView(dialog);
		// Back does not close this dialog, so the owner must dismiss it in code.
		setCancelable(false);
	}

	/**
	 * Each false flag hides its part with GONE, so the space collapses. The is_h2p branch below
	 * makes the text and banner visible again even when ad is false.
	 */
	public void ipaperAlert(boolean show_progress, boolean label, boolean ad) {
		if (!show_progress) {
			dialog.findViewById(R.id.progress_bar).setVisibility(View.GONE);
		}
		if (!label) {
			dialog.findViewById(R.id.ad_label).setVisibility(View.GONE);
		}
		if (!ad) {
			dialog.findViewById(R.id.ad_text).setVisibility(View.GONE);
			dialog.findViewById(R.id.banner_layout).setVisibility(View.GONE);
		}
		if (PrintHand.is_hm) {
			// getIdentifier resolves the drawable by name at run time and returns 0 when this
			// package has no such resource; the id is then decoded by the image service.
			int id = getContext().getResources().getIdentifier("hammermill_made_in_usa", "drawable", getContext().getPackageName());
			((ImageView) dialog.findViewById(R.id.banner_image)).setImageBitmap(Kernel.getImageService().getImageFromResource(id, getContext().getResources()));
		}
		if (PrintHand.is_h2p) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(R.string.label_happy2print_dialog);
			textView.setPadding(10, 10, 10, 10);
			textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
			dialog.findViewById(R.id.banner_layout).setVisibility(View.VISIBLE);
		}
		// The label text is set last, so it replaces any message given earlier through setMessage.
		labelView.setText(R.string.label_printer_added);
		labelView.setGravity(Gravity.CENTER);
	}

	/**
	 * Picks a banner from the current printer's lower-cased name: "laser" is tested first, then
	 * "ink", and anything else, including a null printer, takes the fallback image. This runs for
	 * every build. For is_hm or is_h2p it then sets a colored, centered message, and for is_h2p it
	 * also shows a second logo.
	 */
	public void ipaperProgress() {
		int id;
		IPrinter printer = PrintHand.printersManager.getCurrentPrinter();
		// Because campaign is true, this branch runs only under is_hm; every other build, is_h2p
		// included, takes the else branch's image set.
		if(campaign && PrintHand.is_hm){
			if(printer != null && printer.getName().toLowerCase().contains("laser")){
				id = getContext().getResources().getIdentifier("hammermill_premium_ream", "drawable", getContext().getPackageName());
				((ImageView) dialog.findViewById(R.id.banner_image)).setImageBitmap(Kernel.getImageService().getImageFromResource(id, getContext().getResources()));
			}
			else if(printer != null && printer.getName().toLowerCase().contains("ink")){
				id = getContext().getResources().getIdentifier("hammermill_premium_ream2", "drawable", getContext().getPackageName());
				((ImageView) dialog.findViewById(R.id.banner_image)).setImageBitmap(Kernel.getImageService().getImageFromResource(id, getContext().getResources()));
			}
			else {
				id = getContext().getResources().getIdentifier("hammermill_premium_ream", "drawable", getContext().getPackageName());
				((ImageView) dialog.findViewById(R.id.banner_image)).setImageBitmap(Kernel.getImageService().getImageFromResource(id, getContext().getResources()));
			}
		}
		else {
			if(printer != null && printer.getName().toLowerCase().contains("laser")){
				id = getContext().getResources().getIdentifier("hammermill_laser_print_ream", "drawable", getContext().getPackageName());
				((ImageView) dialog.findViewById(R.id.banner_image)).setImageBitmap(Kernel.getImageService().getImageFromResource(id, getContext().getResources()));
			}
			else if(printer != null && printer.getName().toLowerCase().contains("ink")){
				id = getContext().getResources().getIdentifier("hammermill_inkjet_ream", "drawable", getContext().getPackageName());
				((ImageView) dialog.findViewById(R.id.banner_image)).setImageBitmap(Kernel.getImageService().getImageFromResource(id, getContext().getResources()));
			}
			else {
				id = getContext().getResources().getIdentifier("hammermill_color_copy_ream", "drawable", getContext().getPackageName());
				((ImageView) dialog.findViewById(R.id.banner_image)).setImageBitmap(Kernel.getImageService().getImageFromResource(id, getContext().getResources()));
			}
		}
		// Each "®" in the message is wrapped in a superscript tag and the text is parsed as HTML,
		// so the mark renders raised.
		if (PrintHand.is_hm || PrintHand.is_h2p) {
			if (campaign) {
				// Only "ink" is tested here, so a name containing both "laser" and "ink" gets the
				// laser banner above but the ink message.
				if (printer != null && printer.getName().toLowerCase().contains("ink")) {
					textView.setText(Html.fromHtml(dialog.getResources().getString(R.string.label_hammermill_progress_3).replace("®", "<sup>®</sup>")));
				}
				else {
					textView.setText(Html.fromHtml(dialog.getResources().getString(R.string.label_hammermill_progress_2).replace("®", "<sup>®</sup>")));
				}
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			}else{
				textView.setText(Html.fromHtml(dialog.getResources().getString(R.string.label_hammermill_progress).replace("®", "<sup>®</sup>")));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
			}
			int hammermill_blue = dialog.getContext().getResources().getColor(R.color.hammermill_blue);
			textView.setTextColor(hammermill_blue);
			textView.setPadding(10, 10, 10, 10);
			textView.setGravity(Gravity.CENTER);
		}
		// textView is the ad_text view, so in is_h2p builds the message filled in just above is
		// hidden again, and the second banner image shows instead.
		if (PrintHand.is_h2p) {
			dialog.findViewById(R.id.ad_text).setVisibility(View.GONE);
			id = getContext().getResources().getIdentifier("p2h_hp_logo", "drawable", getContext().getPackageName());
			((ImageView) dialog.findViewById(R.id.banner_image_2)).setImageBitmap(Kernel.getImageService().getImageFromResource(id, getContext().getResources()));
			dialog.findViewById(R.id.banner_image_2).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces the content with a layout found by name and changes the title; unlike the
	 * constructor, the fallback title here is the premium app name. labelView and textView still
	 * refer to views in the earlier layout.
	 */
	public void hammermillWelcome() {
		int app_name;
		if (PrintHand.is_hm) {
			app_name = R.string.app_name_hm;
		} else if (PrintHand.is_h2p) {
			app_name = R.string.app_name_h2p;
		}else {
			app_name = R.string.app_name_premium;
		}

		int id = getContext().getResources().getIdentifier("dialog_hammermill_welcome", "layout", getContext().getPackageName());
		dialog = getLayoutInflater().inflate(id, null);
		setTitle(app_name);

		id = getContext().getResources().getIdentifier("text_up", "id", getContext().getPackageName());
		TextView t = (TextView) dialog.findViewById(id);
		// The cast expects the layout to give text_up a plain String; the "®" is then
		// superscripted the same way as in ipaperProgress.
		t.setText(Html.fromHtml(((String) t.getText()).replace("®", "<sup>®</sup>")));
		setView(dialog);
	}

	/**
	 * Routes the standard message API into the custom label, so callers' messages appear inside
	 * the ad layout.
	 */
	@Override
	public void setMessage(CharSequence message) {
		labelView.setText(message);
	}

}

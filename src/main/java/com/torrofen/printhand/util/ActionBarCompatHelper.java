/*
 * Builds and maintains a hand-made action bar inside the activity's view with id actionbar_compat,
 * appending a logo or back button, an optional title, a printer button, a setup button and a
 * "more" button in that order. create wraps an activity, and buildActionBar must run after the
 * activity's layout exists, because each add step looks the container up again and does nothing if
 * it is missing or the activity is finishing. The printerButton and setupButton fields are set
 * during the build and later changed in place by updatePrinterButton, while rebuildActionBar
 * clears the container and builds again from the saved title. Choosing a printer goes through the
 * printers manager with a callback that posts to the handler field, which turns setup messages
 * into progress, error and resume calls on the activity.
 */
package com.torrofen.printhand.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import app.crash.CrashReporter;
import com.torrofen.printhand.BaseSetupPrinterCallback;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrinterDevice;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityAbout;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.ActivityHelp;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.ActivityPreviewImages;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.ActivitySettings;
import com.torrofen.printhand.ui.PreviewActivityBase;
import com.torrofen.printhand.ui.dialog.PopupDialog;
import com.torrofen.printhand.ui.dialog.PrinterChooserDialog;
import com.torrofen.printhand.ui.dialog.ShareDialog;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.PrintersManager;

import java.util.List;

public class ActionBarCompatHelper {

	/**
	 * Inflated text button made by buildActionBar only while activity.pendingStart is true;
	 * updatePrinterButton checks the same flag before touching it.
	 */
	private ViewGroup printerButton;
	/**
	 * Icon-only button that opens settings; made in the same pendingStart branch as printerButton.
	 */
	private ViewGroup setupButton;
	/**
	 * Zero until buildActionBar has run, then the bar height dimension in pixels.
	 */
	private int actionBarHeight;
	protected ActivityBase activity;
	private BaseSetupPrinterCallback printJobListener;
	/**
	 * Title saved for rebuilds; if the "add printers" label was passed in, the "setup printer"
	 * label is saved instead.
	 */
	private String title;
	/**
	 * Static for the whole process: the printers-manager instance whose saved printers were last
	 * refreshed, compared by identity so each new instance is refreshed once.
	 */
	private static PrintersManager restored;
	
	// printer type -> action bar icon
	private static SparseIntArray printerIcons = new SparseIntArray();
	
	/**
	 * Private, so instances come from create.
	 */
	private ActionBarCompatHelper(ActivityBase activity) {
		this.activity = activity;
	}
	
	static {
		// Several types share the Wi-Fi icon. A type with no entry here makes get return 0, the
		// same value updatePrinterButton uses to clear the icon when there is no printer.
		printerIcons.put(IPrinter.TYPE_WIFI,R.drawable.ic_ab_wifi);
		printerIcons.put(IPrinter.TYPE_WIFI_SCAN,R.drawable.ic_ab_scan);
		printerIcons.put(IPrinter.TYPE_MFP,R.drawable.ic_ab_mfp);
		printerIcons.put(IPrinter.TYPE_MANUAL,R.drawable.ic_ab_wifi);
		printerIcons.put(IPrinter.TYPE_IMPORTED,R.drawable.ic_ab_wifi);
		printerIcons.put(IPrinter.TYPE_BLUETOOTH,R.drawable.ic_ab_bluetooth);
		printerIcons.put(12,R.drawable.ic_ab_wifi_direct);
		printerIcons.put(IPrinter.TYPE_CLOUD,R.drawable.ic_ab_cloud);
		printerIcons.put(IPrinter.TYPE_SMB,R.drawable.ic_ab_smb);
		printerIcons.put(IPrinter.TYPE_USB,R.drawable.ic_ab_usb);
		printerIcons.put(IPrinter.TYPE_PH_CLIENT,R.drawable.ic_ab_ph);
		printerIcons.put(IPrinter.TYPE_BUSINESS,R.drawable.ic_ab_business);
		printerIcons.put(IPrinter.TYPE_PDF,R.drawable.ic_ab_pdf);
	}
	
	/**
	 * Brings up the home screen as a new task, so this app goes to the background and no activity
	 * is finished.
	 */
	public void goHome() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}
	
	/**
	 * Returns null when there is no activity or it is finishing; every builder method stops on
	 * that null.
	 */
	public ViewGroup getActionBarView() {
		if (activity != null && !activity.isFinishing()) {
			return (ViewGroup)activity.findViewById(R.id.actionbar_compat);
		}
		return null;
	}
	
	public int getActionBarHeight() {
		return actionBarHeight;
	}
	
	/**
	 * The logo never finishes the main activity, so tapping it there does nothing.
	 */
	public void closeActivity() {
		if (activity instanceof ActivityMain) {
			return;
		}
		activity.finish();
	}
	
	/**
	 * The help screen opens on the page named by the activity's currentSection.
	 */
	public void openHelp() {
		Intent intent = new Intent(activity, ActivityHelp.class);
		intent.putExtra("help_page", activity.currentSection);
		activity.startActivity(intent);
	}
	
	/**
	 * Updates the existing printer button in place instead of rebuilding the bar. It is skipped
	 * when pendingStart is false, because the button is only built in that case.
	 */
	public void updatePrinterButton() {
		
		if (activity == null || activity.isFinishing()) return;
		if (!activity.pendingStart) return;
		
		Printer printer = (PrintHand.printersManager==null)?null:PrintHand.printersManager.getActivePrinter();
		
		boolean noPrinter = printer==null || printer.getName()==null;
		
		// With no active printer, or one without a name, the label depends on the campaign and the
		// icon is cleared; the method returns here, so setupButton visibility is left as it was.
		if (noPrinter) {
			TextView textView = (TextView)printerButton.findViewById(R.id.item_text);
			textView.setText(activity.getResources().getString(CampaignUtils.isBrandedCampaign()||CampaignUtils.isBrandedPartnerCampaign()?R.string.label_add_printers:R.string.label_setup_printer));
			// The cap is 40% of screen width, for example 1080 px gives 432 px, leaving room for
			// the buttons to the right.
			textView.setMaxWidth((int)(DeviceUtils.getScreenWidth(activity)*0.4));
			((ImageView)printerButton.findViewById(R.id.item_icon)).setImageResource(0);
			return;
		} else {
			TextView textView = (TextView)printerButton.findViewById(R.id.item_text);
			textView.setText(printer.getName());
			
			//We set max width, in order to not overlap with close button in long names
			textView.setMaxWidth((int)(DeviceUtils.getScreenWidth(activity)*0.4));
			
			int icon = printerIcons.get(printer.getType());
			((ImageView)printerButton.findViewById(R.id.item_icon)).setImageResource(icon);
			// A name equal to the "add printers" label gets the bordered style with blue text;
			// otherwise branded campaigns get the branded background and white text.
			if (textView.getText().equals(activity.getResources().getString(R.string.label_add_printers))){
				printerButton.setBackgroundResource(R.drawable.border_actionbar_hammermill);
				textView.setTextColor(activity.getResources().getColor(R.color.hammermill_blue));
			}else if (CampaignUtils.isBrandedCampaign() || CampaignUtils.isBrandedPartnerCampaign()){
				printerButton.setBackgroundResource(R.color.hammermill_actionbar);
				textView.setTextColor(activity.getResources().getColor(R.color.solid_white));
			}
		}
		// In the lab-instrument campaign the setup button stays hidden; elsewhere it is shown only
		// while a printer is active.
		if (!CampaignUtils.isLabInstrumentCampaign()) {
			setupButton.setVisibility(noPrinter?View.GONE:View.VISIBLE);
		}
	}
	
	/**
	 * Email intent to the address in resources, with the subject formatted from a template and the
	 * app name, sent through a chooser.
	 */
	public void sendFeedback() {
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("plain/text");
		email.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getResources().getString(R.string.email)});
		email.putExtra(Intent.EXTRA_SUBJECT, String.format(activity.getResources().getString(R.string.label_email_feedback_header),activity.getResources().getString(R.string.app_name)));
		email.putExtra(Intent.EXTRA_TEXT, "");
		activity.startActivity(Intent.createChooser(email,activity.getResources().getString(R.string.send_feedback)));
	}
	
	public void openSettings() {
		Intent intent = new Intent(activity, ActivitySettings.class);
		// Settings gets the print service state as context_type.
		intent.putExtra("context_type", activity.getPrintServiceState());
		activity.startActivity(intent);
	}
	
	public void showTellOthersDialog() {
		ShareDialog dialog = new ShareDialog();
        dialog.show(activity.getSupportFragmentManager(), "DialogFragmentTellOthers");
	}
	
	/**
	 * Only appends views and never clears them, so calling it twice without removeAllViews
	 * duplicates the bar; rebuildActionBar does that clearing. Children end up in the order they
	 * are added here.
	 */
	public void buildActionBar(CharSequence title) {
		ViewGroup actionBar = getActionBarView();
		if (actionBar == null) return;
		
		// A zero width with weight 1 lets one view take all the leftover width in the
		// LinearLayout, pushing the buttons added after it to the far end.
		LinearLayout.LayoutParams layoutParamsFlex = new LayoutParams(0,LayoutParams.MATCH_PARENT);
		layoutParamsFlex.weight = 1.0f;

		// logo listener
		OnClickListener logoListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		};
		// printer action listener
		OnClickListener printerChooserListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrinterChooser((ViewGroup)v, true);
			}
		};
		// setup action listener
		OnClickListener setupListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				openSettings();
			}
		};		
		// more action listener
		OnClickListener moreListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				showActionDialog((ViewGroup)v);
			}
		};
		
		// With a title, a back-logo button that closes the activity comes first, except for the
		// spot app name, which gets a static logo with no click listener.
		if (title != null) {
			// Changing the "add printers" label to "setup printer" here means a rebuild shows the
			// setup wording.
			this.title = activity.getResources().getString(R.string.label_add_printers).equals(title)?activity.getResources().getString(R.string.label_setup_printer):(String)title;
			
			int icon = PrintHand.isPremium() ? R.drawable.ic_logo_back_premium : R.drawable.ic_logo_back;
			
			if (!title.equals(activity.getString(R.string.app_name_spot))) {
				addActionButton(icon, R.string.app_name, logoListener, true);
			} else {
				ImageButton logo = new ImageButton(activity,null,R.attr.actionbarCompatLogoStyle);
				logo.setImageResource(R.drawable.ic_logo_spot);
				actionBar.addView(logo);
			}
			
			// The title view takes the remaining width through weight 1 and shows the title.
			TextView titleView = new TextView(activity,null,R.attr.actionbarCompatTextStyle);
			titleView.setLayoutParams(layoutParamsFlex);
			titleView.setText(title);
			actionBar.addView(titleView);
		} else {
			// With no title, a clickable logo comes first. Branded campaigns add a menu label, and
			// it shares the leftover width equally with the spacer below, since both have weight
			// 1.
			ImageButton logo = new ImageButton(activity,null,R.attr.actionbarCompatLogoStyle);
			logo.setOnClickListener(logoListener);
			actionBar.addView(logo);
			if (CampaignUtils.isBrandedCampaign() || CampaignUtils.isBrandedPartnerCampaign()){
				TextView titleView = new TextView(activity,null,R.attr.actionbarCompatTextStyle);
				titleView.setLayoutParams(layoutParamsFlex);
				titleView.setText(activity.getResources().getString(R.string.label_menu));
				actionBar.addView(titleView);				
			}
			if (PrintHand.isPremium()) {
				logo.setImageResource(R.drawable.ic_logo_premium);
			}
			
			View flexSpace = new View(activity);
			flexSpace.setLayoutParams(layoutParamsFlex);
			actionBar.addView(flexSpace);
		}
		
		// The printer and setup buttons exist only when the activity has pendingStart set.
		if (activity.pendingStart) {
			PrintersManager printersManager = PrintHand.printersManager;
			
			// The first printer bar in a process (the launcher's, or a preview's that another app
			// opened) sets up again the printers saved before.
			if (restored != printersManager && printersManager.getCurrentPrinter() == null) {
				// The refresh runs only when no current printer is set and this manager instance
				// has not been refreshed before.
				restored = printersManager;
				// The callback posts its results to the handler below, so they arrive as its
				// MESSAGE_* cases.
				printersManager.refreshPrinters(new BaseSetupPrinterCallback(handler));
			}
			
			Printer printer = (printersManager!=null) ? printersManager.getActivePrinter() : null;
			
			//Check if printer is initialized
			boolean noPrinter = printer==null || printer.getName()==null;
			
			//Create printer button (setup or chooser) depending on the situation
			if (noPrinter) {
				// A text-only button (icon 0); its weight of 2.6 only matters in addTextButton for
				// being above zero.
				printerButton = addTextButton(0, activity.getResources().getString(CampaignUtils.isBrandedCampaign()||CampaignUtils.isBrandedPartnerCampaign()?R.string.label_add_printers:R.string.label_setup_printer), printerChooserListener,2.6f);
			} else {
				
				// The owner is appended with a localized joining word, e.g. name "Office" and
				// owner "admin" give "Office <label> admin".
				String name = printer.getName();
				String owner = printer.getOwner();
				if (owner!=null && owner.length()>0) {
					name += " " + activity.getResources().getString(R.string.label_at_printer_owner) + " " + owner;
				}
				// Types not listed in this switch keep 0, so addTextButton leaves the layout's own
				// icon in place.
				int id = 0;
				switch (printer.getType()) {
					case IPrinter.TYPE_WIFI:
					case IPrinter.TYPE_MANUAL:
					case IPrinter.TYPE_IMPORTED:
						id = R.drawable.ic_ab_wifi;
						break;
					case 12:
						id = R.drawable.ic_ab_wifi_direct;
						break;
					case IPrinter.TYPE_BLUETOOTH:
						id = R.drawable.ic_ab_bluetooth;
						break;
					case IPrinter.TYPE_PDF:
						id = R.drawable.ic_ab_pdf;
						break;
				}
				// Text with a positive weight makes addTextButton use wrap-content width.
				printerButton = addTextButton(id, name, printerChooserListener,0.5f);
				
			}
			
			// System printer setup button
			setupButton = addTextButton(R.drawable.ic_ab_setup, null, setupListener,0);
			if (CampaignUtils.isLabInstrumentCampaign()) {
				setupButton.setVisibility(View.GONE);
			}
			
		}
		
		// The "more" button is left out once the activity has been stopped.
		if (!activity.wasStopped)
			addTextButton(R.drawable.ic_ab_more, null, moreListener,0);
		
		actionBarHeight = (int) activity.getResources().getDimension(R.dimen.actionbar_compat_height);
	}
	
	/** After a purchase or restore: the bar shows the logo for the premium state. */
	public void updatePremium() {
		rebuildActionBar();
	}

	/**
	 * Clears the bar and builds again from the saved title; before any build the title is null, so
	 * the untitled layout is used.
	 */
	public void rebuildActionBar() {
		ViewGroup actionBar = getActionBarView();
		if (actionBar == null) return;
		actionBar.removeAllViews();
		buildActionBar(title);
	}

	/** Shows what changed (premium, the printer) by building the bar anew. */
	public void refresh() {
		rebuildActionBar();
	}

	public void reload() {
		rebuildActionBar();
	}

	public static ActionBarCompatHelper create(ActivityBase activity) {
		return new ActionBarCompatHelper(activity);
	}
	
	public void openAbout() {
		Intent intent = new Intent(activity, ActivityAbout.class);
		activity.startActivity(intent);
	}
	
	/**
	 * Image button as tall as the bar, with a 1-px separator after it when pos is true and before
	 * it otherwise; returns null when the bar is missing.
	 */
	private View addActionButton(int icon, int desc, OnClickListener listener, boolean pos) {
		ViewGroup actionBar = getActionBarView();
		if (actionBar == null) return null;
		View separator = new View(activity,null,R.attr.actionbarCompatSeparatorStyle);
		separator.setLayoutParams(new ViewGroup.LayoutParams(1,LayoutParams.MATCH_PARENT));
		ImageButton button = new ImageButton(activity,null,R.attr.actionbarCompatButtonStyle);
		button.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,(int) activity.getResources().getDimension(R.dimen.actionbar_compat_height)));
		button.setImageResource(icon);
		button.setScaleType(ScaleType.CENTER);
		button.setContentDescription(activity.getResources().getString(desc));
		button.setOnClickListener(listener);
		if (!pos) actionBar.addView(separator);
		actionBar.addView(button);
		if (pos) actionBar.addView(separator);
		return button;
	}
	
	/**
	 * Inflates actionbar_compat_button, which needs item_text and item_icon children. Null text
	 * hides the label, and icon 0 keeps the layout's own image. Text with weightS above zero gives
	 * wrap-content width and weight 0.1; any other case gives the fixed button width and weight 0.
	 * The listener is set on the whole inflated view.
	 */
	private ViewGroup addTextButton(int icon, String text, OnClickListener listener, float weightS) {
		
		ViewGroup actionBar = getActionBarView();
		if (actionBar == null) return null;

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a null parent drops the XML root's layout params, which is why params are
		// set explicitly below.
		ViewGroup buttonView = (ViewGroup) inflater.inflate(R.layout.actionbar_compat_button, null);

		if (text!=null) {
			
			TextView textView = (TextView)buttonView.findViewById(R.id.item_text);
			textView.setText(text);
			//We set max width, in order to not overlap with close button in long names
			textView.setMaxWidth((int)(DeviceUtils.getScreenWidth(activity)*0.4));
			
			if (text.equals(activity.getResources().getString(R.string.label_add_printers))){
				buttonView.setBackgroundResource(R.drawable.border_actionbar_hammermill);
				textView.setTextColor(activity.getResources().getColor(R.color.hammermill_blue));
			}else if (CampaignUtils.isBrandedCampaign() || CampaignUtils.isBrandedPartnerCampaign()){
				if (printerButton!=null) printerButton.setBackgroundResource(R.color.hammermill_actionbar);
				textView.setTextColor(activity.getResources().getColor(R.color.solid_white));
			}

		} else {
			TextView textView = (TextView)buttonView.findViewById(R.id.item_text);
			textView.setVisibility(View.GONE);
		}
		if (icon != 0) {
			ImageView imageView = (ImageView)buttonView.findViewById(R.id.item_icon);
			imageView.setImageResource(icon);
		}
		
		LayoutParams layoutParams;
		// For example (icon, "Office", l, 0.5f) gives wrap-content width, while (icon, null, l, 0)
		// gives the fixed width.
		if (weightS>0 && text!=null) {
			layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
			layoutParams.weight = 0.1f;
		} else {
			int buttonWidth = (int) activity.getResources().getDimension(R.dimen.actionbar_compat_button_width);
			layoutParams = new LayoutParams(buttonWidth,LayoutParams.MATCH_PARENT);
			layoutParams.weight = 0;
		}
		buttonView.setLayoutParams(layoutParams);
		
		actionBar.addView(buttonView);
		buttonView.setOnClickListener(listener);
		
		return buttonView;
	}
	
	/**
	 * Does nothing here; the handler calls it on setup completion before the printer button is
	 * refreshed, so an overriding class can react.
	 */
	protected void onPrintDone() {
		
	}
	
	public void onBeforeShow() {
		
	}

	public void onAfterShow() {
		
	}

	/**
	 * Shows popup kind 0 under the anchor's left and bottom edges at the bar's width; any
	 * exception is reported and swallowed.
	 */
	public void showActionDialog(final ViewGroup anchor) {
		try {
			PopupDialog.newInstance(0,anchor.getLeft(),anchor.getBottom(),getActionBarView().getWidth()).show(activity.getSupportFragmentManager(), "dialog");
		} catch (Exception e) {
			CrashReporter.reportException(e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the static preview flags so a preview screen reloads when it comes back. It opens the
	 * printer screen directly when there are neither recent printers nor an active one; otherwise
	 * it lists them plus a setup entry, in a popup when there is an anchor and in an alert dialog
	 * otherwise.
	 */
	public void showPrinterChooser(final ViewGroup anchor, final boolean setup) {
		
		if (activity instanceof PreviewActivityBase ) {
			PreviewActivityBase.reloadPending = true;
			PreviewActivityBase.setupPending = true;
			PreviewActivityBase.printerCheckPending = true;
       }
		 
		if (activity instanceof ActivityPreviewImages ) {
			PreviewActivityBase.imagesReloadPending = true;
		}
		
		final Intent intent = new Intent(activity, ActivityPrinter.class);

		final List<Printer> printers = PrintHand.printersManager.getRecentPrinters();
		if (printers.size()==0 && PrintHand.printersManager.getActivePrinter() == null) {
			activity.startActivity(intent);
			return;
		}
		// extra entry that opens the printer setup screen
		printers.add(new PrinterDevice(activity.getResources().getString(CampaignUtils.isBrandedCampaign()||CampaignUtils.isBrandedPartnerCampaign()?R.string.label_add_printers:R.string.label_setup_printer), 99));
		final PrinterListAdapter adapter = new PrinterListAdapter(activity, printers, true, setup, false);
		
		if (anchor != null) {
			
			// Popup kind 1 is cast to PrinterChooserDialog, and its listener is attached after
			// show.
			PrinterChooserDialog chooser = (PrinterChooserDialog) PopupDialog.newInstance(1,anchor.getLeft(),anchor.getBottom(),getActionBarView().getWidth());
			chooser.setAdapter(adapter);
			chooser.show(activity.getSupportFragmentManager(), "dialog");
			chooser.setOnPrinterSelectedListener(new PrinterChooserDialog.OnPrinterSelectedListener() {
				@Override
				public void onPrinterSelected(int value) {
					// value indexes printers, where the last position is the appended setup entry.
					Printer printer = printers.get(value);
					if (activity.getResources().getString(CampaignUtils.isBrandedCampaign()||CampaignUtils.isBrandedPartnerCampaign()?R.string.label_add_printers:R.string.label_setup_printer).equals(printer.getName())) {
						activity.startActivity(intent);
					} else {
						activity.showProgressMessage(activity.getResources().getString(R.string.label_processing));
						// The popup path reuses one callback created lazily, while the dialog path
						// below creates a new one for each choice; both post to the same handler.
						if (printJobListener == null) printJobListener = new BaseSetupPrinterCallback(handler);
						PrintHand.printersManager.selectPrinter(printer,true,printJobListener);
					}
				}
			});
		
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle(activity.getResources().getString(R.string.label_choose_printer));

			// -1 means no item is preselected; the dialog closes on the first tap.
			builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					Printer printer = printers.get(item);
					if (activity.getResources().getString(CampaignUtils.isBrandedCampaign()||CampaignUtils.isBrandedPartnerCampaign()?R.string.label_add_printers:R.string.label_setup_printer).equals(printer.getName())) {
						activity.startActivity(intent);
					} else {
						activity.showProgressMessage(activity.getResources().getString(R.string.label_processing));
						BaseSetupPrinterCallback callback = new BaseSetupPrinterCallback(handler);
						PrintHand.printersManager.selectPrinter(printer,true,callback);
					}
				}
			});
			builder.show();
		}

	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds this helper. Messages
	 * are dropped once the activity is gone or finishing.
	 */
	protected Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			if (activity==null || activity.isFinishing()) return;
			
			switch (msg.what) {
				
				case 0: {
					activity.onResume();
					break;
				}
				
				// Order: hook, in-place button update, progress dismissal, then onResume so the
				// screen picks up the new printer.
				case BaseSetupPrinterCallback.MESSAGE_PRINTER_SETUP_FINISHED: {
					onPrintDone();
					updatePrinterButton();
					activity.dismissProgress();
					activity.onResume();
					break;
				}

				// An OperationStage payload gets stage-specific handling; otherwise the bundle's
				// "message" text is shown in the setup error dialog.
				case BaseSetupPrinterCallback.MESSAGE_ERROR: {
					activity.dismissProgress();
					if (msg.obj instanceof OperationStage) {
						activity.handlePrintError((OperationStage)msg.obj);
					} else {
						activity.showErrorWithText(R.string.dialog_driver_setup_error, msg.getData().getString("message"));
					}
					break;
				}
				
				case BaseSetupPrinterCallback.MESSAGE_UPDATE_STATUS_DIALOG: {
					// The percentage comes from the message bundle under "percent".
					activity.updateProgress(msg.getData().getInt("percent"));
					break;
				}

				case BaseSetupPrinterCallback.MESSAGE_START_STATUS_DIALOG: {
					activity.showProgressMessage(activity.getResources().getString(R.string.label_processing));
					break;
				}
				
				case BaseSetupPrinterCallback.MESSAGE_STOP_STATUS_DIALOG: {
					activity.dismissProgress();
					break;
				}
				
				case BaseSetupPrinterCallback.MESSAGE_LIBRARY_NOT_FOUND: {
					activity.dismissProgress();
					activity.showErrorResource(R.string.error_library_not_found);
					break;
				}
			}
		}
		
	};
	
}

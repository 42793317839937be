/*
 * Base fragment for the detail pane of each content source. The newInstance factory picks a
 * concrete subclass from a type string and stores that type and a tablet flag in the fragment
 * arguments. Subclasses read them back with getShownType and isTablet. Once attached, the fragment
 * sets the host activity's contextType from the same type. showAccountsDialog needs mActivity, so
 * it only works after onActivityCreated has run.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.AccountAdapter;
import com.torrofen.printservice.ContextType;

import java.util.List;

public class FragmentDetails extends Fragment {

	static public interface OnAccountChosenListener {

		public void onAccountChosen(String account);

	}

	/**
	 * Unknown types, null included, fall back to FragmentDetailsBase. Some types share a subclass
	 * and are told apart by the extra "service" argument or by the type itself.
	 */
	public static FragmentDetails newInstance(String type, boolean is_tablet) {

		FragmentDetails f;

		Bundle args = new Bundle();

		if ("gallery".equals(type)) {
			f = new FragmentDetailsGallery();
			args.putString("type", "gallery");

		} else if ("files".equals(type)) {
			f = new FragmentDetailsFiles();

		} else if ("web_pages".equals(type)) {
			f = new FragmentDetailsWeb();

		} else if ("messages".equals(type)) {
			f = new FragmentDetailsMessages();

		} else if ("contacts".equals(type)) {
			f = new FragmentDetailsContacts();

		} else if ("gmail".equals(type)) {
			f = new FragmentDetailsGmail();

		} else if ("emails".equals(type)) {
			f = new FragmentDetailsEmails();

		} else if ("calendar".equals(type)) {
			f = new FragmentDetailsCalendar();

		} else if ("call_log".equals(type)) {
			// Call log reuses the calendar fragment. That fragment switches its range list and
			// preview activity by checking getShownType for "call_log".
			f = new FragmentDetailsCalendar();

		} else if ("google_docs".equals(type)) {
			f = new FragmentDetailsGDrive();
			
		} else if ("fb_albums".equals(type)) {
			f = new FragmentDetailsGallery();
			args.putString("type", "fb_albums");

		} else if ("box".equals(type)) {
			f = new FragmentDetailsCloudService();
			args.putString("service", "box");

		} else if ("dropbox".equals(type)) {
			f = new FragmentDetailsCloudService();
			args.putString("service", "dropbox");

		} else if ("sugarsync".equals(type)) {
			f = new FragmentDetailsSugarSync();

		} else if ("skydrive".equals(type)) {
			f = new FragmentDetailsCloudService();
			// The service argument is "onedrive" while the type argument stays "skydrive". Code
			// that reads type must keep using the old name.
			args.putString("service", "onedrive");

		} else if ("evernote".equals(type)) {
			f = new FragmentDetailsEvernote();

		} else if ("adobe".equals(type)) {
			f = new FragmentDetailsCloudService();
			args.putString("service", "adobe");

		} else {
			f = new FragmentDetailsBase();
		}

		// This runs for every branch, so "type" always holds the requested type string, whatever a
		// branch put there earlier.
		args.putString("type", type);
		args.putBoolean("is_tablet", is_tablet);
		f.setArguments(args);

		return f;

	}

	private ActivityBase mActivity;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String type = getShownType();

		// The cast assumes the host is always an ActivityBase. Cloud and file sources get FILES,
		// gallery and fb_albums get IMAGES, and everything else gets DEFAULT.
		mActivity = (ActivityBase) getActivity();

		if (	"files".equals(type) ||
				"google_docs".equals(type) ||
				"box".equals(type) ||
				"dropbox".equals(type) ||
				"sugarsync".equals(type) ||
				"skydrive".equals(type) ||
				"evernote".equals(type) ||
				"adobe".equals(type)) {
			((ActivityBase)mActivity).contextType = ContextType.FILES;
		} else if (	"gallery".equals(type) ||
					"fb_albums".equals(type)) {
			((ActivityBase)mActivity).contextType = ContextType.IMAGES;
		} else {
			((ActivityBase)mActivity).contextType = ContextType.DEFAULT;
		}

	}

	public String getShownType() {
		return getArguments().getString("type");
	}

	public boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}

	public void destroy() {
	}

	/**
	 * The dialog lists every account name and then an "add account" entry as the last item. No
	 * item is preselected (index -1).
	 */
	protected void showAccountsDialog(final OnAccountChosenListener listener) {

		final List<String> accountsList = PrintHand.getAccountNamesList();
		// This appends to the list returned by getAccountNamesList. It relies on that list
		// accepting add.
		accountsList.add(getString(R.string.button_add_account));

		BaseAdapter adapter = new AccountAdapter(mActivity, accountsList);

		new AlertDialog.Builder(mActivity)
				.setTitle(getResources().getString(R.string.label_accounts))
				.setSingleChoiceItems(adapter , -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	// The last index is the appended add-account entry. For example, with two
                    	// accounts, indexes 0 and 1 call the listener and index 2 opens the system
                    	// add-account settings through a chooser. The dialog is dismissed in both
                    	// cases.
                    	if (which == accountsList.size() - 1) {
                    		Intent addAccountIntent = new Intent(Settings.ACTION_ADD_ACCOUNT_SETTINGS);
                    		mActivity.startActivity(Intent.createChooser(addAccountIntent, getString(R.string.error_open_add_account)));
                    	} else {
                            listener.onAccountChosen(accountsList.get(which));
                   		}
                    	dialog.dismiss();
                    }
                }).show();

	}	
	
}

/*
 * Builds and hosts the detail pane for one content source. The static factories map a type string
 * such as "files", "gallery" or "dropbox" to a subclass and store the type, the tablet flag and
 * sometimes a "service" key in its arguments. Once attached, the fragment reads its type back and
 * sets the host activity's printServiceState to FILES for document and cloud sources, IMAGES for
 * the two gallery sources, or DEFAULT otherwise. Subclasses can also use an account picker dialog
 * and a helper that swaps in a permission-request fragment.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.widget.AccountAdapter;
import com.torrofen.printservice.ContextType;

import java.util.List;

/**
 * Base for the detail pane subclasses; its arguments are expected to come from newInstance or
 * createForType.
 */
public class DetailsFragment extends Fragment {

    /**
     * Host activity cached in onActivityCreated; the account picker and showChoiceDialog use it,
     * so they must run after that callback.
     */
    private ActivityBase activity;

    /**
     * Receives the account name the user picks in showAccountPicker; it is not called for the
     * add-account entry.
     */
    public interface AccountSelectListener {
        void onAccountSelected(String account);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null or missing type falls through every equals check to DEFAULT, because
        // "files".equals(null) is false.
        String sType = getType2();
        activity = (ActivityBase) getActivity();
        if ("files".equals(sType)) {
            ((ActivityBase) getActivity()).printServiceState = ContextType.FILES;
        } else if ("google_docs".equals(sType)) {
            ((ActivityBase) getActivity()).printServiceState = ContextType.FILES;
        } else if ("box".equals(sType)) {
            ((ActivityBase) getActivity()).printServiceState = ContextType.FILES;
        } else if ("dropbox".equals(sType)) {
            ((ActivityBase) getActivity()).printServiceState = ContextType.FILES;
        } else if ("sugarsync".equals(sType)) {
            ((ActivityBase) getActivity()).printServiceState = ContextType.FILES;
        } else if ("skydrive".equals(sType)) {
            ((ActivityBase) getActivity()).printServiceState = ContextType.FILES;
        } else if ("evernote".equals(sType)) {
            ((ActivityBase) getActivity()).printServiceState = ContextType.FILES;
        } else if ("adobe".equals(sType)) {
            ((ActivityBase) getActivity()).printServiceState = ContextType.FILES;
        } else if ("gallery".equals(sType)) {
            ((ActivityBase) getActivity()).printServiceState = ContextType.IMAGES;
        } else if ("fb_albums".equals(sType)) {
            ((ActivityBase) getActivity()).printServiceState = ContextType.IMAGES;
        } else {
            ((ActivityBase) getActivity()).printServiceState = ContextType.DEFAULT;
        }
    }

    /**
     * Returns "" only when there are no arguments; with arguments but no "type" key, getString
     * gives null.
     */
    public String getType2() {
        String res = "";
        if (getArguments() != null) {
            res = getArguments().getString("type");
        }
        return res;
    }

    public boolean isTablet() {
        // Expects arguments to be set; a missing key reads as false.
        return getArguments().getBoolean("is_tablet");
    }

    /**
     * Subclasses that share a class are told apart by arguments: "calendar" and "call_log" both
     * get DateRangeFragment with different "type" values, and box, dropbox, skydrive and adobe get
     * CloudStorageFragment with a "service" key.
     */
    public static DetailsFragment newInstance(String type, boolean isTablet) {
        DetailsFragment fragment;
        Bundle arguments = new Bundle();
        arguments.putString("type", type);
        arguments.putBoolean("is_tablet", isTablet);

        if ("gallery".equals(type)) {
            fragment = new DetailsGalleryFragment();
            arguments.putString("type", "gallery");
        } else if ("files".equals(type)) {
            fragment = new FilesFragment();
        } else if ("web_pages".equals(type)) {
            fragment = new WebPageFragment();
        } else if ("messages".equals(type)) {
            fragment = new MessagesFragment();
        } else if ("contacts".equals(type)) {
            fragment = new ContactsFragment();
        } else if ("gmail".equals(type)) {
            fragment = new GmailFragment();
        } else if ("emails".equals(type)) {
            fragment = new MailFolderFragment();
        } else if ("calendar".equals(type)) {
            fragment = new DateRangeFragment();
        } else if ("call_log".equals(type)) {
            fragment = new DateRangeFragment();
        } else if ("google_docs".equals(type)) {
            fragment = new CloudStorageFragment2();
        } else if ("fb_albums".equals(type)) {
            fragment = new DetailsGalleryFragment();
            arguments.putString("type", "fb_albums");
        } else if ("box".equals(type)) {
            fragment = new CloudStorageFragment();
            arguments.putString("service", "box");
        } else if ("dropbox".equals(type)) {
            fragment = new CloudStorageFragment();
            arguments.putString("service", "dropbox");
        } else if ("sugarsync".equals(type)) {
            fragment = new SugarSyncFragment();
        } else if ("skydrive".equals(type)) {
            fragment = new CloudStorageFragment();
            // The "skydrive" type is passed on as the "onedrive" service name.
            arguments.putString("service", "onedrive");
        } else if ("evernote".equals(type)) {
            fragment = new EvernoteFilesFragment();
        } else if ("adobe".equals(type)) {
            fragment = new CloudStorageFragment();
            arguments.putString("service", "adobe");
        } else {
            // Any unmatched type, including null, opens the About page.
            fragment = new AboutFragment();
        }

        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The account list gets one extra label appended, so with two accounts, rows 0 and 1 are
     * accounts and row 2 opens the add-account screen.
     */
    protected void showAccountPicker(final AccountSelectListener listener) {
        final List<String> accounts = PrintHand.getAccounts();
        accounts.add(getString(R.string.button_add_account));
        AccountAdapter adapter = new AccountAdapter(activity, accounts);
        new AlertDialog.Builder(activity)
                .setTitle(getResources().getString(R.string.label_accounts))
                .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The last entry opens the system screen for adding an account
                        if (which == accounts.size() - 1) {
                            activity.startActivity(Intent.createChooser(new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT), getString(R.string.error_open_add_account)));
                        } else {
                            listener.onAccountSelected(accounts.get(which));
                        }
                        // Dismissed after either branch, so each pick closes the dialog.
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Empty hook; subclasses override it to reload their content.
     */
    public void onRefresh() {
    }

    /**
     * Phone detail activities hold the pane in details_content; any other host uses details, so
     * the permission fragment replaces this pane in either layout.
     */
    void showChoiceDialog(String[] exclusions, int emptyString) {
        int details = (activity instanceof ActivityDetails) || (activity instanceof ActivityPrinterDetails) ? R.id.details_content : R.id.details;
        PermissionRequiredFragment.showPermissionFragment(requireFragmentManager(), details, exclusions, emptyString, getType2(), getArguments(), null);
    }

    /**
     * Unlike newInstance, adds no keys and uses the caller's bundle as given. A switch on a String
     * throws NullPointerException for a null type, and default only applies when no case matches,
     * despite being listed first.
     */
    public static DetailsFragment createForType(Bundle arguments, String type) {
        DetailsFragment fragment;
        switch (type) {
            default:
                fragment = new AboutFragment();
                break;
            case "files":
                fragment = new FilesFragment();
                break;
            case "web_pages":
                fragment = new WebPageFragment();
                break;
            case "messages":
                fragment = new MessagesFragment();
                break;
            case "contacts":
                fragment = new ContactsFragment();
                break;
            case "gmail":
                fragment = new GmailFragment();
                break;
            case "emails":
                fragment = new MailFolderFragment();
                break;
            case "calendar":
                fragment = new DateRangeFragment();
                break;
            case "call_log":
                fragment = new DateRangeFragment();
                break;
            case "gallery":
                fragment = new DetailsGalleryFragment();
                break;
            case "google_docs":
                fragment = new CloudStorageFragment2();
                break;
            case "fb_albums":
                fragment = new DetailsGalleryFragment();
                break;
            case "box":
                fragment = new CloudStorageFragment();
                break;
            case "dropbox":
                fragment = new CloudStorageFragment();
                break;
            case "sugarsync":
                fragment = new SugarSyncFragment();
                break;
            case "skydrive":
                fragment = new CloudStorageFragment();
                break;
            case "evernote":
                fragment = new EvernoteFilesFragment();
                break;
            case "adobe":
                fragment = new CloudStorageFragment();
                break;
        }
        fragment.setArguments(arguments);
        return fragment;
    }

}

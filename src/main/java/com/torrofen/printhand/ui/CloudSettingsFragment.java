/*
 * A settings page that shows one sign-in row per enabled cloud source and switches each between
 * signed in and signed out. onCreate builds the service clients and the Facebook callback,
 * onCreateView inflates the layout, and onActivityCreated fills the row holder, so rows are read
 * only after all three have run. A click on a row is sent, by the row's string tag, to a toggle
 * for that service. Sign-outs update the row at once. Sign-ins start an outside flow, and the row
 * is updated later from onActivityResult, the Facebook callback, the Google auth callback or the
 * SugarSync dialog's handler. Google Drive and SugarSync tokens live in the private "CLOUD"
 * preferences, while the other services keep their state in their own clients.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.torrofen.cloudapi.CloudApi;
import com.torrofen.cloudapi.CloudManager;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.services.CloudKeys;
import com.torrofen.printhand.services.SourceChecker;
import com.torrofen.printhand.ui.dialog.SugarSyncAuthDialog;
import com.torrofen.printhand.ui.widget.CloudAuthRow;
import com.torrofen.printhand.util.AppUtils;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.GoogleAuth;
import com.torrofen.printhand.util.ListUtils;
import com.evernote.client.android.InvalidAuthenticationException;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CloudSettingsFragment extends SettingsPageFragment {


    /**
     * The only read permission asked for when the Facebook sign-in starts.
     */
    private static final List<String> facebookReadPermissions = Arrays.asList("user_photos");

    private View rootView;
    private ActivityBase activity;
    /**
     * Private preferences named "CLOUD", set in onActivityCreated; they hold the Google Drive and
     * SugarSync tokens that decide those rows' signed-in state.
     */
    private SharedPreferences cloudPrefs;

    private ViewGroup buttonHolder;
    /**
     * Every row added by addCloudButton, kept so the click listener can be attached once all rows
     * exist.
     */
    private ArrayList<CloudAuthRow> cloudButtons;
    private com.evernote.client.android.EvernoteSession evernoteSession;
    private com.facebook.CallbackManager facebookCallbackManager;
    /**
     * Each client stays null unless SourceChecker enables that service in onCreate; every use of a
     * client sits behind the same check, or behind a row that exists only when the check passed.
     */
    private CloudApi boxApi;
    private CloudApi dropboxApi;
    private CloudApi oneDriveApi;
    private CloudApi adobeApi;

    /**
     * Shared by every row; the string tag picks the service, and an unknown tag does nothing.
     */
    private OnClickListener authClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            String cloudType = (String) v.getTag();
            // The row's signed-in state, stored under the cloud_auth_id key; the cast unboxes it,
            // so a row without that tag throws. The generic services ignore this and ask their
            // client instead.
            boolean mode = (boolean) v.getTag(R.id.cloud_auth_id);
            if ("facebook".equals(cloudType)) {
                toggleFacebook(cloudType, mode);
            } else if ("google_docs".equals(cloudType)) {
                toggleGoogleDrive(cloudType, mode);
            } else if ("box".equals(cloudType)) {
                toggleCloudService(boxApi, cloudType);
            } else if ("dropbox".equals(cloudType)) {
                toggleCloudService(dropboxApi, cloudType);
            } else if ("sugarsync".equals(cloudType)) {
                toggleSugarSync(cloudType, mode);
            } else if ("skydrive".equals(cloudType)) {
                toggleCloudService(oneDriveApi, cloudType);
            } else if ("evernote".equals(cloudType)) {
                toggleEvernote(cloudType, mode);
            } else if ("adobe".equals(cloudType)) {
                toggleCloudService(adobeApi, cloudType);
            }
        }
    };

    // Result of the SugarSync auth dialog: 1 = signed in, 2 = error
    private Handler sugarSyncHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ((CloudAuthRow)buttonHolder.findViewWithTag("sugarsync")).setAuthorised(true);
                    activity.dismissProgress();
                    break;
                case 2:
                    activity.dismissProgress();
                    // An arg1 of zero means obj carries the error text itself. Otherwise arg1 is a
                    // string resource, and obj, when present, is extra text for it.
                    if (msg.arg1 == 0) {
                        activity.showErrorText((String) msg.obj);;
                    } else {
                        if (msg.obj == null) {
                            activity.showErrorResource(msg.arg1);
                        } else {
                            activity.showErrorWithText(msg.arg1, (String) msg.obj);
                        }
                    }
                    break;
            }
        }

    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment assumes its host is an ActivityBase, which it uses for progress and error
        // display.
        activity = (ActivityBase) getActivity();
        cloudPrefs = activity.getSharedPreferences("CLOUD", Service.MODE_PRIVATE);
        // Runs after onCreateView, so rootView is set, and after onCreate, so the enabled clients
        // exist for the isAuthorized calls.
        populateCloudButtons();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SourceChecker.isDropboxEnabled()) {
            dropboxApi = CloudApi.create("dropbox", CloudKeys.getCloudKeys("dropbox"), getContext().getApplicationContext());
        }
        if (SourceChecker.isAdobeEnabled()) {
            adobeApi = CloudApi.create("adobe", CloudKeys.getCloudKeys("adobe"), getContext().getApplicationContext());
        }
        if (SourceChecker.isOneDriveEnabled()) {
            oneDriveApi = CloudApi.create("onedrive", CloudKeys.getCloudKeys("onedrive"), getContext().getApplicationContext());
        }
        if (SourceChecker.isBoxEnabled()) {
            boxApi = CloudApi.create("box", CloudKeys.getCloudKeys("box"), getContext().getApplicationContext());
        }
        if (SourceChecker.isFacebookEnabled()) {
            facebookCallbackManager = com.facebook.CallbackManager.Factory.create();
            // The callback is registered before any row exists, so it looks rows up by tag when it
            // fires. Every outcome re-enables the button that toggleFacebook disabled.
            com.facebook.login.LoginManager.getInstance().registerCallback(facebookCallbackManager, new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {

                @Override
                public void onSuccess(com.facebook.login.LoginResult result) {
                    ((CloudAuthRow)buttonHolder.findViewWithTag("facebook")).setAuthorised(true);
                    ((CloudAuthRow)buttonHolder.findViewWithTag("facebook")).setButtonEnabled(true);
                }

                @Override
                public void onCancel() {
                    ((CloudAuthRow)buttonHolder.findViewWithTag("facebook")).setButtonEnabled(true);
                }

                @Override
                public void onError(FacebookException error) {
                    // The error is only logged; the row keeps its signed-out state.
                    error.printStackTrace();
                    ((CloudAuthRow)buttonHolder.findViewWithTag("facebook")).setButtonEnabled(true);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings_details_cloud, null);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every enabled service sees every result, whatever the request code, and re-enables its
        // own button, which its toggle disabled when the sign-in started.
        if (SourceChecker.isEvernoteEnabled()) {
            ((CloudAuthRow)buttonHolder.findViewWithTag("evernote")).setButtonEnabled(true);
            // Evernote OAuth request code
            if (requestCode == 14390) {
                if (resultCode == Activity.RESULT_OK) {
                    ((CloudAuthRow)buttonHolder.findViewWithTag("evernote")).setAuthorised(true);
                }
            }
        }

        // The client handles the result first, so the isAuthorized check below sees the outcome.
        // These branches only ever mark a row as signed in, never as signed out.
        if (SourceChecker.isDropboxEnabled()) {
            dropboxApi.onActivityResult(requestCode, resultCode, data);
            ((CloudAuthRow)buttonHolder.findViewWithTag("dropbox")).setButtonEnabled(true);
            if (dropboxApi.isAuthorized()) {
                ((CloudAuthRow)buttonHolder.findViewWithTag("dropbox")).setAuthorised(true);
            }
        }

        if (SourceChecker.isAdobeEnabled()) {
            adobeApi.onActivityResult(requestCode, resultCode, data);
            ((CloudAuthRow)buttonHolder.findViewWithTag("adobe")).setButtonEnabled(true);
            if (adobeApi.isAuthorized()) {
                ((CloudAuthRow)buttonHolder.findViewWithTag("adobe")).setAuthorised(true);
            }
        }

        if (SourceChecker.isOneDriveEnabled()) {
            oneDriveApi.onActivityResult(requestCode, resultCode, data);
            ((CloudAuthRow)buttonHolder.findViewWithTag("skydrive")).setButtonEnabled(true);
            if (oneDriveApi.isAuthorized()) {
                ((CloudAuthRow)buttonHolder.findViewWithTag("skydrive")).setAuthorised(true);
            }
        }

        if (SourceChecker.isBoxEnabled()) {
            boxApi.onActivityResult(requestCode, resultCode, data);
            ((CloudAuthRow)buttonHolder.findViewWithTag("box")).setButtonEnabled(true);
            if (boxApi.isAuthorized()) {
                ((CloudAuthRow)buttonHolder.findViewWithTag("box")).setAuthorised(true);
            }
        }

        // Facebook routes the result into the callback registered in onCreate, which updates its
        // row.
        if (SourceChecker.isFacebookEnabled()) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // When the sign-in result is handled, a progress indicator is shown. It is dismissed in
        // the callback, whether or not the result is null.
        if (GoogleAuth.handleSignInResult(requestCode, data, activity, new GoogleAuth.AuthCallback() {
            @Override
            public void onResult(Pair<String, String> result) {
                activity.dismissProgress();
                // A null result means the sign-in gave no tokens; the progress indicator is still
                // dismissed and the row stays as it was.
                if (result != null) {
                    // The pair holds the access token first and the refresh token second; both
                    // must be stored for populateCloudButtons to treat Drive as signed in.
                    String accessToken = result.first;
                    String refreshToken = result.second;
                    SharedPreferences.Editor editor = cloudPrefs.edit();
                    editor.putString("google_drive_refresh_token", refreshToken);
                    editor.putString("google_drive_access_token", accessToken);
                    editor.apply();
                    ((CloudAuthRow)buttonHolder.findViewWithTag("google_docs")).setAuthorised(true);
                }
            }
        })) {
            // Shown only when handleSignInResult reports it took this result.
            activity.showProcessing();
        }

    }

    private void populateCloudButtons() {
        // Rebuilds the list and clears the holder, so a second call does not stack duplicate rows.
        // The order of the blocks below is the order the rows appear in.
        cloudButtons = ListUtils.newArrayList();
        buttonHolder = (ViewGroup) rootView.findViewById(R.id.btn_holder);
        buttonHolder.removeAllViews();

        // Drive counts as signed in only if both tokens are stored; SugarSync needs only its
        // refresh token.
        boolean google_docs_enabled = cloudPrefs.getString("google_drive_refresh_token", null) != null &&
                                      cloudPrefs.getString("google_drive_access_token", null) != null;
        boolean sugarSyncAuthorised = cloudPrefs.getString("SugarSyncRefreshToken", null) != null;

        // The Drive row is added only when Drive is enabled and the Play Services check returns
        // false.
        if (SourceChecker.isDriveEnabled(activity) && !DeviceUtils.checkGooglePlayServices(activity, "google_docs", false)) {
            addCloudButton("google_docs", buttonHolder, google_docs_enabled);
        }

        if (SourceChecker.isFacebookEnabled()) {
            final com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();
            // A stored Facebook token that has expired counts as signed out.
            boolean facebook_enabled = accessToken != null && !accessToken.isExpired();
            addCloudButton("facebook", buttonHolder, facebook_enabled);
        }

        if (SourceChecker.isBoxEnabled()) {
            addCloudButton("box", buttonHolder, boxApi.isAuthorized());
        }

        if (SourceChecker.isDropboxEnabled()) {
            addCloudButton("dropbox", buttonHolder, dropboxApi.isAuthorized());
        }

        if (SourceChecker.isSugarSyncEnabled()) {
            addCloudButton("sugarsync", buttonHolder, sugarSyncAuthorised);
        }

        if (SourceChecker.isOneDriveEnabled()) {
            addCloudButton("skydrive", buttonHolder, oneDriveApi.isAuthorized());
        }

        if (SourceChecker.isEvernoteEnabled()) {
            CloudManager cloudManager = CloudKeys.getCloudKeys("evernote");
            // The session is also kept in a field, so toggleEvernote can log out or authenticate
            // with it.
            evernoteSession = com.evernote.client.android.EvernoteSession.getInstance(activity,  cloudManager.getKey(), cloudManager.getSecret(), EvernoteFilesFragment.PRODUCTION_SERVICE);
            addCloudButton("evernote", buttonHolder, evernoteSession.isLoggedIn());
        }

        if (SourceChecker.isAdobeEnabled()) {
            addCloudButton("adobe", buttonHolder, adobeApi.isAuthorized());
        }

        // The listener is attached only after every row exists, so rows added later by other code
        // would get no click handling.
        for (CloudAuthRow button : cloudButtons) {
            button.setOnAuthClickListener(authClickListener);
        }

    }

    private void toggleSugarSync(String cloudType, boolean signed) {
        // Signing out removes all three SugarSync keys, and commit writes them at once, before the
        // row changes state.
        if (signed) {
            Editor editor = cloudPrefs.edit();
            editor.remove("SugarSyncRefreshToken");
            editor.remove("SugarSyncAccessToken");
            editor.remove("SugarSyncExpiration");
            editor.commit();
            ((CloudAuthRow)buttonHolder.findViewWithTag(cloudType)).setAuthorised(false);
        } else {
            // Reuse an already shown auth dialog so its result still reaches this fragment
            SugarSyncAuthDialog fragment = (SugarSyncAuthDialog) getFragmentManager().findFragmentByTag("DialogFragmentSugarSyncAuth");
            if (fragment == null) {
                fragment = new SugarSyncAuthDialog();
                fragment.setHandler(sugarSyncHandler);
                fragment.show(getFragmentManager(), "DialogFragmentSugarSyncAuth");
            } else {
                fragment.setHandler(sugarSyncHandler);
            }
        }
    }

    private void toggleFacebook(String cloudType, boolean signed) {
        if (signed) {
            ((CloudAuthRow)buttonHolder.findViewWithTag(cloudType)).setScanning(true);
            // Facebook logout takes effect straight away, so the scanning state is set and cleared
            // around it in one pass.
            com.facebook.login.LoginManager.getInstance().logOut();
            ((CloudAuthRow)buttonHolder.findViewWithTag(cloudType)).setScanning(false);
            ((CloudAuthRow)buttonHolder.findViewWithTag(cloudType)).setAuthorised(false);
        } else {
            ((CloudAuthRow)buttonHolder.findViewWithTag(cloudType)).setScanning(true);
            // The login opens an outside screen; the button stays disabled until the Facebook
            // callback re-enables it.
            com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(this, facebookReadPermissions);
            ((CloudAuthRow)buttonHolder.findViewWithTag(cloudType)).setScanning(false);
            ((CloudAuthRow)buttonHolder.findViewWithTag(cloudType)).setButtonEnabled(false);
        }
    }

    private void toggleGoogleDrive(String cloudType, boolean signed) {
        if (signed) {
            // Removing either token would already make populateCloudButtons treat Drive as signed
            // out; both are removed.
            Editor editor = cloudPrefs.edit();
            editor.remove("google_drive_refresh_token");
            editor.remove("google_drive_access_token");
            editor.commit();
            ((CloudAuthRow)buttonHolder.findViewWithTag(cloudType)).setAuthorised(false);
        } else {
            // Starts a read-only Drive sign-in; its result comes back through onActivityResult and
            // GoogleAuth.handleSignInResult.
            GoogleAuth.startSignIn(this, "https://www.googleapis.com/auth/drive.readonly");
        }
    }

    // Signs out when authorised, otherwise starts the service's sign-in flow
    private void toggleCloudService(CloudApi cloudApi, String cloudType) {
        // The state is taken from the client, not from the row's tag, so a stale row still toggles
        // the right way.
        if (cloudApi.isAuthorized()) {
            ((CloudAuthRow)buttonHolder.findViewWithTag(cloudType)).setScanning(true);
            cloudApi.logout();
            ((CloudAuthRow)buttonHolder.findViewWithTag(cloudType)).setScanning(false);
            ((CloudAuthRow)buttonHolder.findViewWithTag(cloudType)).setAuthorised(false);
        } else {
            ((CloudAuthRow)buttonHolder.findViewWithTag(cloudType)).setScanning(true);
            // Sign-in finishes in onActivityResult, which re-enables the button and marks the row
            // when the client reports it is authorised.
            cloudApi.authorize(this);
            ((CloudAuthRow)buttonHolder.findViewWithTag(cloudType)).setScanning(false);
            ((CloudAuthRow)buttonHolder.findViewWithTag(cloudType)).setButtonEnabled(false);
        }

    }

    private void toggleEvernote(String cloudType, boolean signed) {
        // Logout can throw InvalidAuthenticationException; in that case the row stays as it was
        // and the error text is shown if there is any.
        if (signed) {
            try {
                ((CloudAuthRow)buttonHolder.findViewWithTag(cloudType)).setScanning(true);
                evernoteSession.logOut(activity);
                ((CloudAuthRow)buttonHolder.findViewWithTag(cloudType)).setScanning(false);
                ((CloudAuthRow)buttonHolder.findViewWithTag(cloudType)).setAuthorised(false);
            } catch (InvalidAuthenticationException e) {
                e.printStackTrace();
                String msg = e.getMessage();
                if (msg != null) {
                    activity.showErrorText(msg);
                }
            }
        } else {
            ((CloudAuthRow)buttonHolder.findViewWithTag(cloudType)).setScanning(true);
            // Authentication returns through onActivityResult, where the Evernote request-code
            // check marks the row once the result is OK.
            evernoteSession.authenticate(activity, this);
            ((CloudAuthRow)buttonHolder.findViewWithTag(cloudType)).setScanning(false);
            ((CloudAuthRow)buttonHolder.findViewWithTag(cloudType)).setButtonEnabled(false);
        }
    }

    /**
     * The cloud type is both the key for the icon and title maps and the row's tag, and every
     * findViewWithTag lookup in this fragment depends on that tag.
     */
    private void addCloudButton(String cloudType, ViewGroup holder, boolean signed) {
        CloudAuthRow authRow = new CloudAuthRow(activity, AppUtils.iconResIds.get(cloudType), AppUtils.titleResIds.get(cloudType), signed);
        authRow.setTag(cloudType);
        holder.addView(authRow);
        cloudButtons.add(authRow);
    }

}

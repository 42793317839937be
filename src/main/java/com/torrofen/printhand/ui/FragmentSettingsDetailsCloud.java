/*
 * Builds one CloudAuthView per available cloud module and lets the user sign each service in or
 * out. onCreate creates the service clients and registers the Facebook login callback;
 * onActivityCreated loads the "CLOUD" preferences and calls initUI to build the buttons. A single
 * click listener sends each click to a per-service handler, chosen by the view's tag. Flows that
 * leave the screen disable their button; onActivityResult, the Facebook callbacks or the SugarSync
 * handler later re-enable it and mark it authorised. Buttons are found again with
 * holder.findViewWithTag, so every tag used there must match the tag given in initButtonUI.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrofen.cloudapi.CloudService;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.services.AppCredentialsManager;
import com.torrofen.printhand.services.PrintModuleManager;
import com.torrofen.printhand.ui.dialog.DialogFragmentSugarSyncAuth;
import com.torrofen.printhand.ui.dialog.WebDialogOAuth;
import com.torrofen.printhand.ui.widget.CloudAuthView;
import com.torrofen.printhand.util.Lists;
import com.torrofen.printhand.util.OAuth2;
import com.torrofen.printhand.util.UIUtils;
import com.torrofen.printhand.util.Utils;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.InvalidAuthenticationException;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FragmentSettingsDetailsCloud extends FragmentSettingsDetails {
	
	private View root;
	private ActivityBase mActivity;
	private ArrayList<CloudAuthView> buttons;
	private SharedPreferences prefs;
	
	private ViewGroup holder;
	private CallbackManager fbCallbackManager;
	private EvernoteSession mEvernoteSession;
	/**
	 * Each client is created in onCreate only when its module is available and stays null
	 * otherwise, so every use below sits behind the same PrintModuleManager check.
	 */
	private CloudService dropbox,box,onedrive,adobe;
	
	/**
	 * Read permission requested by the Facebook login in facebookManage.
	 */
	private static final List<String> facebook_permissions = Arrays.asList("user_photos");	
	private boolean paused;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // The clients are built with the application context rather than the fragment's activity.
	    if (PrintModuleManager.isDropboxModuleAvailable()) {
		    dropbox = CloudService.getInstance("dropbox", AppCredentialsManager.getDropboxCredentials(), getContext().getApplicationContext());
	    }
	    if (PrintModuleManager.isAdobeModuleAvailable()) {
		    adobe = CloudService.getInstance("adobe", AppCredentialsManager.getAdobeCredentials(), getContext().getApplicationContext());
	    }
	    if (PrintModuleManager.isOneDriveModuleAvailable()) {
		    onedrive = CloudService.getInstance("onedrive", AppCredentialsManager.getOneDriveCredentials(), getContext().getApplicationContext());
	    }
	    if (PrintModuleManager.isBoxModuleAvailable()) {
		    box = CloudService.getInstance("box", AppCredentialsManager.getBoxCredentials(), getContext().getApplicationContext());
	    }
	    if (PrintModuleManager.isFacebookModuleAvailable()) {
		    fbCallbackManager = CallbackManager.Factory.create();
		    // The callbacks find the button through holder, which initUI assigns. Success marks
		    // the button authorised. Cancel and error only re-enable it, so the shown state stays
		    // what it was before the attempt.
		    LoginManager.getInstance().registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
		            @Override
		            public void onSuccess(LoginResult loginResults) {
		            	((CloudAuthView) holder.findViewWithTag("facebook")).setAuthorised(true);
		                ((CloudAuthView) holder.findViewWithTag("facebook")).setButtonEnabled(true);		                
		            }
	
		            @Override
		            public void onCancel() {
		            	((CloudAuthView) holder.findViewWithTag("facebook")).setButtonEnabled(true);
		            }
	
		            @Override
		            public void onError(FacebookException exception) {
		                exception.printStackTrace();
		                ((CloudAuthView) holder.findViewWithTag("facebook")).setButtonEnabled(true);
		            }
		    });  
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_settings_details_cloud, null);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (ActivityBase) getActivity();
		// The private "CLOUD" file holds the Google Drive and SugarSync tokens that initUI checks.
		// The other services report their own state through isAuthorized, isLoggedIn or the
		// Facebook AccessToken.
		prefs = mActivity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
		
		initUI();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);				
		// Every result is offered to every available service, whichever flow it came from. Each
		// service re-enables its button and then re-reads its own state. Only Evernote is judged
		// by request code and RESULT_OK.
		if (PrintModuleManager.isEvernoteModuleAvailable()) {
            ((CloudAuthView) holder.findViewWithTag("evernote")).setButtonEnabled(true);
            // 14390 is the Evernote login request code
            if (requestCode == 14390 && resultCode == Activity.RESULT_OK) {
                ((CloudAuthView) holder.findViewWithTag("evernote")).setAuthorised(true);
            }
        }
        if (PrintModuleManager.isDropboxModuleAvailable()) {
        	// isAuthorized is queried only after the result has been passed to the client, so it
        	// reflects whatever the client did with the returned intent. A false result leaves the
        	// button's authorised state unchanged.
        	dropbox.onActivityResult(requestCode, resultCode, data);
            ((CloudAuthView) holder.findViewWithTag("dropbox")).setButtonEnabled(true);
            if (dropbox.isAuthorized() == true) {
                ((CloudAuthView) holder.findViewWithTag("dropbox")).setAuthorised(true);
            }
	    }
	    if (PrintModuleManager.isAdobeModuleAvailable()) {
	    	adobe.onActivityResult(requestCode, resultCode, data);
	        ((CloudAuthView) holder.findViewWithTag("adobe")).setButtonEnabled(true);
            if (adobe.isAuthorized() == true) {
                ((CloudAuthView) holder.findViewWithTag("adobe")).setAuthorised(true);
            }
	    }
	    if (PrintModuleManager.isOneDriveModuleAvailable()) {
	    	onedrive.onActivityResult(requestCode, resultCode, data);
	        ((CloudAuthView) holder.findViewWithTag("skydrive")).setButtonEnabled(true);
	        if (onedrive.isAuthorized() == true) {
	            ((CloudAuthView) holder.findViewWithTag("skydrive")).setAuthorised(true);
	        }
	    }
	    if (PrintModuleManager.isBoxModuleAvailable()) {
	        box.onActivityResult(requestCode, resultCode, data);
	        ((CloudAuthView) holder.findViewWithTag("box")).setButtonEnabled(true);
	        if (box.isAuthorized() == true) {
	            ((CloudAuthView) holder.findViewWithTag("box")).setAuthorised(true);
	        }
		}
		if (PrintModuleManager.isFacebookModuleAvailable()) {
			// The Facebook SDK routes the login result to the callback registered in onCreate.
			fbCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	private void initUI() {
		// The list and the holder are both cleared first, so calling initUI again rebuilds the
		// buttons instead of adding duplicates.
		buttons = Lists.newArrayList();
		holder = (ViewGroup) root.findViewById(R.id.btn_holder);
		holder.removeAllViews();

		boolean isGDriveAuthorised = false;
		// Google Drive counts as signed in only when both tokens are stored. SugarSync needs only
		// its refresh token.
		if (prefs.getString("google_drive_refresh_token", null) != null && prefs.getString("google_drive_access_token", null) != null) {
			isGDriveAuthorised = true;
		}
		boolean isSugarSyncAuthorised = false;
		if (prefs.getString("SugarSyncRefreshToken", null) != null) {
			isSugarSyncAuthorised = true;
		}
		// The Google Drive button is added only when its print module is available and the Play
		// services check returns false.
		if (PrintModuleManager.isGoogleDrivePrintModuleAvailable() && !UIUtils.isGooglePlayServicesAvailable(mActivity, "google_docs", false)) {
			initButtonUI("google_docs", holder, isGDriveAuthorised);
		}
		if (PrintModuleManager.isFacebookModuleAvailable()) {
			// Signed in means the SDK holds a current token that has not expired.
			boolean isFbAuthorised = AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired();
			initButtonUI("facebook", holder, isFbAuthorised);
		}
		if (PrintModuleManager.isBoxModuleAvailable()) {
			// The order of these calls sets the order of the buttons in holder.
			initButtonUI("box", holder, box.isAuthorized());
		}
		if (PrintModuleManager.isDropboxModuleAvailable()) {
			initButtonUI("dropbox", holder, dropbox.isAuthorized());
		}
		if (PrintModuleManager.isSugarSyncModuleAvailable()) {
			initButtonUI("sugarsync", holder, isSugarSyncAuthorised);
		}
		if (PrintModuleManager.isOneDriveModuleAvailable()) {
			initButtonUI("skydrive", holder, onedrive.isAuthorized());
		}
		if (PrintModuleManager.isEvernoteModuleAvailable()) {
			mEvernoteSession = EvernoteSession.getInstance(mActivity, FragmentDetailsEvernote.CONSUMER_KEY, FragmentDetailsEvernote.CONSUMER_SECRET, FragmentDetailsEvernote.EVERNOTE_SERVICE);
			initButtonUI("evernote", holder, mEvernoteSession.isLoggedIn());
		}
		if (PrintModuleManager.isAdobeModuleAvailable()) {
			initButtonUI("adobe", holder, adobe.isAuthorized());
		}
				
		// Listeners are attached after every button has been created, so each button shares the
		// one dispatcher.
		for (CloudAuthView button : buttons) {
			button.setOnAuthClickListener(buttonsListener);
		}	
	}
	
	private void initButtonUI(String tag, ViewGroup holder, boolean authorised) {
		// Icon and label are looked up by tag. The same tag is then set on the view, for
		// findViewWithTag and for the click dispatch.
		CloudAuthView c = new CloudAuthView(mActivity, Utils.DETAILS_ICONS.get(tag), Utils.DETAILS.get(tag), authorised);
		c.setTag(tag);
		holder.addView(c);
		buttons.add(c);
	}
	
	private View.OnClickListener buttonsListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String tag = (String) v.getTag();
			// Reads the Boolean stored under R.id.cloud_auth_id. If no value is stored there,
			// unboxing the null throws. CloudService-backed tags ignore this flag, because
			// serviceManage asks the service itself.
			boolean authorised = (Boolean) v.getTag(R.id.cloud_auth_id);	
			if ("facebook".equals(tag)) {
				facebookManage(tag, authorised);
			} else if ("google_docs".equals(tag)) {
				googleDriveManage(tag, authorised);
			} else if ("box".equals(tag)) {
				serviceManage(box, tag);
			} else if ("dropbox".equals(tag)) {
				serviceManage(dropbox, tag);
			} else if ("sugarsync".equals(tag)) {
				sugarSyncManage(tag, authorised);
			} else if ("skydrive".equals(tag)){
				serviceManage(onedrive, tag);
			} else if ("evernote".equals(tag)) {
				evernoteManage(tag, authorised);
			} else if ("adobe".equals(tag)) {
				serviceManage(adobe, tag);
			}

		}
	};

	/**
	 * Receives results from the SugarSync auth dialog. what 1 marks the button authorised. what 2
	 * reports an error: arg1 0 means obj is the message text, and a nonzero arg1 is passed to
	 * showErrorDialog, with obj added when it is not null. Both cases close the status dialog.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:				
				((CloudAuthView) holder.findViewWithTag("sugarsync")).setAuthorised(true);
				mActivity.stopStatusDialog();
				break;
			case 2:
				mActivity.stopStatusDialog();
				if (msg.arg1 == 0) {
					mActivity.showErrorDialog((String) msg.obj);
				} else {
					if (msg.obj == null) {
						mActivity.showErrorDialog(msg.arg1);
					} else {
						mActivity.showErrorDialog(msg.arg1, (String) msg.obj);
					}
				}
				break;
			default:
				break;
			}
		}
		
	};
	
	private void googleDriveManage(final String tag, boolean authorised) {
		if (authorised) {
			// Signing out only deletes the stored tokens; commit writes them synchronously before
			// the button is reset.
			SharedPreferences.Editor edit = prefs.edit();
			edit.remove("google_drive_refresh_token");
			edit.remove("google_drive_access_token");
			edit.commit();
			((CloudAuthView) holder.findViewWithTag(tag)).setAuthorised(false);
		} else {

			// The OAuth web dialog returns an authorization code. The exchange for tokens runs on
			// a new thread, and the button update goes back to the UI thread through
			// runOnUiThread.
			WebDialogOAuth dialog = new WebDialogOAuth(mActivity, "https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fdrive.readonly", new WebDialogOAuth.OnCompleteListener() {

				@Override
				public void onComplete(final String code) {
					mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
						new Thread() {
							@Override
							public void run() {
								Pair<String, String> tokens = OAuth2.getGoogleAccessAndRefreshToken(code);
								// A null result leaves the preferences and the button unchanged.
								if (tokens != null) {
									SharedPreferences.Editor editor = prefs.edit();
									// first is stored as the refresh token and second as the
									// access token, the same keys initUI checks.
									editor.putString("google_drive_refresh_token", tokens.first);
									editor.putString("google_drive_access_token", tokens.second);
									editor.commit();
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mActivity.stopStatusDialog();

											((CloudAuthView) holder.findViewWithTag(tag)).setAuthorised(true);
										}});
								}
							}
						}.start();
					
				}}, WebDialogOAuth.Service.GOOGLE);

			dialog.show();
		}
	}
	
	private void serviceManage(CloudService service, String tag) {
		// logout finishes at once, so the button is reset here. authorize starts a flow whose
		// outcome reaches onActivityResult, so the button stays disabled until then.
		if (service.isAuthorized()) {
			((CloudAuthView) holder.findViewWithTag(tag)).setScanning(true);
			service.logout();
			((CloudAuthView) holder.findViewWithTag(tag)).setScanning(false);
			((CloudAuthView) holder.findViewWithTag(tag)).setAuthorised(false);
		} else {
			((CloudAuthView) holder.findViewWithTag(tag)).setScanning(true);
			service.authorize(this);
			((CloudAuthView) holder.findViewWithTag(tag)).setScanning(false);
			((CloudAuthView) holder.findViewWithTag(tag)).setButtonEnabled(false);
		}
	}
		
	private void sugarSyncManage(String tag, boolean authorised) {
		if (authorised) {
			// All three SugarSync entries are removed, though initUI only looks at the refresh
			// token.
			SharedPreferences.Editor edit = prefs.edit();
			edit.remove("SugarSyncRefreshToken");
			edit.remove("SugarSyncAccessToken");
			edit.remove("SugarSyncExpiration");
			edit.commit();
			((CloudAuthView) holder.findViewWithTag(tag)).setAuthorised(false);
		} else {
			// An existing dialog found by its tag is reused instead of showing a second one. It is
			// handed this fragment's handler so the results come back here.
			DialogFragmentSugarSyncAuth dialog = (DialogFragmentSugarSyncAuth) getFragmentManager().findFragmentByTag("DialogFragmentSugarSyncAuth");

			if (dialog == null) {
				dialog = new DialogFragmentSugarSyncAuth();

				dialog.setHandler(handler);

				dialog.show(getFragmentManager(), "DialogFragmentSugarSyncAuth");
			} else {
				dialog.setHandler(handler);
			}
		}
	}
				
	private void evernoteManage(String tag, boolean authorised) {
		if (authorised) {
			try {
				((CloudAuthView) holder.findViewWithTag(tag)).setScanning(true);
	            mEvernoteSession.logOut(mActivity);
	            ((CloudAuthView) holder.findViewWithTag(tag)).setScanning(false);
				((CloudAuthView) holder.findViewWithTag(tag)).setAuthorised(false);
			} catch (InvalidAuthenticationException ex) {
				ex.printStackTrace();
				String exceptionMessage = ex.getMessage();
				if (exceptionMessage != null) {
					mActivity.showErrorDialog(exceptionMessage);
				}
			}
		} else {
			((CloudAuthView) holder.findViewWithTag(tag)).setScanning(true);
	        // Authentication starts another activity. onActivityResult re-enables the button and
	        // checks request code 14390.
	        mEvernoteSession.authenticate(mActivity, this);
	        ((CloudAuthView) holder.findViewWithTag(tag)).setScanning(false);
	        ((CloudAuthView) holder.findViewWithTag(tag)).setButtonEnabled(false);
		}
	}
									
	private void facebookManage(String tag, boolean authorised) {
		if (authorised == true) {
			((CloudAuthView) holder.findViewWithTag(tag)).setScanning(true);
	        LoginManager.getInstance().logOut();
	        ((CloudAuthView) holder.findViewWithTag(tag)).setScanning(false);
			((CloudAuthView) holder.findViewWithTag(tag)).setAuthorised(false);
		} else {
			((CloudAuthView) holder.findViewWithTag(tag)).setScanning(true);
	        // The login result comes back through fbCallbackManager in onActivityResult and on to
	        // the callback registered in onCreate.
	        LoginManager.getInstance().logInWithReadPermissions(this, facebook_permissions);
	        ((CloudAuthView) holder.findViewWithTag(tag)).setScanning(false);
	        ((CloudAuthView) holder.findViewWithTag(tag)).setButtonEnabled(false);
		}
	}
	
}

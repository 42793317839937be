/*
 * Shows the Gmail conversations of one Google account in a paged list, with a button to pick the
 * account or sign in and another to pick a label. onActivityCreated reads the saved account and
 * refresh token and picks a path. With Google Play Services, the token comes from GoogleAuthUtil;
 * without it, a web OAuth sign-in yields the tokens. Either path reaches authorize on a worker
 * thread, then loadLabels, setLabels, showConversations and loadConversations, which adds 22
 * threads at a time to the ConversationAdapter through the shared Gmail instance. The field wt
 * holds the newest worker thread, and loaders compare themselves to it so that stale results are
 * dropped.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.gmail.Gmail;
import com.torrofen.printhand.gmail.Gmail.GmailAuthException;
import com.torrofen.printhand.gmail.Gmail.GmailException;
import com.torrofen.printhand.gmail.Gmail.ThreadInfo;
import com.torrofen.printhand.ui.dialog.WebDialogOAuth;
import com.torrofen.printhand.ui.dialog.WebDialogOAuth.Service;
import com.torrofen.printhand.ui.widget.ConversationAdapter;
import com.torrofen.printhand.ui.widget.LabelAdapter;
import com.torrofen.printhand.util.Lists;
import com.torrofen.printhand.util.OAuth2;
import com.torrofen.printhand.util.UIUtils;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

@SuppressWarnings("deprecation")
public class FragmentDetailsGmail extends FragmentDetails {

	/**
	 * Preference keys, written when an account is chosen or labels load and removed on sign-out,
	 * so the account and refresh token survive restarts.
	 */
	private static final String GMAIL_ACCOUNT = "google_mail_account_name";
	private static final String GMAIL_REFRESH_TOKEN = "google_mail_refresh_token";
	
	/**
	 * Pseudo-label id for all mail: loadLabels adds it to every label map, and showConversations
	 * turns it into an empty label filter.
	 */
	private static final String label_all = "label_all_mail";

	/**
	 * Maps Gmail system label ids to localized string resources; renameLabels swaps the server
	 * names of these ids for the local strings.
	 */
	private static Map<String, Integer> default_labels = new HashMap<String, Integer>();
	static {
		default_labels.put("INBOX", R.string.label_inbox);
		default_labels.put("STARRED", R.string.label_starred);
		default_labels.put("SENT", R.string.label_sent);
		default_labels.put("DRAFT", R.string.label_drafts);		
		default_labels.put(label_all, R.string.label_all);
		default_labels.put("SPAM", R.string.label_spam);
		default_labels.put("TRASH", R.string.label_trash);			
		
		default_labels.put("CATEGORY_PERSONAL", R.string.label_primary);
		default_labels.put("CATEGORY_SOCIAL", R.string.label_social);
		default_labels.put("CATEGORY_PROMOTIONS", R.string.label_promotions);
		default_labels.put("CATEGORY_UPDATES", R.string.label_updates);
		default_labels.put("CATEGORY_FORUMS", R.string.label_forums);			
		
		default_labels.put("IMPORTANT", R.string.label_important);
		default_labels.put("UNREAD", R.string.label_unread);
		
	}

	/**
	 * Number of thread ids requested from Gmail per loadConversations call.
	 */
	private static final int LOADING_PORTION = 22;
	
	/**
	 * Display order for known labels: setLabels lists those present first, then all others in map
	 * order. A LinkedHashSet keeps label_all at its first insertion point, so the second add
	 * changes nothing.
	 */
	private static LinkedHashSet<String> labels_order = new LinkedHashSet<String>();
	static {
		labels_order.add("INBOX");
		labels_order.add("STARRED"); 
		labels_order.add("UNREAD"); 
		labels_order.add("SENT");
		labels_order.add("IMPORTANT");
		labels_order.add(label_all);
		labels_order.add("CATEGORY_PERSONAL");
		labels_order.add("CATEGORY_SOCIAL");
		labels_order.add("CATEGORY_PROMOTIONS");
		labels_order.add("CATEGORY_UPDATES");
		labels_order.add("CATEGORY_FORUMS");
		labels_order.add(label_all);
	}	

	private Button buttonAccount;
	private Button buttonLabel;
	ActivityBase activity;
	public ListView mList;
	public TextView mLoading;
	private String accountName;
	private String refreshToken;
	private String accessToken;
	private SharedPreferences prefs;
	private ConversationAdapter adapter;
	/**
	 * Label ids in display order; row i of the labels dialog maps back to labels.get(i).
	 */
	private volatile Vector<String> labels;
	public volatile Map<String, String> labels_names;
	/**
	 * Newest background worker; a loader clears it only while it still equals itself, so a newer
	 * thread's reference survives.
	 */
	public volatile Thread wt;
	public volatile String current_label;
	/**
	 * Set to 1 while a consent screen launched by authorize is open; onResume then retries
	 * authorize, and authorize launches no second screen while it is 1.
	 */
	private int requesting_credentials;

	/**
	 * Set in onActivityCreated; picks the token source in authorize and generateNewAccessToken.
	 */
	boolean isGooglePlayAvailable;
	private Gmail gmail = Gmail.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is built, and the view fields stay unset.
		if (container == null) {
			return null;
		}
		// Fresh empty collections, so the labels dialog shows no rows until labels have loaded.
		labels = new Vector<String>();
		labels_names = new Hashtable<String, String>();
		View root;
		root = inflater.inflate(R.layout.fragment_details_emails, container, false);
		root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mList = (ListView) root.findViewById(android.R.id.list);

		buttonAccount = (Button) root.findViewById(R.id.button_account);

		buttonLabel = (Button) root.findViewById(R.id.button_label);

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (ActivityBase) getActivity();

		mLoading = new TextView(activity);
		mLoading.setTextColor(PrintHand.isBlackTheme ? Color.WHITE : Color.BLACK);
		mLoading.setTextSize(16);

		// Converts 5 dp to pixels, rounding to nearest: at density 2.0, (int)(10 + 0.5) gives 10.
		int padding = (int) (5 * getResources().getDisplayMetrics().density + 0.5);
		mLoading.setPadding(padding, padding, padding, padding);		
		// The footer is added before setAdapter because older ListView versions require that
		// order.
		mList.addFooterView(mLoading);
		mList.setFooterDividersEnabled(false);		

		adapter = new ConversationAdapter(this);
		mList.setAdapter(adapter);
		mList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// mLoading is created here with no tag, so taps on the loading footer are ignored.
				if (view.getTag() == null) {
					return;
				}
				ThreadInfo ti = (ThreadInfo) adapter.getItem(position);
				Intent i = new Intent();
				i.putExtra("type", getShownType());
				i.putExtra("thread_id", ti.id);
				i.putExtra("title", ti.subject);
				i.putExtra("from", ti.senders);
				i.putExtra("date", ti.date.toString());
				// Turns each label id of the thread into its display name; ids missing from
				// labels_names become null entries.
				String[] label_names = new String[ti.labelIds.length];
				for (int q = 0; q < ti.labelIds.length; q++) {
					label_names[q] = labels_names.get(ti.labelIds[q]);
				}
				i.putExtra("labels", label_names);
				i.putExtra("is_unread", ti.isUnread);
				i.putExtra("is_starred", ti.isStarred);
				i.setClass(activity, ActivityEmailConversation.class);
				startActivity(i);
			}
		});

		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		accountName = prefs.getString(GMAIL_ACCOUNT, null);
		refreshToken = prefs.getString(GMAIL_REFRESH_TOKEN, null);

	    isGooglePlayAvailable = UIUtils.isGooglePlayServicesAvailable(activity, "gmail", refreshToken == null);

		if (isGooglePlayAvailable) {
			// A saved account is reused only when the device lists accounts; otherwise the user
			// must pick one.
			if (accountName != null && PrintHand.getAccountNamesList().size() != 0) {
		    	setAccount(accountName);
			} else {
		    	showAccountsDialog();
			}
			buttonAccount.setOnClickListener(new OnClickListener() {
	    		@Override
	    		public void onClick(View view) {
	            	showAccountsDialog();
	    		}
	    	});
		} else if (refreshToken != null) {
			// No Play Services but a saved refresh token: show sign-out, and authorize trades the
			// refresh token for an access token.
			setLogout();
			setAccount(accountName);
		} else {
			// No Play Services and no token: the account button becomes a sign-in button.
			setLogin();
		}

    	buttonLabel.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View view) {
            	showLabelsDialog();
    		}
    	});  
    	
    	// Pushes the current access token, still null on a first start, into the shared Gmail
    	// instance.
    	gmail.setAccessToken(accessToken);    	
    	// Static back-reference that lets FragmentGmailConversation reach this fragment.
    	FragmentGmailConversation.fragmentDetailsGmail = this;
	}

	@Override
	public void onResume() {
		super.onResume();
	    // If Play Services availability changed while paused, the fragment is set up again;
	    // otherwise, after a consent screen, authorize is retried off the UI thread.
	    if (isGooglePlayAvailable != UIUtils.isGooglePlayServicesAvailable(activity, "gmail", false)) {
			onActivityCreated(null);
		} else if (requesting_credentials != 0) {
			wt = new Thread() {
				public void run() {
			    	authorize(accountName);
				}
			};
			wt.start();
		}
	}

	/**
	 * Rows follow the order of labels; picking the current label only dismisses the dialog, while
	 * any other label restarts the conversation list.
	 */
	private void showLabelsDialog() {
		List<String> labelsList = Lists.newArrayList();
		for (int i = 0; i < labels.size(); i++) {
			labelsList.add(labels_names.get(labels.get(i)));
		}
		BaseAdapter adapter = new LabelAdapter(activity, labelsList);
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setTitle(getResources().getString(R.string.label_labels))
			.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					String newLabel = labels.get(item);
					if (!newLabel.equals(current_label)) {
						current_label = newLabel;
						showConversations();
					}
					dialog.dismiss();			
				}
			})
			.show();
	}

	private void showAccountsDialog() {
		showAccountsDialog(new OnAccountChosenListener() {
			
			@Override
			public void onAccountChosen(String chosenAccount) {
				// Choosing the same account again does nothing; a new one is saved, then
				// authorized.
				if (!chosenAccount.equals(accountName)) {
					accountName = chosenAccount;
					Editor e = prefs.edit();
					e.putString(GMAIL_ACCOUNT, accountName);
					e.commit();				
					setAccount(chosenAccount);
				}				
			}
		}); 
	}
	
	/**
	 * The status dialog is shown only while attached. authorize runs on a worker thread because
	 * GoogleAuthUtil.getToken blocks and must not run on the main thread.
	 */
	private void setAccount(final String accountName) {
		if (isAdded()) {
			activity.alertStatusDialog(getResources().getString(R.string.label_processing));	
		}
		wt = new Thread() {
			public void run() {
		    	authorize(accountName);
			}
		};
		wt.start();	
	}
	
	private void setLogin() {
		buttonAccount.setText(R.string.label_sign_in);
		buttonAccount.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View view) {
				// The dialog returns an authorization code, which is exchanged on a worker thread.
				// tokens.first is stored as the refresh token and tokens.second as the access
				// token, and only a non-null pair goes on.
				WebDialogOAuth dialog = new WebDialogOAuth(activity, "https://www.googleapis.com/auth/gmail.readonly", new WebDialogOAuth.OnCompleteListener() {
					@Override
					public void onComplete(final String code) {
						activity.alertStatusDialog(getResources().getString(R.string.label_processing));
						new Thread() {
							public void run() {
								Pair<String, String> tokens = OAuth2.getGoogleAccessAndRefreshToken(code);
								if (tokens != null) {
									refreshToken = tokens.first;
									accessToken = tokens.second;
									gmail.setAccessToken(accessToken);
									
								    SharedPreferences.Editor editor = prefs.edit();
								    editor.putString(GMAIL_REFRESH_TOKEN, refreshToken);
								    editor.commit();
								    
								    activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											activity.stopStatusDialog();
											// Runs on the UI thread; with Play Services absent and
											// an access token now held, authorize skips the fetch
											// and goes straight to loadLabels, which starts its
											// own thread.
											authorize(accountName);
										}
								    });
								}
							};
						}.start();
					}
				}, Service.GOOGLE);
				dialog.show();
			}
		});
		// Labels stay disabled until sign-in succeeds; setLogout enables them again.
		buttonLabel.setEnabled(false);
	}	
	
	private void setLogout() {
		// Posted to the UI thread so the same method can be called from any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				buttonAccount.setText(R.string.button_logout);
				buttonLabel.setEnabled(true);
			}
		});
		// Sign-out clears the list, restores the sign-in button and forgets the refresh token and
		// account, in memory and in preferences.
		buttonAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				adapter.clearData();
				setLogin();
				refreshToken = null;
				accountName = null;
			    Editor pe = prefs.edit();
			    pe.remove(GMAIL_ACCOUNT);
			    pe.remove(GMAIL_REFRESH_TOKEN);
			    pe.commit();
			}
		});
	}	
	
	/**
	 * On the Play path, the first recoverable failure launches the consent intent and returns
	 * early, leaving onResume to call again; a later one, or any other exception, falls through to
	 * loading labels with whatever token is held. Without Play Services, a refresh-token exchange
	 * happens only when no access token is held.
	 */
	private void authorize(String accountName) {
		if (isGooglePlayAvailable) {
			try {
				accessToken = GoogleAuthUtil.getToken(activity, accountName, "oauth2:https://www.googleapis.com/auth/gmail.readonly");
				gmail.setAccessToken(accessToken);
			} catch (UserRecoverableAuthException e) {
				if (requesting_credentials == 0) {
	    			requesting_credentials = 1;
					startActivity(e.getIntent());
					wt = null;
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (accessToken == null) {
			accessToken = OAuth2.getGoogleAccessToken(refreshToken);
			gmail.setAccessToken(accessToken);
		}
		// Resets the consent flag and wt before loading labels, which starts a new worker.
		requesting_credentials = 0;
		wt = null;
		authorize_done();
	}
	
	private void authorize_done() {
		loadLabels();
	}

	/**
	 * Runs on the UI thread, posted by loadLabels. A non-empty map saves the account, orders the
	 * labels, selects the first and starts the list; an empty one clears the account and shows an
	 * error.
	 */
	private void setLabels(Map<String, String> newLabels) {
		if (newLabels.size() != 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(GMAIL_ACCOUNT, accountName);
			if (!isGooglePlayAvailable) {
				setLogout();
			}
			editor.commit();
			
			// For example, server labels INBOX, Work and SENT plus label_all give INBOX, SENT,
			// label_all, Work, so current_label becomes INBOX.
			labels.clear();
			Set<String> keySet = newLabels.keySet();
			for (String l : labels_order) {
				if (keySet.contains(l) || l.equals(label_all)) {
					labels.add(l);
				}
			}
			for (String l : keySet) {
				if (!labels_order.contains(l)) {
					labels.add(l);
				}
			}
			labels_names = newLabels;
			current_label = labels.get(0);
			
			// Already on the UI thread, so runOnUiThread runs this at once.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isGooglePlayAvailable) {
						buttonAccount.setText(accountName);
					}
					buttonLabel.setText(labels_names.get(current_label));
					buttonLabel.setEnabled(true);
					activity.stopStatusDialog();
					showConversations();					
				}
			});
		} else {
			Log.d("gmail_error", "no labels loaded");
			accountName = null;
			wt = null;
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					activity.stopStatusDialog();					
					activity.showErrorDialog(R.string.error_gmail);
				}
			});
		}
	}
	
	/**
	 * Up to three attempts: an auth error gets a new access token and retries at once, and other
	 * Gmail errors wait one second. A success posts setLabels and breaks out.
	 */
	private void loadLabels() {
		wt = new Thread() {
			public void run() {
				for (int attempt = 0; attempt < 3; attempt++) {
					try {
						final Map<String, String> labels = gmail.loadLabels();
						
						// Added with an empty name; renameLabels then gives it the localized
						// all-mail string.
						labels.put(label_all, "");
						renameLabels(labels);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setLabels(labels);
							}
						});						
						break;
					} catch (GmailAuthException e) {
						try {
							generateNewAccessToken();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} catch (GmailException e) {
						e.printStackTrace();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
					// Reached on attempt 2 only if that last attempt failed, since success breaks
					// out first.
					if (attempt == 2) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.stopStatusDialog();
								activity.showErrorDialog(R.string.error_gmail);
							}
						});
					}
				}
				// A newer thread (the conversation load started by setLabels) keeps its reference.
				if (wt == this) {
					wt = null;
				}
			};
		};
		wt.start();
	}	
	
	/**
	 * Only values of existing keys change, so changing the map while iterating its key set is
	 * allowed.
	 */
	private void renameLabels(Map<String, String> labels) {
		Set<String> keySet = labels.keySet();
		for (String k : keySet) {
			if (default_labels.containsKey(k)) {
				labels.put(k, activity.getResources().getString((Integer) default_labels.get(k)));		
			}
		}		
	}
	
	/**
	 * Blocking; called from the loader threads after an auth error. On the Play path the old token
	 * is invalidated first, so getToken does not hand back the same cached token.
	 */
	public void generateNewAccessToken() {
		if (isGooglePlayAvailable) {
			if (accessToken != null) {
				GoogleAuthUtil.invalidateToken(activity, accessToken);
			}
			try {
			    accessToken = GoogleAuthUtil.getToken(activity, accountName, "oauth2:https://www.googleapis.com/auth/gmail.readonly");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			accessToken = OAuth2.getGoogleAccessToken(refreshToken);
		}
		gmail.setAccessToken(accessToken);
	}
	
	private void showConversations() {
		// Resets the list for the current label: the footer is re-added if a load removed it, the
		// rows are cleared, and Gmail is told which label to page, with an empty array for all
		// mail.
		buttonLabel.setText(labels_names.get(current_label));

		mList.setVisibility(View.VISIBLE);
		mLoading.setText(R.string.label_loading);
		if (mList.getFooterViewsCount() == 0) {
			mList.addFooterView(mLoading);
		}
		mList.setFooterDividersEnabled(false);	
		adapter.clearData();

		if (current_label.equals(label_all)) {
			gmail.initThreadsLoading(new String[0]);
		} else {
			gmail.initThreadsLoading(new String[] { current_label });
		}

		loadConversations();
	}
	
	public void loadConversations() {
		// Each run fetches the next 22 thread ids and their details, and the results go to the UI
		// only if this thread is still wt. A label switch in between replaces wt, so the old page
		// is dropped.
		wt = new Thread() {
			public void run() {
				for (int attempt = 0; attempt < 3; attempt++) {
					try {
						String[] threadIds = gmail.loadThreads(LOADING_PORTION);
						final ThreadInfo[] threadsInfo = gmail.loadThreadsInfo(threadIds);
						if (wt != this) {
							break;
						}
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									// Removes the loading footer before rows are added; a failure
									// is reported rather than thrown.
									mList.removeFooterView(mLoading);
								} catch (Exception e) {
									UEH.reportThrowable(e);
								}
								mList.setFooterDividersEnabled(true);	
								if (threadsInfo != null) {
									for (ThreadInfo i : threadsInfo) {
										adapter.addData(i);
									}
								}
								// With no rows at all, the list is hidden rather than shown empty.
								if (adapter.getCount() == 0) {
									mList.setVisibility(View.GONE);
								} else {
									mList.setVisibility(View.VISIBLE);
								}
							}
						});
						break;
					} catch (GmailAuthException e) {
						try {
							generateNewAccessToken();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} catch (GmailException e) {
						e.printStackTrace();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					}
					// After the third failed attempt, only the current loader writes the error
					// into the footer.
					if (attempt == 2) {
						if (wt == this) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mLoading.setText(activity.getResources().getString(R.string.error_loading_conversation));
								}
							});
						}
					}
				}
				// wt is cleared only if no newer thread has replaced it, so a newer load keeps
				// its reference while still running.
				if (wt == this) {
					wt = null;
				}
			}
		};
		wt.start();
	}

	/**
	 * Returns the threadsLeft flag of the shared Gmail instance.
	 */
	public boolean areThreadsLeft() {
		return gmail.threadsLeft;
	}
}

/*
 * Lists the messages of one mail folder for a chosen account, loading them in pages of up to five
 * on background threads and handing results to the main thread through a shared Handler. Account
 * uuids and display names are kept in a JSON object that is persisted to preferences and the
 * saved-instance bundle. Selecting an account reloads its folder names, which then selects a
 * folder, which clears the list and starts a loader thread. Scrolling, resuming after opening a
 * message, and switching folders or accounts coordinate through the loaderThread, messageOpening,
 * suppressLoad and allLoaded fields, and each loader's own cancelled flag.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.crash.CrashReporter;
import app.common.StorageUtils;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.mail.Account;
import com.torrofen.printhand.mail.FetchProfile;
import com.torrofen.printhand.mail.Folder;
import com.torrofen.printhand.mail.MailMessage;
import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.mail.TempFileBody;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentMailAuth;
import com.torrofen.printhand.ui.widget.AccountAdapter;
import com.torrofen.printhand.ui.widget.FolderAdapter;
import com.torrofen.printhand.ui.widget.MessageListAdapter;
import com.torrofen.printhand.util.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailFolderFragment extends DetailsFragment {
	
	private View rootView;
	public ListView listView;
	public TextView footerText;
	private Button accountButton;
	private Button labelButton;
	private MessageListAdapter messageAdapter;
	private ActivityBase activity;
	private Account account;
	/**
	 * Maps account uuid to display name; the order of names() is also the row order in the account
	 * picker and the index carried by delete messages.
	 */
	private JSONObject accounts;
	private String currentAccountName;
	private String currentAccountUuid;
	private Vector<String> folderNames;
	public String currentFolder = "INBOX";
	/**
	 * The loader running now, or null; read and replaced from the main thread and from worker
	 * threads, and cleared by a loader only while it still holds this slot.
	 */
	public volatile MailLoaderThread loaderThread; 
	private boolean messageOpening;
	/**
	 * When set, the next loader skips its load once and clears the flag.
	 */
	private boolean suppressLoad;
	public boolean allLoaded = false;
	
	private final Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// 0 means folder names are ready, 2 means an account was added by the auth dialog, and
			// 3 carries an error text; 1 does nothing.
			switch (msg.what) {
			case 0:
				activity.dismissProgress();
				selectFolder(currentFolder);
				break;
			case 1:
				break;
			case 2:
				account = (Account) msg.obj;
				account.save(activity);
				// newAccount true makes selectAccount keep the account just set here and add it to
				// the saved accounts list.
				selectAccount(null, true);
				activity.dismissProgress();
				break;
			case 3:
				activity.dismissProgress();
				// arg1 0 shows the text alone, as the folder reload sends it; otherwise it is
				// shown with arg1 only when a text is present.
				if (msg.arg1 == 0) {
					activity.showErrorText((String) msg.obj);
				} else {
					if (msg.obj != null) {
						activity.showErrorWithText(msg.arg1, (String) msg.obj);
						
					}
				}
				break;
			case AccountAdapter.MESSAGE_DELETE_ACCOUNT:
				// arg1 is the picker row index, mapped back to a uuid through names() in the same
				// order the picker used.
				String uuid = accounts.names().optString(msg.arg1);
				// Deleting the selected account clears the selection first, so the buttons and
				// stored uuid reset before the entry is removed.
				if (currentAccountUuid != null && uuid != null && currentAccountUuid.equals(uuid)) {
					account = null;
					selectAccount(null, false);
				}
				accounts.remove(uuid);
				Account.delete(activity, uuid);
				SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
				editor.putString("mailAccountsList", accounts.toString());
				editor.apply();
				break;
			}
			
		} 
	};
	
	private class MessageDateComparator implements Comparator<MailMessage> {

		@Override
		public int compare(MailMessage lhs, MailMessage rhs) {
			if (lhs != null && rhs != null && lhs.getUid() != null && rhs.getUid() != null) {
				Long lhsUid;
				Long rhsUid;
				try {
					lhsUid = Long.parseLong(lhs.getUid());
					rhsUid = Long.parseLong(rhs.getUid());
				} catch (NumberFormatException e) {
					return 0;
				}
				if (lhsUid < rhsUid) {
					return 1;
				}
				if (lhsUid > rhsUid) {
					return -1;
				}
				return 0;
			}
			return 0;
		}
		
	}
	
	public class MailLoaderThread extends Thread {
		
		/**
		 * Checked by posted results and by the finally step, so a cancelled load adds no messages.
		 */
		private boolean cancelled;
		
		private MailLoaderThread(boolean cancelled) {
			this.cancelled = cancelled;
		}
		
	}

	
	private void reloadFolderNames() {
		activity.showProgressMessage(getResources().getString(R.string.label_processing));
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Waits for any running loader before the folder list is emptied and refilled.
				stopLoaderThread(true);
				folderNames.clear();
				currentFolder = "INBOX";
				try {
					try {
						if (account != null) {
							for (Folder f: account.getStore().getFolders(true)) {
								folderNames.add(f.getName());
							}
						}
					} catch (MessagingException e) {
						e.printStackTrace();
					}
					// The list is never empty afterwards: with no account or a failed fetch it
					// holds just INBOX.
					if (folderNames.isEmpty()) {
						folderNames.add(currentFolder);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = handler.obtainMessage(3, 0, 0, e.getMessage());
					handler.sendMessage(msg);
				}
				// Sent even after an error, so progress is dismissed and INBOX is selected either
				// way.
				handler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	private void showAccountPicker() {
		final List<String> items = new ArrayList<String>();
		try {
			JSONArray array = accounts.toJSONArray(accounts.names());
			if (array != null) {
				for (int i=0; i<array.length(); i++) {
					items.add(array.getString(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			CrashReporter.reportException(e);
		}
		// The last row is always the add-account entry, which is why which == items.size()-1 opens
		// the dialog.
		items.add(getString(R.string.button_add_account));
		AccountAdapter adapter = new AccountAdapter(activity, items, handler, true);
		new AlertDialog.Builder(activity)
			.setTitle(getResources().getString(R.string.label_accounts))
			.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == items.size()-1) {
						showAddAccountDialog();
					} else {
						String uuid = accounts.names().optString(which); 
						if (!uuid.equals(currentAccountUuid)) {
							selectAccount(uuid, false);
						}
					}
					dialog.dismiss();
				}
			})
			.show();
	}
	
	private void showAddAccountDialog() {
		DialogFragmentMailAuth dialog = new DialogFragmentMailAuth();
		dialog.setHandler(handler);
		dialog.show(getFragmentManager(), "DialogFragmentMailAuth");
	}
	
	private void showFolderPicker() {
		List<String> items = ListUtils.newList();
		for (int i=0; i<folderNames.size(); i++) {
			// Only the shown text is translated; the choice is read back from folderNames by
			// index, so the raw name is selected.
			items.add("INBOX".equals(folderNames.get(i)) ? getString(R.string.label_inbox) : folderNames.get(i));
		}
		FolderAdapter adapter = new FolderAdapter(activity, items);
		new AlertDialog.Builder(activity)
			.setTitle(getResources().getString(R.string.label_labels))
			.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String folder = folderNames.get(which);
					if (!folder.equals(currentFolder)) {
						MailLoaderThread thread = loaderThread;
						if (thread != null) {
							// Marks the old loader cancelled without waiting, so its pending
							// results are dropped once the new folder is chosen.
							thread.cancelled = true;
						}
						selectFolder(folder);
					}
					dialog.dismiss();
				}
			})
			.show();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// After returning from a message, loading resumes at the adapter count, because opening
		// the message stopped the loader.
		if (messageOpening && !allLoaded && account != null) {
			if (messageAdapter != null && currentFolder != null && currentFolder.length() > 0) {
				loadMessagesFrom(currentFolder, messageAdapter.getCount());
			}
		}
		messageOpening = false;
	}

	/**
	 * Blocks until the loader ends, so it is only called from worker threads here. suppressLoad is
	 * set only when a thread was running.
	 */
	private void stopLoaderThread(boolean suppressLoad) {
		MailLoaderThread thread = loaderThread;
		if (thread != null) {
			try {
				thread.cancelled = true;
				thread.join();
				this.suppressLoad = suppressLoad;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("current_folder", currentFolder);
		outState.putString("current_account_uuid", currentAccountUuid);
		// These three values are read back in onActivityCreated when the fragment is recreated.
		outState.putString("accounts_string", accounts.toString());
	}
	
	private void selectFolder(String folder) {
		allLoaded = false;
		currentFolder = folder;
		// The translated inbox label is used only while isAdded() is true. Otherwise the raw folder name
		// is shown.
		labelButton.setText("INBOX".equals(folder) && isAdded() ? getString(R.string.label_inbox) : folder);
		if (account != null) {
			listView.setVisibility(View.VISIBLE);
			footerText.setText(R.string.label_loading);
			// The footer is re-added when an earlier complete load removed it.
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footerText);
			}
			listView.setFooterDividersEnabled(false);
			messageAdapter.clearMessages();
			loadMessagesFrom(folder, 0);

		} else {
			listView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (ActivityBase) getActivity();
		messageOpening = false;
		TempFileBody.setTempDirectory(StorageUtils.getCacheDir(activity, false));
		// onCreateView returns no view without a container, so the views are built here instead.
		if (listView == null) {
			inflateViews(activity.getLayoutInflater());
		}
		footerText = new TextView(activity);
		footerText.setTextColor(PrintHand.darkTheme ? Color.WHITE : Color.BLACK);
		footerText.setTextSize(16);
		// 5 dp rounded to pixels: at density 2.0 this gives 10.5, cast to 10.
		int padding = (int) (5 * getResources().getDisplayMetrics().density + 0.5);
		footerText.setPadding(padding, padding, padding, padding);
		listView.addFooterView(footerText);
		listView.setFooterDividersEnabled(false);
		
		messageAdapter = new MessageListAdapter(this);
		listView.setAdapter(messageAdapter);
		
		String uuid = null;
		String accountsString;
		if (savedInstanceState == null) {
			SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
			uuid = pref.getString("currentMailAccountUuid", "");
			accountsString = pref.getString("mailAccountsList", "");
		} else {
			uuid = savedInstanceState.getString("current_account_uuid");
			currentFolder = savedInstanceState.getString("current_folder");
			accountsString = savedInstanceState.getString("accounts_string");
			// An auth dialog that survived recreation gets the new handler, so its result still
			// reaches case 2.
			DialogFragmentMailAuth dialog = (DialogFragmentMailAuth) getFragmentManager().findFragmentByTag("DialogFragmentMailAuth");
			if (dialog != null) {
				dialog.setHandler(handler);
			}
		}
		try {
			if (accountsString.length() > 0) {
				accounts = new JSONObject(accountsString);
			} else {
				accounts = new JSONObject();
			}
		} catch (JSONException e) {
			// not JSON: read as uuid/name pairs separated by \0
			String[] array = accountsString.split("\0");
			accounts = new JSONObject();
			// A single piece, meaning no separator, leaves the accounts empty.
			if (array.length > 1) {
				// Reads the entries in pairs, even index as key and odd index as value. An odd
				// count gives the last key an empty name.
				for (int i=0; i<array.length; i+=2) {
					try {
						accounts.put(array[i], i+1 < array.length ? array[i+1] : "");
					} catch (JSONException ex) {
						ex.printStackTrace();
						// Reports the outer parse exception e, not ex.
						CrashReporter.reportException(e);
					}
				}
			}
		}
		if (uuid != null && uuid.length() > 0) {
			selectAccount(uuid, false);
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Rows without a String[] tag are ignored; index 0 is the title, 1 the sender and
				// 2 the date.
				final String[] tag = (String[]) view.getTag();
				if (tag != null) {
					messageOpening = true;
					activity.showProgressMessage(getString(R.string.label_loading));
					new Thread(new Runnable() { 

						@Override
						public void run() {
							try {
								// Stops the loader without suppressing, so onResume can continue
								// loading from the current count.
								stopLoaderThread(false);
								Intent i;
								i = new Intent();
								i.putExtra("account", account);
								i.putExtra("folder", currentFolder);
								i.putExtra("type", getType2());
								i.putExtra("mess_uid", messageAdapter.getItem(position).getUid());
								i.putExtra("title", tag[0]);
								i.putExtra("from", tag[1]);
								i.putExtra("date", tag[2]);
								i.setClass(activity, ActivityEmailConversation.class);
								startActivity(i);
							} catch (Exception e) {
								// Reset on failure so onResume does not treat this as a return
								// from a message.
								messageOpening = false;
							} finally {
								activity.dismissProgress();
							}
						}
					}).start();
				}
			}

		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		inflateViews(inflater);
		return rootView;
	}
	
	private void inflateViews(LayoutInflater inflater) {
		folderNames = new Vector<String>();
		rootView = inflater.inflate(R.layout.fragment_details_emails, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		listView = (ListView) rootView.findViewById(android.R.id.list);
		accountButton = (Button) rootView.findViewById(R.id.button_account);
		labelButton = (Button) rootView.findViewById(R.id.button_label);
		accountButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showAccountPicker();
			}
		});
		labelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showFolderPicker();
			}
		});
	}
	
	public void loadMessagesFrom(final String folderName, final int startPos) {
		// Each call replaces loaderThread with a new thread.
		loaderThread = new MailLoaderThread(false) {

			@Override
			public void run() {
				// No load runs while a message is opening; a suppressed load only clears
				// suppressLoad.
				if (!messageOpening && !suppressLoad) {
					final MailLoaderThread self = this;
					Folder folder = null;
					try {
						folder = account.getStore().getFolder(folderName);
						folder.open(Folder.OpenMode.READ_WRITE);
						int all = folder.getMessageCount();
						// All messages are loaded when the folder count equals the number already
						// shown.
						allLoaded = (all == startPos);
						if (!allLoaded) {
							// load at most five more messages before the ones already shown
							int start = all-startPos;
							MailMessage[] messages = folder.getMessages(start-(start<5?start:5)+1, start, new Date(0), null);
							Arrays.sort(messages, new MessageDateComparator());
							FetchProfile fp = new FetchProfile();
					        // Flags are fetched only when the folder supports them; BODY_SANE is
					        // always requested.
					        if (folder.supportsFetchingFlags()) {
					            fp.add(FetchProfile.Item.FLAGS);
					        }
					        fp.add(FetchProfile.Item.BODY_SANE);
					        folder.fetch(messages, fp, null);
					        handler.post(new Runnable() {
								
								@Override
								public void run() {
									// Checked on the main thread when the post runs, so a cancel
									// set after the fetch still drops these messages.
									if (!self.cancelled) {
										messageAdapter.addMessages(messages, startPos);
									}
								}
							});
						} else {
							folder.close();
						}
						// Posted even for a cancelled load: it removes the footer once everything
						// is loaded and hides the list while the adapter is empty.
						handler.post(new Runnable() {

							@Override
							public void run() {
								try {
									if (allLoaded) {
										listView.removeFooterView(footerText);
									}
								} catch (Exception e) {
									CrashReporter.reportException(e);
								}
								if (messageAdapter.isEmpty()) {
									listView.setVisibility(View.GONE);
								} else {
									listView.setVisibility(View.VISIBLE);
								}
							}
						});
					} catch (final Exception e) {
						e.printStackTrace();
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								// Errors are shown in the footer, and the list stays as it is.
								footerText.setText(activity.getResources().getString(R.string.error_loading_conversation) + " " + e.getMessage());
							}
						});
					} finally {
						// The folder is closed here only when this loader was cancelled after
						// opening it.
						if (!self.cancelled || folder == null) {
							if (loaderThread == self) loaderThread = null;
						} else {
							folder.close();
							if (loaderThread == self) loaderThread = null;
						}
					}
				} else {
					suppressLoad = false;
				}
			}
			
		};
		loaderThread.start();
	}
	
	private void selectAccount(String uuid, boolean newAccount) {
		// When not a new account, an empty or null uuid keeps the current account field, which
		// case 2 or a delete may have just set.
		if (!newAccount) {
			if (uuid != null && uuid.length() > 0) {
				account = new Account(activity, uuid);
			}
		}
		// With no account the stored uuid becomes empty and the button shows the generic accounts
		// label.
		currentAccountUuid = (account != null) ? account.getUuid() : "";
		currentAccountName = (account != null) ? account.getName() : getString(R.string.label_accounts);
		accountButton.setText(currentAccountName);
		labelButton.setEnabled(account != null);
		SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
		editor.putString("currentMailAccountUuid", currentAccountUuid);
		if (newAccount) {
			try {
				accounts.put(account.getUuid(), currentAccountName);
				editor.putString("mailAccountsList", accounts.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		editor.apply();
		// Always ends by reloading folder names, which in turn selects a folder and starts
		// loading.
		reloadFolderNames();
	}
	
}

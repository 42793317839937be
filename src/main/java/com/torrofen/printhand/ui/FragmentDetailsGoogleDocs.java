/*
 * Lists and opens documents from the Google Docs account chosen on the device. At start the saved
 * account name is read from the default preferences, or the user picks one. setAccount runs
 * authorize on a worker thread, which gets two auth tokens from AccountManager into credentials.
 * If the system needs user consent, it launches the returned intent and onResume retries.
 * authorize_done then downloads the document feed into the FolderAdapter. Tapping a folder changes
 * the listing; tapping any other entry downloads it to a temp file and opens a preview activity.
 */
package com.torrofen.printhand.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.XEntry;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.AccountAdapter;
import com.torrofen.printhand.ui.widget.FolderAdapter;
import com.torrofen.printhand.util.XmlUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FragmentDetailsGoogleDocs extends FragmentDetails {

    /**
     * Preference key holding the chosen account name; read on start and on refresh, written when a
     * sole account is auto-picked and after a successful authorization.
     */
    private static final String GOOGLE_DOC_ACCOUNT = "GoogleDocAccount";

    View root;
    ActivityBase mActivity;
    TextView title;
    Button button_accounts;
    View button_refresh;

    /**
     * Slot 0 is the account name, slot 1 the "writely" token (used for the feed and most
     * downloads), slot 2 the "wise" token (used for URLs containing "spreadsheets"); only slot 0
     * is kept across instance state.
     */
    private String[] credentials;

    private FolderAdapter adapter;
    private ListView list;
    private SharedPreferences prefs;
    private String accountName;

    /**
     * Set on the first 401 or "Token expired" response so the invalidate-and-reauthorize retry
     * runs once; nothing in this class resets it.
     */
    boolean		ftoken;

    /**
     * 0 means no consent screen is pending; 1 means the consent intent for the "writely" token was
     * launched, 2 the one for "wise"; onResume reruns authorize while it is nonzero.
     */
    private int requesting_credentials;

    /**
     * The running background worker; each worker sets it back to null when it finishes or hands
     * off to a consent screen.
     */
    private Thread wt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a parent container no view is built.
        if (container == null) {
            return null;
        }

        root = inflater.inflate(R.layout.fragment_details_google_docs, null);
        // Inflating with a null parent drops the layout's own root params, so fill-parent params
        // are set here.
        root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        title = (TextView) root.findViewById(R.id.title);
        button_refresh = root.findViewById(R.id.button_refresh);
        button_refresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refresh reuses the current account when there is one and the device has
				// accounts; otherwise it reloads the saved name, and failing that shows the
				// non-forced dialog, which auto-picks a single account.
				if (accountName != null && PrintHand.getAccountNamesList().size() != 0) {
			        setAccount(accountName);
			    } else {
			    	prefs = PreferenceManager.getDefaultSharedPreferences(FragmentDetailsGoogleDocs.this.getActivity().getApplicationContext());
			        accountName = prefs.getString(GOOGLE_DOC_ACCOUNT, null);
			        if (accountName != null && PrintHand.getAccountNamesList().size() != 0) {
			            setAccount(accountName);
			        } else {
			        	showAccountsDialog(false);
					}
				}
			}
		});
        button_accounts = (Button) root.findViewById(R.id.button_accounts);
        button_accounts.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// force=true always shows the account list, even when only one account exists.
				showAccountsDialog(true);
			}
		});
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only the account name is restored; the token slots stay null until authorize fills them.
        if (savedInstanceState != null && credentials == null) {
            credentials = new String[3];
            credentials[0] = savedInstanceState.getString("credentials");
        }

        mActivity = (ActivityBase) getActivity();
        adapter = new FolderAdapter(mActivity);

        list = (ListView) root.findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's index comes from the view's tag rather than the position argument, so
                // every row view must carry an Integer tag.
                int pos = (Integer)view.getTag();
                final XEntry entry = (XEntry) adapter.getItem(pos);

                // A folder with a non-empty id is opened. One with an empty id goes back to the
                // entry before the last in adapter.chain: chain [A, B] gives A, and a chain of one
                // or none gives null.
                if ("folder".equals(entry.type)) {
                    if (!"".equals(entry.id)) {
                        changeFolder(entry);
                    } else {
                        changeFolder((adapter.chain.size() > 1) ? adapter.chain.get(adapter.chain.size() - 2) : null);
                    }
                } else {
                    // The loading dialog is shown before the worker starts; the worker always
                    // closes it on the UI thread when done.
                    mActivity.alertStatusDialog(getResources().getString(R.string.label_loading), 2);

                    wt = new Thread() {
                        @Override
                        public void run() {
                            try {
                                HttpParams httpParameters = new BasicHttpParams();
                                // 30-second limits for connecting and for each socket read.
                                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                                HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                                HttpGet rq;
                                rq = new HttpGet(entry.url);
                                rq.setHeader("User-Agent", mActivity.getUserAgent());
                                // The token is chosen by URL, because the two token types cover
                                // different services.
                                if (entry.url.indexOf("spreadsheets") >= 0) {
                                    rq.setHeader("Authorization", "GoogleLogin auth="+credentials[2]);
                                } else {
                                    rq.setHeader("Authorization", "GoogleLogin auth="+credentials[1]);
                                }
                                // Asks for version 3 of the GData protocol.
                                rq.setHeader("GData-Version", "3.0");
                                HttpResponse rs = httpClient.execute(rq);
                                StatusLine res = rs.getStatusLine();
                                if (res.getStatusCode() == 200) {
                                    HttpEntity dt = rs.getEntity();
                                    Header ct = dt.getContentType();
                                    String type = (ct != null) ? ct.getValue() : null;
                                    // getContentLength returns -1 when the length is unknown; then
                                    // no progress is reported. Example: with totalLength 10000,
                                    // the first 4096-byte chunk gives 4096*100/10000 = 40 percent.
                                    int totalLength = (int) dt.getContentLength();
                                    int totalRead = 0;
                                    int lastPercent = 0;
                                    File doc_file = new File(PrintHand.getTempDir(), "printhand_doc.tmp");
                                    BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(doc_file));
                                    InputStream is = dt.getContent();
                                    int count;
                                    byte[] buf = new byte[4096]; // 4 KB
                                    while ((count = is.read(buf)) != -1) {
                                        // Cancel is checked once per chunk; the loop stops, and
                                        // the flag is cleared below so the next download isn't
                                        // aborted too.
                                        if (mActivity.cancelLoading) break;
                                        os.write(buf, 0, count);
                                        totalRead += count;
                                        if (totalLength > 0) {
                                            final int percent = totalRead * 100 / totalLength;
                                            // A UI update is posted only when the whole percent
                                            // rises, so a download posts at most 100 of them.
                                            if (percent > lastPercent) {
                                                lastPercent = percent;
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mActivity.updateStatusDialog(percent);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                    os.close();
                                    // A cancelled download is dropped silently, leaving a partial
                                    // temp file unopened.
                                    if (mActivity.cancelLoading) {
                                        mActivity.cancelLoading = false;
                                    } else {
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.putExtra("type", "google_docs");
                                        i.putExtra("doc_title", entry.title);
                                        i.putExtra("doc_type", "Google Docs "+entry.type);
                                        // Strips parameters from the content type, for example
                                        // "text/html; charset=UTF-8" becomes "text/html".
                                        int x = type.indexOf(";");
                                        if (x > 0) type = type.substring(0, x);
                                        // Image types go to the image preview, which also gets the
                                        // file path; everything else goes to the file preview.
                                        if (type.startsWith("image/")) {
                                            i.setClass(mActivity, ActivityPreviewImages.class);
                                            i.putExtra("path", doc_file.getAbsolutePath());
                                        } else {
                                            i.setClass(mActivity, ActivityPreviewFiles.class);
                                        }
                                        // This second put under "type" replaces the "google_docs"
                                        // value set above.
                                        i.putExtra("type", getShownType());
                                        i.setDataAndType(Uri.parse("file://"+doc_file.getAbsolutePath()), type);
                                        // An empty downloaded file is reported as an error instead
                                        // of being opened.
                                        if (doc_file.length() > 0) {
                                            startActivity(i);
                                        } else {
                                            mActivity.last_error = mActivity.getResources().getString(R.string.error_cant_load_document);
                                        }
                                    }
                                } else {
                                    // Any non-200 status is recorded as the last error, and the
                                    // closing runnable below shows it.
                                    mActivity.last_error = mActivity.getResources().getString(R.string.error_http)+" "+res.getStatusCode()+". "+res.getReasonPhrase();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                mActivity.last_error = mActivity.getResources().getString(R.string.error_internal)+" "+ex.getMessage();
                            }
                            // Every path reaches here, since all exceptions are caught; the dialog
                            // is closed and any recorded error is shown on the UI thread.
                            wt = null;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.stopStatusDialog();
                                    if (mActivity.last_error != null) mActivity.displayLastError(null);
                                }
                            });
                        }
                    };
                    wt.start();
                }
            }
        });

        list.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is handled on key release. With a folder open, it moves up one level like
                // the empty-id entry and consumes the event; with an empty chain it returns false
                // so the activity handles back.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (adapter.chain.size() > 0) {
                        adapter.changeFolder((adapter.chain.size() > 1) ? adapter.chain.get(adapter.chain.size() - 2) : null);
                        return true;
                    }
                }
                return false;
            }
        });

        // Initial account selection follows the same rules as the refresh button.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        accountName = prefs.getString(GOOGLE_DOC_ACCOUNT, null);
        if (accountName != null && PrintHand.getAccountNamesList().size() != 0) {
            setAccount(accountName);
        } else {
        	showAccountsDialog(false);
        }
        
    }

    /**
     * Posted to the UI thread because workers call this. The title shows the account name, plus
     * the folder title when there is a folder, only once both credentials and accountName are set.
     */
    private void changeFolder(final XEntry folder) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (credentials != null && accountName != null) {
                    title.setText(credentials[0] + (folder != null ? " " + folder.title : ""));
                }
                adapter.changeFolder(folder);
                // The list and the empty-state view are kept mutually exclusive.
                list.setVisibility(adapter.isEmpty()?View.GONE:View.VISIBLE);
                root.findViewById(R.id.empty).setVisibility(adapter.isEmpty()?View.VISIBLE:View.GONE);
            }
        });
    }

    /**
     * AccountManager's getResult blocks and the feed needs network, so authorize runs off the main
     * thread while a processing dialog is shown.
     */
    private void setAccount(final String accountName) {
    	mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
        wt = new Thread() {
            @Override
            public void run() {
                authorize(accountName);
            }
        };
        wt.start();
    }

    private void showAccountsDialog(boolean force) {
        // Three cases. With no accounts, a dialog offers the add-account settings. With exactly
        // one and no force, that account is saved and authorized without asking. Otherwise a pick
        // list is shown.
        final List<String> accountsList = PrintHand.getAccountNamesList();
        if (accountsList.size() == 0) {
        	new AlertDialog.Builder(mActivity)
            .setTitle(getResources().getString(R.string.label_accounts))
            .setMessage(getResources().getString(R.string.label_no_accounts))
            .setCancelable(false)
            .setPositiveButton(getResources().getString(R.string.button_add_account), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    // The chooser wraps the add-account settings intent; the string passed is the
                    // chooser's title.
                    mActivity.startActivity(Intent.createChooser(new Intent(Settings.ACTION_ADD_ACCOUNT_SETTINGS), getResources().getString(R.string.error_open_add_account)));
                }
            })
            .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            })
            .create()
            .show();
        	return;
        } else if (accountsList.size() == 1 && !force) {
        	accountName = accountsList.get(0);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putString(GOOGLE_DOC_ACCOUNT, accountName);
        	// commit writes the preference synchronously before authorization starts.
        	editor.commit();
        	setAccount(accountName);
        	return;
        }
    	BaseAdapter adapter = new AccountAdapter(mActivity, accountsList);
        AlertDialog.Builder adb = new AlertDialog.Builder(mActivity)
        .setTitle(getResources().getString(R.string.label_accounts));
        // -1 leaves no item pre-checked; picking the account already in use just closes the
        // dialog.
        adb.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newAccount = accountsList.get(which);
				if (!newAccount.equals(accountName)) {
					setAccount(newAccount);
				}
				dialog.dismiss();
				
			}
		});
        adb.show();
    }

    /**
     * Runs again after a consent screen returns; with a pending flag, the saved account name is
     * authorized once more on a worker thread.
     */
    public void onResume() {
        super.onResume();
        if (mActivity == null) mActivity = (ActivityBase) getActivity();
        if (requesting_credentials != 0 && credentials != null && credentials[0] != null) {
            wt = new Thread() {
                @Override
                public void run() {
                    authorize(credentials[0]);
                }
            };
            wt.start();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Tokens are not saved, only the account name.
        if (credentials != null) outState.putString("credentials", credentials[0]);
    }

    /**
     * Resets the credentials and empties the list, then asks for the "writely" token and then the
     * "wise" one. If a returned bundle has KEY_INTENT, consent is needed: the intent is launched
     * once and this run stops. Trace: writely needs consent, so the flag is 1; on resume writely
     * succeeds and the flag goes to 0; wise needs consent, so the flag is 2; on resume both
     * succeed and the flag steps to 1 and is then cleared.
     */
    private void authorize(String accountName) {
        credentials = new String[3];
        credentials[0] = accountName;
        adapter.clearData();
        changeFolder(null);
        try {
            AccountManager am = (AccountManager) mActivity.getApplicationContext().getSystemService(Context.ACCOUNT_SERVICE);
            Account[] accounts = am.getAccountsByType("com.google");
            Account account = null;
            // The last account with a matching name wins. If none matches, account stays null, the
            // token call fails inside the try, and authorize_done reports an authorization error.
            for(Account a : accounts) {
                if (accountName.equals(a.name)) {
                    account = a;
                }
            }
            Bundle bundle = am.getAuthToken(account, "writely", false, null, null).getResult();
            Intent i = (Intent) bundle.getParcelable(AccountManager.KEY_INTENT);
            // An intent with the flag already set means consent was already shown once, so nothing
            // is launched; the slot stays null and authorization fails below.
            if (i != null) {
                if (requesting_credentials == 0) {
                    requesting_credentials = 1;
                    startActivity(i);
                    wt = null;
                    return;
                }
            } else {
                credentials[1] = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                if (requesting_credentials == 1) {
                    requesting_credentials = 0;
                }
            }
            bundle = am.getAuthToken(account, "wise", false, null, null).getResult();
            i = (Intent) bundle.getParcelable(AccountManager.KEY_INTENT);
            if (i != null) {
                if (requesting_credentials == 0) {
                    requesting_credentials = 2;
                    startActivity(i);
                    wt = null;
                    return;
                }
            } else {
                credentials[2] = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                if (requesting_credentials == 2) {
                    requesting_credentials = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after both tokens, after an exception, or after a refused consent; the pending
        // flag is always cleared before finishing.
        requesting_credentials = 0;
        authorize_done(accountName);
    }

    private void authorize_done(String accountName) {
        // A missing token clears the current account and leaves a single error row in the list.
        if (credentials[1] == null || credentials[2] == null) {
            this.accountName = null;
            adapter.addData(new XEntry("", "error", mActivity.getResources().getString(R.string.error_authorization)));
        } else {
            try {
                this.accountName = accountName;
                SharedPreferences.Editor editor = prefs.edit();
            	editor.putString(GOOGLE_DOC_ACCOUNT, accountName);
            	editor.commit();
                HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
                // The feed is requested with folders included, using the "writely" token.
                HttpGet rq = new HttpGet("https://docs.google.com/feeds/default/private/full?showfolders=true");
                rq.setHeader("User-Agent", mActivity.getUserAgent());
                rq.setHeader("Authorization", "GoogleLogin auth="+credentials[1]);
                rq.setHeader("GData-Version", "3.0");
                HttpResponse rs = httpClient.execute(rq);
                StatusLine res = rs.getStatusLine();
                if (res.getStatusCode() == 200) {
                    // The response body is parsed into a DOM; getElementsByTagName finds every
                    // "entry" element at any depth, in document order, and each becomes one list
                    // item.
                    Element root = XmlUtil.getDocument(rs.getEntity().getContent()).getDocumentElement();
                    NodeList nl = root.getElementsByTagName("entry");
                    int z = nl.getLength();
                    for(int i = 0; i < z; i++) {
                        Element entry = (Element) nl.item(i);
                        adapter.addData(new XEntry(entry));
                    }
                } else {
                    // On 401 or a "Token expired" reason, and only the first time, both cached
                    // tokens are invalidated so AccountManager issues new ones, and authorization
                    // reruns on this same thread. The return skips the UI cleanup below because
                    // the nested call does it.
                    if ( (res.getStatusCode() == 401 || "Token expired".equalsIgnoreCase(res.getReasonPhrase())) && !ftoken) {
                        ftoken = true;
                        AccountManager am = (AccountManager) getActivity().getApplication().getSystemService(Context.ACCOUNT_SERVICE);
                        am.invalidateAuthToken("com.google", credentials[1]);
                        am.invalidateAuthToken("com.google", credentials[2]);
                        authorize(credentials[0]);
                        return;
                    }
                    // Other failures appear as an error row showing the status code and reason.
                    adapter.addData(new XEntry("", "error", mActivity.getResources().getString(R.string.label_error)+" "+res.getStatusCode()+": "+res.getReasonPhrase()));
                }
            } catch (Exception ex) {
                adapter.addData(new XEntry("", "error", mActivity.getResources().getString(R.string.error_network)));
                ex.printStackTrace();
            }
        }
        wt = null;
        // The listing returns to the root on every outcome, error rows included.
        changeFolder(null);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The account button shows the name only when authorization succeeded, because
                // failure clears accountName.
                if (credentials != null && accountName != null) {
                    button_accounts.setText(credentials[0]);
                }
                mActivity.stopStatusDialog();
            }
        });
    }

}

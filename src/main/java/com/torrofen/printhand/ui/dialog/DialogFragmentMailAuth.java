/*
 * Runs the mail account setup dialog: the user gives an e-mail address and password, and Next
 * looks the address's domain up in the bundled providers XML, builds a store URI from that
 * provider's template, or falls back to a provider spinner and then to full manual server entry.
 * Whichever path runs, verifyAccount checks the store on a background thread and reports through
 * the handler given to setHandler: what 2 carries the MailAccount, what 3 carries an error string
 * id and message, and cancelling sends what 1. The manualSetup and providerSetup flags choose the
 * Next branch and which sections are shown, and they survive recreation through the saved instance
 * state.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrofen.printhand.mail.CertificateValidationException;
import com.torrofen.printhand.mail.ConnectionSecurity;
import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.mail.MailAccount;
import com.torrofen.printhand.mail.ServerSettings;
import com.torrofen.printhand.mail.store.StoreUriBuilder;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.util.ApiLevel;
import com.torrofen.printhand.util.CollectionHelper;
import com.torrofen.printhand.util.ServerTrust;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class DialogFragmentMailAuth extends DialogFragment {
	
	/**
	 * One provider entry read from the providers XML; the two incoming templates stay null when
	 * the entry has no incoming element.
	 */
	static class Provider implements Serializable {
		private static final long serialVersionUID = 8511656164616538989L;
		public String id;
		public String label;
		public String domain;
		public URI incomingUriTemplate;
		public String incomingUsernameTemplate;
	}
	
	/**
	 * Port tables indexed by the security spinner position, in the same order as securityTypes;
	 * entry 0 goes into the port field whenever the account type changes.
	 */
	private static final int[] popPorts = new int[] { 110, 995, 995, 110, 110 };
	private static final int[] imapPorts = new int[] { 143, 993, 993, 143, 143 };
	private static final int[] webdavPorts = new int[] { 80, 443, 443, 443, 443 };

    /**
     * Positions must match the security_types spinner array, because buildManualAccount indexes
     * this array with the selected position.
     */
    private static final ConnectionSecurity[] securityTypes = 
        {ConnectionSecurity.NONE,
         ConnectionSecurity.SSL_TLS_OPTIONAL,
         ConnectionSecurity.SSL_TLS_REQUIRED,
         ConnectionSecurity.STARTTLS_OPTIONAL,
         ConnectionSecurity.STARTTLS_REQUIRED};

    /**
     * Shown as-is in the auth spinner; the selected text becomes the authentication type in
     * ServerSettings.
     */
    private static final String[] authTypes = {"PLAIN", "CRAM_MD5"};
		
	private static final Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
		
	private View contentView;
	private LinearLayout usernamePart;
	private LinearLayout providerPart;
	private LinearLayout manualSetupPart;

	private EditText emailField;
	private EditText usernameField;
	private EditText passwordField;
	private Spinner providerSpinner;
	private Spinner accountTypeSpinner;
	private EditText serverField;
	private EditText portField;
    private Spinner securitySpinner;
    private Spinner authSpinner;
	private EditText imapPathPrefixField;
	private EditText webdavPathPrefixField;
	private EditText webdavAuthPathField;
	private EditText webdavMailboxPathField;
	
	private Button manualSetupButton;
	private Button nextButton;
    /**
     * Default 1 matches accountTypeSpinner.setSelection(1); ports stays null until
     * accountTypeListener runs, and securityListener reads it.
     */
    private int accountTypeIndex = 1;
	private int[] ports;
	/**
	 * Set by both account builders and read by the verify thread for the trust check and the trust
	 * prompt text.
	 */
	private String serverHost;

	private ActivityBase activity;
	private Handler resultHandler;
	
	private Provider provider;
	
	private MailAccount account;
	
	/**
	 * manualSetup wins over providerSetup in the Next handler; enterManualSetup clears
	 * providerSetup so only one is acted on.
	 */
	boolean manualSetup = false;
	boolean providerSetup = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host activity must be an ActivityBase, since verifyAccount uses its progress and
		// dismiss methods.
		activity = (ActivityBase) getActivity();
		
		LayoutInflater inflater = activity.getLayoutInflater();
		contentView = inflater.inflate(R.layout.dialog_fragment_mail_auth, null);
		
		usernamePart = (LinearLayout)contentView.findViewById(R.id.account_username_part);
		providerPart = (LinearLayout)contentView.findViewById(R.id.account_choose_provider_part);
		manualSetupPart = (LinearLayout)contentView.findViewById(R.id.account_manual_setup_part);

		emailField = (EditText)contentView.findViewById(R.id.account_email);
		usernameField = (EditText)contentView.findViewById(R.id.account_username);
		passwordField = (EditText)contentView.findViewById(R.id.account_password);
		providerSpinner = (Spinner)contentView.findViewById(R.id.account_choose_provider);
		accountTypeSpinner = (Spinner)contentView.findViewById(R.id.account_setup_account_type);
		serverField = (EditText)contentView.findViewById(R.id.account_server);
		portField = (EditText)contentView.findViewById(R.id.account_port);
		securitySpinner = (Spinner)contentView.findViewById(R.id.account_security_type);
		authSpinner = (Spinner)contentView.findViewById(R.id.account_auth_type);
		imapPathPrefixField = (EditText)contentView.findViewById(R.id.imap_path_prefix);
		webdavPathPrefixField = (EditText)contentView.findViewById(R.id.webdav_path_prefix);
		webdavAuthPathField = (EditText)contentView.findViewById(R.id.webdav_auth_path);
		webdavMailboxPathField = (EditText)contentView.findViewById(R.id.webdav_mailbox_path);

		// Labels come from getProviderLabels, and the chosen label is later matched back to a
		// provider by findProviderByLabel.
		final ArrayAdapter<CharSequence> providerAdapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, getProviderLabels());
		providerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		providerSpinner.setAdapter(providerAdapter);
		providerSpinner.setSelection(0);

        final ArrayAdapter<CharSequence> accountTypeAdapter = ArrayAdapter.createFromResource(activity, R.array.mail_account_types, android.R.layout.simple_spinner_item);
        accountTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountTypeSpinner.setAdapter(accountTypeAdapter);
        accountTypeSpinner.setSelection(1);
        accountTypeSpinner.setOnItemSelectedListener(accountTypeListener);

        final ArrayAdapter<CharSequence> securityAdapter = ArrayAdapter.createFromResource(activity, R.array.security_types, android.R.layout.simple_spinner_item);
        securityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		securitySpinner.setAdapter(securityAdapter);
		securitySpinner.setOnItemSelectedListener(securityListener);

        final ArrayAdapter<CharSequence> authTypeAdapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, authTypes);
        authTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        authSpinner.setAdapter(authTypeAdapter);
				
		// Every edit to the watched fields re-evaluates which buttons are enabled.
		TextWatcher textWatcher = new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void afterTextChanged(Editable s) { updateButtonStates(); }
		};
		
		emailField.addTextChangedListener(textWatcher);
		usernameField.addTextChangedListener(textWatcher);
		passwordField.addTextChangedListener(textWatcher);
		serverField.addTextChangedListener(textWatcher);
		portField.addTextChangedListener(textWatcher);
		// Only digits can be typed, so isValidPort only has to reject empty, too-long or
		// over-65535 values.
		portField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		
		// These listeners do nothing because onStart replaces the button click handlers; an
		// AlertDialog button handled the normal way dismisses the dialog, which would close it
		// before verification or section changes.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		    .setView(contentView)
		    .setTitle(getResources().getString(R.string.app_name))
		    .setPositiveButton(R.string.button_next, new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int id) {
		        }
		    })
		    .setNeutralButton(getResources().getString(R.string.account_manual_setup), new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int id) {
		        }
		    })
		    .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
		
		// Manual setup is restored after provider setup, so when both were saved, enterManualSetup
		// hides the provider part again.
		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("provider_setup")) {
				showProviderSetup();
			}
			if (savedInstanceState.getBoolean("manual_setup")) {
				enterManualSetup();
			}
		}
		
		return builder.create();
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("manual_setup", manualSetup);
		savedInstanceState.putBoolean("provider_setup", providerSetup);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// getButton only returns the buttons once the dialog is shown, which is why they are wired
		// here rather than in onCreateDialog.
		AlertDialog d = (AlertDialog)getDialog();
		d.setCanceledOnTouchOutside(false);
		manualSetupButton = d.getButton(DialogInterface.BUTTON_NEUTRAL);
		nextButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
		
		if (manualSetupButton != null) {
			manualSetupButton.setEnabled(false);
			manualSetupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					enterManualSetup();
				}
			});
		}
		
		if (nextButton != null) {
			nextButton.setEnabled(false);
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (manualSetup) {
						buildManualAccount();
					} else if (providerSetup) {
						provider = findProviderByLabel((String)providerSpinner.getSelectedItem());
						if (provider != null) buildProviderAccount(true);
					} else {
						provider = findProviderByDomain(splitEmail(emailField.getText().toString())[1]);
						if (provider != null) {
							buildProviderAccount(false);
						} else {
							showProviderSetup();
						}
					}					
				}
			});
		}
		
		updateButtonStates();
	}

	/**
	 * The e-mail address becomes the initial user name, and the provider part is hidden so Next
	 * takes the manual branch.
	 */
	private void enterManualSetup() {
		manualSetup = true;
		usernameField.setText(emailField.getText().toString());
		usernamePart.setVisibility(View.VISIBLE);
		manualSetupPart.setVisibility(View.VISIBLE);
		providerSetup = false;
		providerPart.setVisibility(View.GONE);
	}
	
	/**
	 * Leaves manualSetup untouched; the Next handler checks manualSetup first.
	 */
	private void showProviderSetup() {
		providerSetup = true;
		providerPart.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// The handler must have been supplied through setHandler before the dialog can be
		// cancelled.
		resultHandler.sendEmptyMessage(1);
	}
	
	public void setHandler(Handler handler) {
		resultHandler = handler;
	}
	
	/**
	 * Builds a transport URI from the URL-encoded credentials and "mail." plus the address domain,
	 * and a store URI from the manual fields through StoreUriBuilder, then starts verification.
	 */
	private void buildManualAccount() {
		String email = emailField.getText().toString();
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();
		String[] emailParts = splitEmail(email);
		String domain = emailParts[1];

		account = new MailAccount();
		
		account.setEmail(email);
		
        try {
            String encodedUsername = URLEncoder.encode(username, "UTF-8");
            String encodedPassword = URLEncoder.encode(password, "UTF-8");
            URI smtpUri = new URI("placeholder", encodedUsername + ":" + encodedPassword, "mail." + domain, -1, null, null, null);
            account.setTransportUri(smtpUri.toString());

            serverHost = serverField.getText().toString();
			// Next is only enabled in manual mode while isValidPort passes, so this parse sees a
			// digit string no greater than 65535.
			int port = Integer.parseInt(portField.getText().toString());
            // The spinner position maps straight onto securityTypes.
            ConnectionSecurity security = securityTypes[securitySpinner.getSelectedItemPosition()];
            String type = null;
            String authenticationType =  authSpinner.getSelectedItem().toString();
            Map<String, String> extra = null;

			// Index 0 is POP3 with no extras, 1 is IMAP with namespace extras, 2 is WebDAV with
			// path extras; the index mirrors the account type spinner.
			if (accountTypeIndex == 0) {
                type = "POP3";
			} else if (accountTypeIndex == 1) {
				extra = new HashMap<String, String>();
				String path = imapPathPrefixField.getText().toString();
				// An empty prefix sets autoDetectNamespace to "true"; a prefix such as "INBOX."
				// sets it to "false" and is passed on as pathPrefix.
				boolean imapAutoDetectNamespace = path == null || path.length() <= 0;
				extra.put("autoDetectNamespace", Boolean.toString(imapAutoDetectNamespace));
				extra.put("pathPrefix", path);
                type = "IMAP";
			} else if (accountTypeIndex == 2) {
				extra = new HashMap<String, String>();
                extra.put("path", webdavPathPrefixField.getText().toString());
                extra.put("authPath", webdavAuthPathField.getText().toString());
                extra.put("mailboxPath", webdavMailboxPathField.getText().toString());
                type = "WebDAV";
			}

            ServerSettings settings = new ServerSettings(type, serverHost, port, security, authenticationType, username, password, extra);

            account.setStoreUri(StoreUriBuilder.createStoreUri(settings));

		} catch (UnsupportedEncodingException | URISyntaxException e) {}
		
		verifyAccount();
    }
	
	/**
	 * @param masterPassword uses the full e-mail address as the user name instead of the provider's template
	 */
	private void buildProviderAccount(boolean masterPassword) {
		String email = emailField.getText().toString();
		String password = passwordField.getText().toString();
		String[] emailParts = splitEmail(email);
		String user = emailParts[0];
		String domain = emailParts[1];

		account = new MailAccount();
				
		try {
            String username;
            // User and password are URL-encoded before going into the URI user-info part, where
            // ':' separates the two.
            user = URLEncoder.encode(user, "UTF-8");
            password = URLEncoder.encode(password, "UTF-8");
            if (masterPassword) {
                username = email;
            } else {
                username = provider.incomingUsernameTemplate.replaceAll("\\$email", email)
                        .replaceAll("\\$user", user).replaceAll("\\$domain", domain);
            }

            URI template = provider.incomingUriTemplate;
            serverHost = template.getHost();
            // Only the scheme, host and port of the template are kept; any path or query in it is
            // dropped.
            URI incoming = new URI(template.getScheme(), username + ":" + password, template
                    .getHost(), template.getPort(), null, null, null);

            account.setEmail(email);
            account.setStoreUri(incoming.toString());
		} catch (UnsupportedEncodingException | URISyntaxException e) {}
		
		verifyAccount();
	}

	/**
	 * verifies account by making a connection to the store
	 */
	private void verifyAccount() {
		activity.showProgressMessage(getResources().getString(R.string.label_processing));
		// checkSettings performs network I/O, which Android does not allow on the main thread, so
		// the check runs on its own thread.
		new Thread() {
            @Override
            public void run() {

				try {
					// make a connection exception will be thrown if failed
                    account.getStore().checkSettings();
					
					// The account goes to the handler before the dialog is dismissed.
					Message m = Message.obtain();
					m.what = 2;
					m.obj = account;
					resultHandler.sendMessage(m);

					getDialog().dismiss();
				} catch (CertificateValidationException e) {
					activity.dismissProgress();
					// A host already marked as trusted that still fails certificate checks is
					// reported as an ordinary setup error with what 3.
					if (ServerTrust.isTrusted(serverHost)) {
						Message m = resultHandler.obtainMessage(3, R.string.account_setup_incoming_error, 0, e.getMessage());
						resultHandler.sendMessage(m);
						e.printStackTrace();
					} else {
						// The trust prompt is a dialog, so it is built and shown on the UI thread
						// rather than the worker thread.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new ConfirmDialog(activity, String.format(getString(R.string.dialog_trust_server), serverHost), R.string.button_yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

										// Trusted hosts are stored as one space-separated string
										// where string sets are not supported, and as a string set
										// otherwise; the set is copied so the one returned by
										// getStringSet is not changed in place.
										if (!ApiLevel.supportsStringSet()) {
											String trustedServers = sharedPrefs.getString("trustedServers", "");
											trustedServers += " " + serverHost;
											sharedPrefs.edit().putString("trustedServers", trustedServers).commit();
										} else {
                                            final Set<String> trustedServers =
                                                    new HashSet<String>(sharedPrefs.getStringSet("trustedServers", new HashSet<String>()));
                                            trustedServers.add(serverHost);
                                            sharedPrefs.edit().putStringSet("trustedServers", trustedServers).commit();
										}

										// Runs the whole check again with the same account once
										// the host has been added.
										verifyAccount();
									}
								}, R.string.button_no)
								.setTitle(R.string.dialog_trust_server_title)
								.setIcon(android.R.drawable.ic_dialog_alert).show();
							}
						});
					}
                } catch (MessagingException e) {
                    // Any other messaging failure goes to the handler as what 3 with the setup
                    // error string id in arg1 and the exception message in obj.
                    Message m = resultHandler.obtainMessage(3, R.string.account_setup_incoming_error, 0, e.getMessage());
                    resultHandler.sendMessage(m);
                    e.printStackTrace();
				}
            }
        }.start();
    	
    }

	private void updateButtonStates() {
		// The text watcher can fire before onStart has fetched the buttons, so nothing is done
		// until both exist.
		if (manualSetupButton == null || nextButton == null) return;
		
		// Manual mode also needs a user name, a valid host and a valid port; the manual setup
		// button keeps whatever state it had.
		if (manualSetup) {
			nextButton.setEnabled(
				hasText(emailField) &&
				emailPattern.matcher(emailField.getText()).matches() &&
				hasText(usernameField) &&
				hasText(passwordField) &&
				isValidHost(serverField) &&
				isValidPort(portField)
			);
		} else {
			boolean valid = (
				hasText(emailField) &&
				emailPattern.matcher(emailField.getText()).matches() &&
				hasText(passwordField)
			);
			manualSetupButton.setEnabled(valid);
			nextButton.setEnabled(valid);        	
		}		
	}
	
	private boolean hasText(TextView editText) {
		return (editText.getText() != null) && (editText.getText().length() > 0);
	}
	
	/**
	 * "70000" fails the range test and "99999999999" overflows int and fails in the catch; "0" is
	 * accepted.
	 */
	private boolean isValidPort(EditText editText) {
		Editable text = editText.getText();
		if ((text == null) || (editText.getText().length() <= 0)) return false;
		
		try {
			return (Integer.parseInt(editText.getText().toString()) <= 65535);
		} catch (NumberFormatException e) {
			// too many digits for an int
			return false;
		}
	}
	
	/**
	 * Accepts dot-separated labels of 1 to 63 letters, digits or inner hyphens with at most 253
	 * characters in total, or a dotted IPv4 quad; "mail.example.com" passes, while "-bad.com" and
	 * the empty string fail.
	 */
	private boolean isValidHost(EditText editText) {
		if (editText.getText() == null) return false;
		
		String text = editText.getText().toString();
		
        if ((text.matches("^([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)*[a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?$")) 
			&& (text.length() <= 253))
        	return true;

        if (text.matches("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$"))
			return true;
        
        return false;
	}
	
	/**
	 * Always returns two entries: "a@b@c" gives "a" and "b", "abc" and "abc@" both give "abc" and
	 * "", because split drops trailing empty strings.
	 */
	private String[] splitEmail(String email) {
		String[] parts = new String[2];
		
		String[] addressSplit = email.split("@");
		
		parts[0] = addressSplit.length > 0 ? addressSplit[0] : "";
		parts[1] = addressSplit.length > 1 ? addressSplit[1] : "";
		
		return parts;
	}
	
	/**
	 * An attribute may point to a string resource or hold literal text; getAttributeResourceValue
	 * returns the default 0 when it is not a resource reference.
	 */
	private String readXmlAttribute(XmlResourceParser xml, String name) {
		int resId = xml.getAttributeResourceValue(null, name, 0);
		if (resId == 0) {
			return xml.getAttributeValue(null, name);
		} else {
			return getString(resId);
		}
	}
	
	private Provider findProviderByDomain(String domain) {
		return findProvider(domain, null);
	}
	
	private Provider findProviderByLabel(String label) {
		return findProvider(null, label);
	}
		
	/**
	 * Scans the providers XML once and matches a provider element by domain or by label, ignoring
	 * case; the incoming element that follows fills in the templates, and the provider is returned
	 * at its end tag. Any exception, such as a malformed uri attribute, gives null.
	 */
	private Provider findProvider(String domain, String label) {			
		try {
			XmlResourceParser xml = getResources().getXml(R.xml.providers);
			int xmlEventType;
			Provider provider = null;
			while ((xmlEventType = xml.next()) != XmlResourceParser.END_DOCUMENT) {
				if (xmlEventType == XmlResourceParser.START_TAG
						&& "provider".equals(xml.getName())
						&& ((domain != null && domain.equalsIgnoreCase(readXmlAttribute(xml, "domain")))
								|| ((label != null && label.equalsIgnoreCase(readXmlAttribute(xml, "label")))))) {
					provider = new Provider();
					provider.id = readXmlAttribute(xml, "id");
					provider.label = readXmlAttribute(xml, "label");
					provider.domain = readXmlAttribute(xml, "domain");
				} else if (xmlEventType == XmlResourceParser.START_TAG
						&& "incoming".equals(xml.getName())
						&& provider != null) {
					provider.incomingUriTemplate = new URI(readXmlAttribute(xml, "uri"));
					provider.incomingUsernameTemplate = readXmlAttribute(xml, "username");
				} else if (xmlEventType == XmlResourceParser.END_TAG	
						&& "provider".equals(xml.getName())
						&& provider != null) {	
					return provider;
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}
	
	/**
	 * Keeps only the first label for each distinct incoming uri, so two providers sharing one
	 * server appear once; a parse failure returns the labels gathered so far.
	 */
	private List<CharSequence> getProviderLabels() {
		ArrayList<CharSequence> labels = CollectionHelper.newArrayList();
		List<String> urls = CollectionHelper.newArrayList();
		
		try {
			XmlResourceParser xml = getResources().getXml(R.xml.providers);
			int xmlEventType;
			
			String label = null; 
			while ((xmlEventType = xml.next()) != XmlResourceParser.END_DOCUMENT) {
				if (xmlEventType == XmlResourceParser.START_TAG
						&& "provider".equals(xml.getName())) {
					label = readXmlAttribute(xml, "label");
				} else if (xmlEventType == XmlResourceParser.START_TAG
						&& "incoming".equals(xml.getName())
						&& label != null) {
					String uri = readXmlAttribute(xml, "uri");
					if (!urls.contains(uri)) {
						labels.add(label);
						urls.add(uri);
					}
				}
			}
		} catch (Exception e) { }
		return labels;
	}

    /**
     * The position follows the mail_account_types array; it picks the port table and the visible
     * advanced sections, then puts the table's first port in the port field, which also re-runs
     * the button checks through the text watcher.
     */
    AdapterView.OnItemSelectedListener accountTypeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            accountTypeIndex = position;
            switch (position) {
                case 0:
                    ports = popPorts;
                    contentView.findViewById(R.id.imap_path_prefix_section).setVisibility(View.GONE);
                    contentView.findViewById(R.id.webdav_advanced_header).setVisibility(View.GONE);
                    contentView.findViewById(R.id.webdav_mailbox_alias_section).setVisibility(View.GONE);
                    contentView.findViewById(R.id.webdav_owa_path_section).setVisibility(View.GONE);
                    contentView.findViewById(R.id.webdav_auth_path_section).setVisibility(View.GONE);
                    break;
                case 1:
                    ports = imapPorts;
                    contentView.findViewById(R.id.imap_path_prefix_section).setVisibility(View.VISIBLE);
                    contentView.findViewById(R.id.webdav_advanced_header).setVisibility(View.GONE);
                    contentView.findViewById(R.id.webdav_mailbox_alias_section).setVisibility(View.GONE);
                    contentView.findViewById(R.id.webdav_owa_path_section).setVisibility(View.GONE);
                    contentView.findViewById(R.id.webdav_auth_path_section).setVisibility(View.GONE);
                    break;
                case 2:
                    ports = webdavPorts;
                    contentView.findViewById(R.id.imap_path_prefix_section).setVisibility(View.GONE);
                    contentView.findViewById(R.id.webdav_advanced_header).setVisibility(View.VISIBLE);
                    contentView.findViewById(R.id.webdav_mailbox_alias_section).setVisibility(View.VISIBLE);
                    contentView.findViewById(R.id.webdav_owa_path_section).setVisibility(View.VISIBLE);
                    contentView.findViewById(R.id.webdav_auth_path_section).setVisibility(View.VISIBLE);
                    break;
            }
            portField.setText(Integer.toString(ports[0]));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    /**
     * Choosing a security type overwrites the port field with the matching entry from the current
     * port table, replacing any port the user typed.
     */
    AdapterView.OnItemSelectedListener securityListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            portField.setText(Integer.toString(ports[position]));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };
}

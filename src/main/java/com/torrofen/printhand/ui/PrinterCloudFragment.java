/*
 * Lists the printers of a business cloud account and lets the user sign in, sign up, refresh, log
 * out and set up one of the listed printers. Credentials are read from the default shared
 * preferences into BusinessCredentials, filled in by the dialogs, and handed to
 * PrintHand.printService. The service reports back through the static PrinterSearchCallback, which
 * turns each event into a numbered message for messageHandler2 on the UI thread. That handler
 * fills the list, saves or clears the credentials and switches the buttons between their roles.
 * onCreateView must run before onActivityCreated, because it sets rootView2, printerList,
 * refreshButton and searchCallback, which the later steps use.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrofen.printhand.BaseSetupPrinterCallback;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.dialog.ConfirmDialog;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListUtils;
import com.torrofen.printservice.BusinessListener;
import com.torrofen.printservice.DiscoveredDevice;
import com.torrofen.printservice.DriverInfo;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.Printer;
import com.torrofen.printservice.PrinterOptionsListener;

import app.crash.CrashReporter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrinterCloudFragment extends PrinterDetailsFragment {
    /**
     * Built in onActivityCreated; dialogs change its fields directly, and they are written to
     * preferences only when the service reports success (message 2).
     */
    private BusinessCredentials credentials;

    private Button accountButton;
    private Button refreshButton;
    private View rootView2;
    /**
     * Set by startRegistration so that message 2 knows a sign-up just succeeded and should be
     * followed by a normal discovery with the new credentials.
     */
    private boolean awaitingAuth = false;
    /**
     * Server input of the sign-up dialog; kept as a field because the OK handler reads it.
     */
    private EditText serverField;
    protected ListView printerList;

    @Override
    protected void selectPrinter(int which) {
    }

    /**
     * In-memory copy of the four preference keys "BusinessUsername", "BusinessPassword",
     * "BusinessServer" and "BusinessUseSSL"; changes to the fields are not written back until
     * save().
     */
    private static class BusinessCredentials {
        private final SharedPreferences prefs;
        private String username;
        private String password;
        private String server;
        private boolean useSsl;

        BusinessCredentials(Context context) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            username = prefs.getString("BusinessUsername", defaultUsername());
            password = prefs.getString("BusinessPassword", defaultPassword());
            server = prefs.getString("BusinessServer", null);
            useSsl = prefs.getBoolean("BusinessUseSSL", false);
        }

        /**
         * usesDefaults returns false here, so this yields null and a missing preference leaves the
         * password null.
         */
        private String defaultPassword() {
            return usesDefaults() ? "" : null;
        }

        private String defaultUsername() {
            return usesDefaults() ? "" : null;
        }

        /**
         * apply() writes asynchronously, so a read straight from the preferences just after this
         * may still see the old values.
         */
        void save() {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("BusinessUsername", username);
            editor.putString("BusinessPassword", password);
            editor.putString("BusinessServer", server);
            editor.putBoolean("BusinessUseSSL", useSsl);
            editor.apply();
        }

        /**
         * Only the username and password count; a null or empty server still passes, and the
         * service is then called with a null server.
         */
        boolean isMissingCredentials() {
            if (username == null || username.length() == 0) return true;
            if (password == null || password.length() == 0) return true;
            return false;
        }

        /**
         * Resets the fields to the same values the constructor gives for absent keys, then deletes
         * the keys, so memory and storage agree after logout or an account error.
         */
        void clear() {
            username = defaultUsername();
            password = defaultPassword();
            server = null;
            useSsl = false;
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("BusinessUsername");
            editor.remove("BusinessPassword");
            editor.remove("BusinessServer");
            editor.remove("BusinessUseSSL");
            editor.apply();
        }

        boolean usesDefaults() {
            return false;
        }
    }

    // callback for search
    public static PrinterSearchCallback searchCallback;

    /**
     * Turns service events into handler codes: 0 printers found (obj is the list), 1 start, 2
     * finished OK, 3 finished with an error (obj is the OperationStage), 11 server diagnostics
     * (obj is the map).
     */
    public static class PrinterSearchCallback implements BusinessListener {
        /**
         * Replaced by each printerFound call; logout clears whatever list it holds at that moment.
         */
        private List<Printer> printers = ListUtils.newList();
        private Handler handler;

        public PrinterSearchCallback(Handler handler) {
            super();
            this.handler = handler;
        }

        @Override
        public void printerFound(List<Printer> printers) {
            this.printers = printers;
            Message msg = new Message();
            msg.what = 0;
            msg.obj = printers;
            handler.sendMessage(msg);
        }

        @Override
        public void start() {
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onComplete(OperationStage stage) {
            // Any stage other than OK, whatever it is, becomes code 3 and leads to the credentials
            // being cleared.
            if (stage == OperationStage.OK) {
                handler.sendEmptyMessage(2);
            } else {
                Message msg = new Message();
                msg.what = 3;
                msg.obj = stage;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onDiagnostics(Map info) {
            Message msg = new Message();
            msg.what = 11;
            msg.obj = info;
            handler.sendMessage(msg);
        }

        @Override
        public void onMessage(String mess) {

        }
    }

    /**
     * Server diagnostics from message 11, group id mapped to display name once the flag keys are
     * removed; the sign-up OK handler maps the chosen name back to its id.
     */
    private Map groups;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Relies on onCreateView having inflated rootView2 and found printerList and
        // refreshButton.
        activity = (ActivityBase) getActivity();
        credentials = new BusinessCredentials(activity);
        {
            ((TextView) rootView2.findViewById(R.id.text_account)).setText(credentials.username);
            accountButton = (Button) rootView2.findViewById(R.id.button_accounts);
            // With usesDefaults false the account button is always shown.
            if (credentials.usesDefaults()) {
                accountButton.setVisibility(View.GONE);
            } else {
                accountButton.setVisibility(View.VISIBLE);
            }
        }

        driverCallback = new BaseSetupPrinterCallback(messageHandler);

        // A new list and adapter are made only on a fresh start; after a restore the existing
        // printers and adapter from PrinterDetailsFragment are kept.
        if (savedInstanceState == null) {
            printers = ListUtils.newList();
            adapter = new PrinterListAdapter(activity, printers);
            printerList.setAdapter(adapter);
        }

        // Stored credentials start a discovery straight away and show Log out; without them the
        // buttons become Sign in and Sign up.
        if (!credentials.isMissingCredentials()) {
            setupLogoutButton();
            showEditDescriptionDialog();
        } else {
            setupSignInButton();
            setupSignUpButton();
        }
    }

    private void setupSignUpButton() {
        // refreshButton doubles as the Sign up button until a login succeeds, when
        // setupRefreshButton gives it back its Refresh role.
        refreshButton.setEnabled(true);
        refreshButton.setText(R.string.label_sign_up);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignUpDialog();
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // With no container nothing is inflated and rootView2 stays null.
        if (container == null) {
            return null;
        }

        rootView2 = inflater.inflate(
                R.layout.fragment_printer_details_cloud, container, false);

        printerList = (ListView) rootView2.findViewById(android.R.id.list);
        printerList.setOnItemClickListener(itemClickListener2);
        printerList.setOnItemLongClickListener(itemLongClickListener);

        wizardMode = isWizardMode();
        // The wizard layout uses the bottom button and panels and hides the top panel; otherwise
        // the top refresh button is used.
        if (wizardMode) {
            refreshButton = (Button) rootView2.findViewById(R.id.button_refresh_bottom);
            rootView2.findViewById(R.id.text_account_panel).setVisibility(View.VISIBLE);
            rootView2.findViewById(R.id.top_panel).setVisibility(View.GONE);
            rootView2.findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
        } else {
            refreshButton = (Button) rootView2.findViewById(R.id.button_refresh);
        }

        searchCallback = new PrinterSearchCallback(messageHandler2);

        return rootView2;
    }

    private void showSignInDialog() {
        View content = getLayoutInflater(getArguments()).inflate(R.layout.dialog_fragment_auth_business, null);
        final EditText loginField = (EditText) content.findViewById(R.id.auth_login);
        final EditText passwordField = (EditText) content.findViewById(R.id.auth_password);
        final EditText serverInput = (EditText) content.findViewById(R.id.auth_server);
        final CheckBox sslBox = (CheckBox) content.findViewById(R.id.checkbox_ssl);
        serverInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String server = s.toString().toLowerCase();
                if (server.startsWith("https://")) {
                    sslBox.setVisibility(View.GONE);
                } else {
                    sslBox.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_logo)
                .setView(content)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Values go into memory only; message 2 saves them after a successful
                        // login, message 3 clears them after a failed one.
                        credentials.username = loginField.getText().toString();
                        credentials.password = passwordField.getText().toString();
                        credentials.server = serverInput.getText().toString();
                        credentials.useSsl = sslBox.isChecked();
                        showEditDescriptionDialog();
                        // Shows Log out at once, before the service replies; an error reply
                        // switches back to Sign in.
                        setupLogoutButton();
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();

        dialog.show();
    }

    private void showNoPrintersDialog() {
        // Skipped in wizard mode, and when the fragment is detached, since the resources and
        // activity would not be usable.
        if (isWizardMode() || !isAdded()) {
            return;
        }
        String title = getResources().getString(R.string.label_no_printers_found);
        ConfirmDialog dialog = new ConfirmDialog(activity, title, R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }, 0);
        dialog.show();
    }

    private void showSignUpDialog() {
        View content = getLayoutInflater(getArguments()).inflate(R.layout.dialog_fragment_business_signup, null);
        final EditText nameField = (EditText) content.findViewById(R.id.auth_name);
        final EditText passwordField = (EditText) content.findViewById(R.id.auth_password);
        final CheckBox sslBox = (CheckBox) content.findViewById(R.id.checkbox_ssl);
        groupSpinner = (Spinner) content.findViewById(R.id.auth_groups);
        groupSpinner.setEnabled(true);
        serverField = (EditText) content.findViewById(R.id.auth_server);
        // Each edit of the server text starts a server lookup with the current text and SSL box;
        // its diagnostics come back as message 11 and fill the group spinner.
        serverField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String server = s.toString().toLowerCase();
                if (server.startsWith("https://")) {
                    sslBox.setVisibility(View.GONE);
                } else {
                    sslBox.setVisibility(View.VISIBLE);
                }

                PrintHand.printService.createBusinessDiscover(String.valueOf(s), sslBox.isChecked(), searchCallback);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        final EditText emailField = (EditText) content.findViewById(R.id.auth_email);
        final EditText nickField = (EditText) content.findViewById(R.id.auth_nick);
        final EditText phoneField = (EditText) content.findViewById(R.id.auth_phone);
        final EditText countryField = (EditText) content.findViewById(R.id.auth_country);
        final EditText zipField = (EditText) content.findViewById(R.id.auth_zip);
        final EditText addressField = (EditText) content.findViewById(R.id.auth_address);
        final EditText stateField = (EditText) content.findViewById(R.id.auth_state);
        final EditText cityField = (EditText) content.findViewById(R.id.auth_city);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setIcon(R.drawable.ic_logo)
                .setView(content)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String userName = nameField.getText().toString();
                        String passw = passwordField.getText().toString();
                        String server = serverField.getText().toString();
                        String nick = nickField.getText().toString();
                        String email = emailField.getText().toString();
                        String phone = phoneField.getText().toString();
                        String country = countryField.getText().toString();
                        String zip = zipField.getText().toString();
                        String address = addressField.getText().toString();
                        String state = stateField.getText().toString();
                        String city = cityField.getText().toString();
                        boolean ssl = sslBox.isChecked();
                        boolean sandbox = false;
                        String srv;
                        if (server == null || server.equals("")) {
                            srv = "https://portal.cloud-office.example/paService.asmx";
                        } else {
                            if ( !renamePrinter(server) ) {
                                srv = "https://portal.cloud-office.example/paService.asmx";
                                sandbox = true;
                            } else {
                                srv = server.toLowerCase();
                                if (!srv.startsWith("http://") && !srv.startsWith("https://")) {
                                    srv = "http://" + srv;
                                }
                                if (!srv.endsWith("/paservice.asmx")) {
                                    srv += "/paservice.asmx";
                                }
                            }
                        }

                        if (ssl) {
                            srv = srv.replace("http://", "https://");
                        }

                        String groupID = "";

                        // The loop runs only once message 11 has filled the spinner, which also
                        // set groups; with no groups the id stays "". If several groups share the
                        // chosen name, the last match in iteration order wins.
                        if (groupSpinner != null) {
                            if (groupSpinner.getAdapter() != null && groupSpinner.getAdapter().getCount() > 0) {
                                for (Object o : groups.entrySet()) {
                                    Map.Entry pair = (Map.Entry) o;
                                    if (groupSpinner.getSelectedItem().equals(pair.getValue())) {
                                        groupID = String.valueOf(pair.getKey());
                                    }
                                }
                            }
                        }
                        startRegistration(userName, passw, srv, sandbox, email, groupID, nick, phone, country, zip, address, state, city);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();

        dialog.show();
    }

    // checks whether the text is a valid web URL
    public static boolean renamePrinter(String checkedUrl){
        Pattern p = Patterns.WEB_URL;
        Matcher m = p.matcher(checkedUrl);
        return m.matches();
    }

    /**
     * Starts a login-and-discovery with the stored credentials and shows a progress message, or
     * falls back to the sign-in dialog when username or password is missing.
     */
    private void showEditDescriptionDialog() {
        if (!credentials.isMissingCredentials()) {
            credentials.useSsl = credentials.useSsl || (credentials.server != null && credentials.server.toLowerCase().startsWith("https://"));

            activity.showProgressMessage(
                    getResources().getString(R.string.label_processing));

            PrintHand.printService.discoverBusiness(credentials.username, credentials.password, credentials.server, credentials.useSsl, searchCallback);
        } else {
            showSignInDialog();
        }
    }

    private void setupSignInButton() {
        // usesDefaults is false, so the refresh button becomes Sign up here.
        if (credentials.usesDefaults()) {
            setupRefreshButton();
        } else {
            setupSignUpButton();
        }
        accountButton.setText(R.string.label_sign_in);
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignInDialog();
            }
        });
    }

    /**
     * Puts both buttons into the logged-in state: refresh runs discovery again, the account button
     * logs out.
     */
    private void setupLogoutButton() {
        setupRefreshButton();
        accountButton.setText(R.string.button_logout);
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buttons, list and stored credentials are all reset, so the next sign-in begins
                // from empty preferences.
                setupSignInButton();

                loadPrinters();
                searchCallback.printers.clear();
                adapter.notifyDataSetChanged();

                credentials.clear();
            }
        });
    }

    private void setupRefreshButton() {
        refreshButton.setEnabled(true);
        refreshButton.setText(R.string.label_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDescriptionDialog();
            }
        });
    }

    private void startRegistration(String userName, String passw, String server, boolean sandbox, String email, String groupID, String nick, String phone, String country, String zip, String address, String state, String city) {
        // Missing name or password reopens the sign-up form instead of calling the service.
        if (userName == null || passw == null) {
            showSignUpDialog();
        } else {
            awaitingAuth = true;
            activity.showProgressMessage(getResources().getString(R.string.label_processing));
            credentials.username = email;
            credentials.password = passw;
            credentials.server = server;
            PrintHand.printService.discoverBusinessDetailed(userName, passw, server, sandbox, email, groupID, nick, phone, country, zip, address, state, city, searchCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // In wizard mode each resume without a username and password prompts for sign-in again.
        if (wizardMode && credentials.isMissingCredentials()) {
            showSignInDialog();
        }
    }

    protected final AdapterView.OnItemClickListener itemClickListener2 = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            PrinterCloudFragment.this.onPrinterClick((ListView) parent, view, position, id);
        }
    };

    @Override
    public void onPrinterClick(ListView l, View v, int position, long id) {
        // The tapped printer goes into static ActivityPrinter fields, which other screens read and
        // which message 6 passes to the setup call.
        Printer printer = printers.get(position);

        ActivityPrinter.selectedPrinter = printers.get(position);
        PrintHand.printService.loadPrinterOptions(printer, new PrinterOptionsListener() {
            @Override
            public void start() {
            }

            @Override
            public void onOptionsLoaded(LinkedHashMap<DiscoveredDevice, List<DriverInfo>> devices) {
                // Picks the printer's first device and that device's first driver; an empty device
                // or driver list, or a device missing from the map, would throw inside the
                // listener.
                ActivityPrinter.selectedDevice = ActivityPrinter.selectedPrinter.getDevices().get(0);
                ActivityPrinter.selectedDriver = devices.get(ActivityPrinter.selectedDevice).get(0);
                // Setup is handed to the UI handler as message 6 instead of running inside the
                // options callback.
                messageHandler2.sendEmptyMessage(6);
            }
        });
        adapter.notifyDataSetChanged();
    }

    /**
     * Set by showSignUpDialog and updated by message 11, so it always refers to the most recently
     * opened sign-up form.
     */
    private Spinner groupSpinner;

    private Handler messageHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // printer found
                {
                    try {
                        loadPrinters();
                        // The found printers are added to the list the adapter shows, after
                        // loadPrinters has run.
                        printers.addAll((List<Printer>) msg.obj);
                        adapter.notifyDataSetChanged();
                        if (wizardMode) {
                            // In wizard mode the list is resized to its content 100 ms later,
                            // after the adapter change has been posted.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DeviceUtils.setListViewHeightToContent((ListView) rootView2.findViewById(android.R.id.list));
                                }
                            }, 100);
                        }
                    } catch (Exception e) {
                        CrashReporter.reportException(e);
                    }
                    break;
                }
                case 1: // start
                {
                    try {
                        loadPrinters();
                        adapter.notifyDataSetChanged();
                        if (wizardMode) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DeviceUtils.setListViewHeightToContent((ListView) rootView2.findViewById(android.R.id.list));
                                }
                            }, 100);
                        }
                    } catch (Exception e) {
                        CrashReporter.reportException(e);
                    }
                    break;
                }
                case 2: // account ok
                {
                    try {
                        credentials.save();
                        activity.dismissProgress();
                        setupLogoutButton();
                        // After a sign-up, discovery is started again with the saved credentials;
                        // after a plain login an empty result shows the no-printers dialog.
                        if (awaitingAuth) {
                            awaitingAuth = false;
                            showEditDescriptionDialog();
                        } else {
                            awaitingAuth = false;
                            if (printers.size() == 0) {
                                showNoPrintersDialog();
                            }
                        }
                    } catch (Exception e) {
                        CrashReporter.reportException(e);
                    }

                    // Reset again here so that an exception above cannot leave the registration
                    // flag set.
                    awaitingAuth = false;
                    break;
                }

                case 3: // account error
                {
                    awaitingAuth = false;
                    try {
                        // Any failed stage drops the credentials from memory and preferences
                        // before the error is shown, so a rejected login is not kept.
                        credentials.clear();
                        setupSignInButton();
                        activity.handlePrintError((OperationStage) msg.obj);
                    } catch (Exception e) {
                        CrashReporter.reportException(e);
                    }

                    break;
                }
                case 6: // driver chosen, set up the selected printer
                {
                    try {
                        activity.showProgressMessage(getResources().getString(R.string.label_processing));
                        PrintHand.printService.setupPrinter(ActivityPrinter.selectedPrinter, ActivityPrinter.selectedDevice, ActivityPrinter.selectedDriver, false,
                                driverCallback);
                    } catch (Exception e) {
                        CrashReporter.reportException(e);
                    }
                    break;
                }
                case 10:
                    activity.showProgressMessage(getResources().getString(R.string.label_processing));
                    break;
                case 11: // server info with registration groups
                    groups = (Map) msg.obj;
                    // The flag value is turned into text and parsed, so only "true" in any case
                    // enables groups; when it is off the spinner keeps its previous entries.
                    if (Boolean.valueOf(String.valueOf(groups.get("allow-registration")))) {
                        groupSpinner.setEnabled(true);
                        // Both flag keys are removed so that only group entries remain; the
                        // spinner lists their values in the map's key order.
                        groups.remove("allow-registration");
                        groups.remove("allow-ssl");
                        Set groupKeys = groups.keySet();
                        String[] groupsStr = new String[groupKeys.size()];
                        int count = 0;
                        for (Object key : groupKeys) {
                            groupsStr[count] = String.valueOf(groups.get(key));
                            count++;
                        }
                        final ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_item, groupsStr);
                        groupSpinner.setAdapter(adapter);
                    }
                    // The progress message is dismissed even when registration is not allowed.
                    activity.dismissProgress();
                    break;
            }
        }
    };
}

/*
 * Shows the business-account printer list, with sign-in, sign-up and logout, and sets up a printer
 * the user picks from that list. Credentials are stored in default SharedPreferences under four
 * Business* keys and loaded in onActivityCreated, which either starts discovery or shows the
 * sign-in/sign-up buttons. Every PrintHand.printersManager request reports through the static
 * DiscoverBusinessCallback. That callback posts numbered messages to the fragment's Handler, and
 * the Handler updates the list, saves or clears credentials and shows dialogs. A boolean signUp
 * flag links a finished registration to an automatic second discovery with the new credentials.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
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

import com.torrofen.UEH;
import com.torrofen.printhand.BaseSetupPrinterCallback;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.dialog.AlertDialogBuilder;
import com.torrofen.printhand.ui.widget.PrinterAdapter;
import com.torrofen.printhand.util.Lists;
import com.torrofen.printhand.util.UIUtils;
import com.torrofen.printservice.IDiscoverBusinessCallback;
import com.torrofen.printservice.IDriverHandle;
import com.torrofen.printservice.IFindDriversCallback;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.ITransportType;
import com.torrofen.printservice.Result;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragmentPrinterDetailsBusiness extends FragmentPrinterDetails {

	/**
	 * Message codes shared by DiscoverBusinessCallback, which sends them, and handler, which
	 * switches on them. The values must stay distinct.
	 */
	private static final int MESSAGE_PRINTERS_FOUND 		= 0;
	private static final int MESSAGE_START 					= 1;
	private static final int MESSAGE_FINISH 				= 2;
	private static final int MESSAGE_ERROR 					= 3;
	private static final int MESSAGE_SETUP_PRINTER   		= 6;
	private static final int MESSAGE_START_DISCOVER_GROUPS	= 10;
	private static final int MESSAGE_STOP_DISCOVER_GROUPS	= 11;
	
	private SharedPreferences prefs;
	private View root;
	
	private Button button_accounts;
	private Button button_refresh;
	private Spinner authGroups;
	
	protected ListView listView;
	
	/**
	 * Server configuration from groupsReceived. After the two flag entries are removed, it maps
	 * group id keys to the display names shown in authGroups.
	 */
	private Map groups;
	
	/**
	 * Current credentials. They are written to preferences only when discovery finishes with
	 * Result.OK, and cleared on logout or on an error.
	 */
	private String login, password, server;
	private boolean use_ssl;
	private EditText serverEdit;
	
	
	/**
	 * Static, and replaced with a new instance bound to this fragment's handler each time
	 * onCreateView runs. Logout empties the list it holds.
	 */
	public static DiscoverBusinessCallback discoverCallback;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// When there is no container, no view is built. onActivityCreated then sees getView() ==
		// null and skips all setup.
		if (container == null) {
			return null;
		}
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		}
		root = inflater.inflate(R.layout.fragment_printer_details_cloud, container, false);
		listView = (ListView)root.findViewById(android.R.id.list);
		listView.setOnItemClickListener(mOnClickListener);
		listView.setOnItemLongClickListener(mOnLongClickListener);
		
		isWizard = isWizard();
		// Wizard mode uses the bottom refresh button, hides the top panel and shows the account
		// panel with the current login.
		if (isWizard) {
			button_refresh = (Button)root.findViewById(R.id.button_refresh_bottom);
			root.findViewById(R.id.text_account_panel).setVisibility(View.VISIBLE);
			((TextView)root.findViewById(R.id.text_account)).setText(login);
			root.findViewById(R.id.top_panel).setVisibility(View.GONE);
			root.findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
		} else {
			button_refresh = (Button)root.findViewById(R.id.button_refresh);
		}
		
		discoverCallback = new DiscoverBusinessCallback(handler);
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (ActivityBase) getActivity();
		
		// Preferences are loaded again here because onCreateView may have returned early, before
		// it set prefs.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		if (getView() == null) {
			return;
		}
		button_accounts = (Button)root.findViewById(R.id.button_accounts);
		setupPrinterCallback = new BaseSetupPrinterCallback(setupPrinterHandler);
		if (printerList == null) {
			printerList = Lists.newArrayList();
		}
		adapter = new PrinterAdapter(mActivity, printerList);
		listView.setAdapter(adapter);
		
		login = getLogin();
		password = getPassword();
		server = getServer();
		use_ssl = getUseSsl();
		
		// Only a full set of saved username, password and server counts as signed in. Discovery
		// then starts at once, and the refresh button becomes a refresh action. Any missing value
		// leaves the sign-in and sign-up buttons.
		if (login != null && password != null && server != null) {
			setLogout();
			refresh(login, password, server, use_ssl);
		} else {
			setLogin();
			setSignUp();
		}
	}
		
	private void setRefresh() {
		button_refresh.setEnabled(true);
		button_refresh.setText(R.string.label_refresh);
		button_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh(login, password, server, use_ssl);
			}
		});
	}
	
	private void setSignUp() {
		button_refresh.setEnabled(true);
		button_refresh.setText(R.string.label_sign_up);
		button_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSignUpDialog();
			}
		});
	}
	
	private void setLogin() {
		// Signing out also turns the refresh button back into a sign-up button, so both buttons
		// change together.
		setSignUp();
		button_accounts.setText(R.string.label_sign_in);
		button_accounts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAuthDialog();
			}
		});
	}
	
	private void setLogout() {
		setRefresh();
		button_accounts.setText(R.string.button_logout);
		button_accounts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout resets the buttons, empties the shown list and the callback's last list,
				// deletes all four preference keys and nulls the fields. The next
				// onActivityCreated therefore lands in the signed-out branch.
				setLogin();
				printerListClear();
				discoverCallback.listPrinters.clear();
				adapter.notifyDataSetChanged();
				SharedPreferences.Editor edit = prefs.edit();
				edit.remove("BusinessUsername");
				edit.remove("BusinessPassword");
				edit.remove("BusinessServer");
				edit.remove("BusinessUseSSL");
				edit.commit();
				FragmentPrinterDetailsBusiness.this.login = null;
				FragmentPrinterDetailsBusiness.this.password = null;
				FragmentPrinterDetailsBusiness.this.server = null;
				FragmentPrinterDetailsBusiness.this.use_ssl = false;
			}
		});
	}

		
	@Override
	public void onResume() {
		super.onResume();
		// In the wizard, a missing or empty login, password or server opens the sign-in dialog
		// each time the fragment resumes.
		if (isWizard && (login == null || login.equals("") || password == null || password.equals("") || server == null || server.equals(""))) {
			showAuthDialog();
		}
	}
	
	private String getLogin() {
		return prefs.getString("BusinessUsername", null);
	}
	
	private String getPassword() {
		return prefs.getString("BusinessPassword", null);
	}
	
	private String getServer() {
		return prefs.getString("BusinessServer", null);
	}
	
	private boolean getUseSsl() {
		return prefs.getBoolean("BusinessUseSSL", false);
	}
	
	private void refresh(String login, String password, String server, boolean use_ssl) {
		if (login != null && password != null) {
			this.login = login;
			this.password = password;
			this.server = server;
			this.use_ssl = use_ssl || server.toLowerCase().startsWith("https://");
			// The status dialog stays up until MESSAGE_FINISH stops it.
			mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
			PrintHand.printersManager.startDiscoverBusiness(login, password, server, use_ssl, discoverCallback);
		} else {
			showAuthDialog();
		}
	}
	
	/**
	 * Check email
	 * 
	 * @param email
	 *            email to be checked
	 * @return true if format is valid
	 * */
	
	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	public static boolean isUrlValid(String url) {
		boolean isValid = false;

		// The whole string must match Patterns.WEB_URL, not just a part of it.
		Matcher matcher = Patterns.WEB_URL.matcher(url);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	
	private void signUp(String name, String password, String server, boolean accessKey, String email, String groupId, String nick,
			String phone, String country, String zip, String address, String state, String city,
			boolean disableSslValidation) {
		// The email, not the name, becomes the login. MESSAGE_FINISH therefore saves the email as
		// the username and uses it for the discovery that follows.
		if (name != null && password != null) {
			// Set before the request, so MESSAGE_FINISH knows this completion came from a
			// registration.
			signUp = true;
			mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
			login = email;
			this.password = password;
			this.server = server;
			PrintHand.printersManager.startDiscoverBusinessSignUp(name, password,  server, accessKey, email, groupId, nick,
					phone, country, zip, address, state, city, discoverCallback, disableSslValidation);
		} else {
			showSignUpDialog();
		}
	}

	private boolean signUp = false;

	private void showSignUpDialog() {
		View view = null;
		int titleRes = -1;
		
		
		view = getLayoutInflater(getArguments()).inflate(
				R.layout.dialog_fragment_business_signup, null);
		
		final EditText name = (EditText) view.findViewById(R.id.auth_name);
		final EditText password = (EditText) view.findViewById(R.id.auth_password);
		final CheckBox use_ssl = (CheckBox) view.findViewById(R.id.checkbox_ssl);
		authGroups = (Spinner) view.findViewById(R.id.auth_groups);
		authGroups.setEnabled(true);
		serverEdit = (EditText) view.findViewById(R.id.auth_server);
		serverEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.toString().toLowerCase().startsWith("https://")) {
					use_ssl.setVisibility(View.GONE);
				} else {
					use_ssl.setVisibility(View.VISIBLE);
				}
				PrintHand.printersManager.startDiscoverBusinessServerConfig(String.valueOf(s), use_ssl.isChecked(), discoverCallback);
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		
		final EditText email = (EditText) view.findViewById(R.id.auth_email);
		final EditText nick = (EditText) view.findViewById(R.id.auth_nick);
		final EditText phone = (EditText) view.findViewById(R.id.auth_phone);
		final EditText country = (EditText) view.findViewById(R.id.auth_country);
		final EditText zip = (EditText) view.findViewById(R.id.auth_zip);
		final EditText address = (EditText) view.findViewById(R.id.auth_address);
		final EditText state = (EditText) view.findViewById(R.id.auth_state);
		final EditText city = (EditText) view.findViewById(R.id.auth_city);
		
		// The title depends on two PrintHand flags, with is_hm checked before is_h2p.
		titleRes = PrintHand.is_hm ? R.string.app_name_hm : PrintHand.is_h2p ? R.string.app_name_h2p : R.string.app_name;

		new AlertDialog.Builder(getActivity())
				.setTitle(titleRes)
				.setIcon(R.drawable.ic_logo)
				.setView(view)
				.setPositiveButton(
						R.string.button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String name_str = name.getText().toString();
								String password_str = password.getText()
										.toString();
								String server_str = serverEdit.getText().toString();
								String nick_str = nick.getText().toString();
								String email_str = email.getText().toString();
								String phone_str = phone.getText().toString();
								String country_str = country.getText().toString();
								String zip_str = zip.getText().toString();
								String address_str = address.getText().toString();
								String state_str = state.getText().toString();
								String city_str = city.getText().toString();
								boolean useSsl = use_ssl.isChecked();
								boolean accessKey = false;
								
								// An empty server or a text that is not a URL falls back to the default server
								if (server_str == null || server_str.equals("")) {
									server_str = "http://server.example/paService.asmx";
								} else {
									if (isUrlValid(server_str)) {
										server_str = server_str.toLowerCase();
										if (!server_str.startsWith("http://") && !server_str.startsWith("https://")) {
											server_str = "http://" + server_str;
										}
										if (!server_str.endsWith("/paservice.asmx")) {
											server_str += "/paservice.asmx";
										}
									} else {
										accessKey = true;
										server_str = "http://server.example/paService.asmx";
									}
								}
								// Validation is turned off only when the SSL box is unchecked and
								// the URL is not https. This is decided before the scheme is
								// rewritten below.
								boolean disableSslValidation = false;
								if (!useSsl && !server_str.startsWith("https://")) {
									disableSslValidation = true;
								}
								if (useSsl) {
									server_str = server_str.replace("http://", "https://");
								}
								String groupId = "";
								// The group id is the key whose name equals the spinner selection.
								// If several names match, the last one in iteration order wins,
								// and with no groups an empty id is sent.
								if (authGroups != null && authGroups.getAdapter() != null && authGroups.getAdapter().getCount() > 0) {
									Set set = groups.entrySet();
									Iterator i = set.iterator();
									while (i.hasNext()) {
										Map.Entry me = (Map.Entry) i.next();
										if (authGroups.getSelectedItem().equals(me.getValue())) {
											groupId = String.valueOf(me.getKey());
										}
									}
								}
								
								signUp(name_str, password_str, server_str, accessKey, email_str, groupId, nick_str,
										phone_str, country_str, zip_str, address_str, state_str, city_str,
										disableSslValidation);
							}
						})
				.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).create().show();
	}
	
	
	private void showAuthDialog() {
		View view = null;
		int titleRes = -1;
		
		view = getLayoutInflater(getArguments())
				.inflate(R.layout.dialog_fragment_auth_business, null);
		final EditText username = (EditText) view.findViewById(R.id.auth_login);
		final EditText password = (EditText) view
				.findViewById(R.id.auth_password);
		final EditText server = (EditText) view
				.findViewById(R.id.auth_server);
		final CheckBox ssl = (CheckBox) view
				.findViewById(R.id.checkbox_ssl);
		
		server.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.toString().toLowerCase().startsWith("https://")) {
					ssl.setVisibility(View.GONE);
				} else {
					ssl.setVisibility(View.VISIBLE);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		titleRes = PrintHand.is_hm ? R.string.app_name_hm : PrintHand.is_h2p ? R.string.app_name_h2p : R.string.app_name;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(titleRes)
				.setIcon(R.drawable.ic_logo)
				.setView(view)
				.setPositiveButton(
						R.string.button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String username_str = username.getText()
										.toString();
								String password_str = password.getText()
										.toString();
								String server_str = server.getText().toString();
								boolean use_ssl = ssl.isChecked();
								
								refresh(username_str, password_str, server_str, use_ssl);
								
								// The buttons switch to logout mode before discovery replies. If
								// it fails, MESSAGE_ERROR switches them back to sign-in.
								setLogout();
							}
						})
				.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		AlertDialog dialog = builder.create();

		dialog.show();
	}
	
	private void showNoPrintersDialog() {
		// The no-printers notice appears only outside the wizard and while the fragment is
		// visible.
		if (!isWizard()) {
			if (isVisible()) {
				new AlertDialogBuilder(mActivity, getResources().getString(
						R.string.label_no_printers_found), R.string.button_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}, 0).show();
			}
		}
	}

	@Override
	public void onListItemClick(final ListView l, final View v, final int position,
			final long id) {
		// The chosen printer is also stored in static ActivityPrinter fields, which
		// MESSAGE_SETUP_PRINTER later reads.
		final IPrinter printer = printerList.get(position);
		ActivityPrinter.printer = printerList.get(position);

		PrintHand.printersManager.findDrivers(printer,
				new IFindDriversCallback() {

					@Override
					public void finish(
							LinkedHashMap<ITransportType, List<IDriverHandle>> driverHandles) {
						// The first transport type of the printer and the first driver for it
						// become the defaults. This requires at least one of each.
						ActivityPrinter.defaultTransportType = ActivityPrinter.printer.getTransportTypeList().get(0);
						ActivityPrinter.defaultDriverHandle = driverHandles.get(ActivityPrinter.defaultTransportType).get(0);
						// Setup is not started from this callback. It goes through the handler,
						// which runs MESSAGE_SETUP_PRINTER on the handler's looper.
						handler.sendEmptyMessage(MESSAGE_SETUP_PRINTER);
					}

					@Override
					public void start() {
					}
				});

		adapter.notifyDataSetChanged();
	}
	
	protected final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			onListItemClick((ListView) parent, v, position, id);
		}
	};
	
	/**
	 * Created when the fragment is constructed, so messages run on that thread's looper, one at a
	 * time, in the order they were sent.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_PRINTERS_FOUND:
				try {
					// The shown list's contents are replaced with the found printers. In the
					// wizard, the list height is recomputed from its rows after a 100 ms delay.
					printerListClear();
					printerList.addAll((List)msg.obj);
					adapter.notifyDataSetChanged();
					
					if (isWizard) {
						postDelayed(new Runnable() {
							public void run() {
			            		UIUtils.setListViewHeightBasedOnChildren((ListView)root.findViewById(android.R.id.list));
			            	}
			            }, 100);
					}
				} catch (Exception e) {
					// Exceptions in each case are passed to UEH.reportThrowable instead of
					// propagating out of handleMessage.
					UEH.reportThrowable(e);
				}
				break;
			case MESSAGE_ERROR:
				// A failed request ends any registration in progress, forgets the login and
				// password, removes every saved credential, restores the sign-in buttons and shows
				// the Result.
				signUp = false;
				try {
					login = null;
					password = null;
					SharedPreferences.Editor edit = prefs.edit();
					edit.remove("BusinessUsername");
					edit.remove("BusinessPassword");
					edit.remove("BusinessServer");
					edit.remove("BusinessUseSSL");
					edit.commit();
					setLogin();
					mActivity.showErrorDialog((Result)msg.obj);
				} catch (Exception e) {
					UEH.reportThrowable(e);
				}
				break;
			case MESSAGE_START:
				try {
					// A new discovery empties the shown list before any printerFound results
					// arrive.
					printerListClear();
					adapter.notifyDataSetChanged();
					if (isWizard) {
						postDelayed(new Runnable() {
							public void run() {
			            		UIUtils.setListViewHeightBasedOnChildren((ListView)root.findViewById(android.R.id.list));
			            	}
			            }, 100);
					}
					
				} catch (Exception e) {
					UEH.reportThrowable(e);
				}
				break;
			case MESSAGE_FINISH:
				try {
					// Success saves the current fields, including the email stored as login after
					// a sign-up.
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("BusinessUsername", login);
					edit.putString("BusinessPassword", password);
					edit.putString("BusinessServer", server);
					edit.putBoolean("BusinessUseSSL", use_ssl);
					edit.commit();
					mActivity.stopStatusDialog();
					setLogout();
					// After a registration, discovery runs again with the new credentials.
					// Otherwise an empty result shows the no-printers notice.
					if (signUp) {
						signUp = false;
						refresh(login, password, server, use_ssl);
					} else if (printerList.size() == 0) {
						if (!signUp) {
							showNoPrintersDialog();
						}
						signUp = false;
					}
				} catch (Exception e) {
					UEH.reportThrowable(e);
				}
				// The flag is cleared even when the block above threw.
				signUp = false;
				break;
			case MESSAGE_SETUP_PRINTER:
				try {
					mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
					PrintHand.printersManager.setup(ActivityPrinter.printer, ActivityPrinter.defaultDriverHandle, ActivityPrinter.defaultTransportType, false, setupPrinterCallback);
				} catch (Exception e) {
					UEH.reportThrowable(e);
				}
				break;
			case MESSAGE_START_DISCOVER_GROUPS:
				mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
				break;
			case MESSAGE_STOP_DISCOVER_GROUPS:
				groups = (Map)msg.obj;
				// A missing flag reads as the string "null" and so as false. Only a value whose
				// text is "true", in any case, allows registration.
				boolean allowReg = Boolean.valueOf(String.valueOf(groups.get("allow-registration")));
				if (allowReg) {
					authGroups.setEnabled(true);
					// The two flag entries are removed, so only group entries fill the spinner, in
					// the map's key order. The status dialog closes whether or not registration is
					// allowed.
					groups.remove("allow-registration");
					groups.remove("allow-ssl");
					Set set = groups.keySet();
					String[] arraySpinner = new String[set.size()];
					Iterator i = set.iterator();
					int j = 0;
					while (i.hasNext()) {
						Object key = i.next();
						String value = String.valueOf(groups.get(key));
						arraySpinner[j++] = value;
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							mActivity, android.R.layout.simple_spinner_item,
							arraySpinner);
					authGroups.setAdapter(adapter);
				}
				mActivity.stopStatusDialog();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Turns discovery, sign-up and server-config callbacks into messages for the handler it was
	 * given. It keeps the last found list so logout can clear it.
	 */
	public static class DiscoverBusinessCallback implements IDiscoverBusinessCallback {

		private List<IPrinter> listPrinters = Lists.newArrayList();
		private Handler handler;
		
		public DiscoverBusinessCallback(Handler handler) {
			this.handler = handler;
		}
		
		public List<IPrinter> getPrinterList() {
			return listPrinters;
		}
		
		@Override
		public void finish(Result result) {
			// Result.OK maps to MESSAGE_FINISH. Any other result is sent with MESSAGE_ERROR, which
			// shows it.
			if (result == Result.OK) {
				handler.sendEmptyMessage(MESSAGE_FINISH);
			} else {
				Message msg = new Message();
				msg.what = MESSAGE_ERROR;
				msg.obj = result;
				handler.sendMessage(msg);
			}
		}

		@Override
		public void printerFound(List<IPrinter> listPrinters) {
			// This keeps a reference to the reported list, and the same object goes out in the
			// message. The handler copies its elements into printerList.
			this.listPrinters = listPrinters;
			Message msg = new Message();
			msg.what = MESSAGE_PRINTERS_FOUND;
			msg.obj = listPrinters;
			handler.sendMessage(msg);
		}

		@Override
		public void refreshToken(String token) {}

		@Override
		public void start() {
			handler.sendEmptyMessage(MESSAGE_START);
		}

		@Override
		public void groupsReceived(Map groups) {
			Message msg = new Message();
			msg.what = MESSAGE_STOP_DISCOVER_GROUPS;
			msg.obj = groups;
			handler.sendMessage(msg);
		}
		
	}
	
}

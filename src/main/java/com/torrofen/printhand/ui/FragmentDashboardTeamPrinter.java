/*
 * Builds the team-printing dashboard panel: sign-in and sign-up controls, buttons that open the
 * spot console, print jobs and the user's printers, and a list of printer views whose visibility
 * follows the login state. Login state comes from the shared AccountManager, is cached in loggedIn
 * when the view is created, and is updated by logout, sign-in, sign-up and spot-console results
 * through onLoginResult. When the host layout shows a details pane, showType marks the chosen
 * printer view and hands a new DetailsFragment for that type to the pane. Token and account calls
 * finish off the caller's path and return to views through host.runOnUiThread.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.widget.CheckablePrinterView;
import com.torrofen.printhand.util.PrinterListUtils;
import com.torrofen.printhand.util.account.AccountManager;
import com.torrofen.printhand.util.account.AuthCallback;
import com.torrofen.printhand.util.account.error.ServerError;
import com.torrofen.printhand.util.account.location.CoordinatesListener;

import java.util.ArrayList;

public class FragmentDashboardTeamPrinter extends Fragment {

	private AccountManager accountManager;
	private ViewGroup rootView;
	private Button spotButton;
	private Button printJobsButton;
	private Button myPrintersButton;
	private Button signInButton;
	private Button signUpButton;
	/**
	 * Set in onActivityCreated by casting the activity, so it is null until then; every click
	 * handler and callback here relies on it.
	 */
	private DashboardHostActivity host;
	/**
	 * Type key for the details pane: "splash", "myprinters" or the tag of a printer view; saved
	 * under "curType" across recreation.
	 */
	private String currentType;
	/**
	 * Replaced on every refreshViews call, so references from an earlier call are not kept in
	 * sync.
	 */
	private ArrayList<CheckablePrinterView> printerViews;
	private SharedPreferences prefs;
	/**
	 * True only when the activity has a visible details frame, i.e. a two-pane layout; most pane
	 * updates are skipped when false.
	 */
	private boolean detailsVisible;
	private String longitude;
	/**
	 * Both coordinates stay null until the CoordinatesListener fires, and are passed as they are
	 * to the spot console intents.
	 */
	private String latitude;
	private boolean loggedIn = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with no parent drops the root's layout params, which is why they are set
		// explicitly on the next line.
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_dashboard_teamprinter, null);
		rootView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		signInButton = (Button) rootView.findViewById(R.id.button_sign_in);
		signInButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleSignIn();

			}
		});
		
		signUpButton = (Button) rootView.findViewById(R.id.button_sign_up);
		signUpButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSignUpDialog(null, null, null);

			}
		});		

		spotButton = (Button) rootView.findViewById(R.id.button_spot);
		spotButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openSpotConsole();
			}
		});

		printJobsButton = (Button) rootView.findViewById(R.id.button_print_jobs);
		printJobsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openPrintJobs();
			}
		});

		myPrintersButton = (Button) rootView.findViewById(R.id.button_my_printers);
		myPrintersButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				openMyPrinters();
			}
		});

		// Preferences are loaded once and kept when the view is recreated for the same fragment
		// instance.
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		}
		accountManager = PrintHand.getAccountManager();
		// Read here so refreshViews, called from onActivityCreated, already sees the current login
		// state.
		loggedIn = accountManager.isLoggedIn();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Throws ClassCastException if the hosting activity is not a DashboardHostActivity.
		host = (DashboardHostActivity) getActivity();

		View detailsFrame = getActivity().findViewById(R.id.details);
		detailsVisible = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

		// Runs before the saved state is read, so a saved "curType", even a null one, replaces the
		// "myprinters" that refreshViews may choose.
		refreshViews();

		if (savedInstanceState != null) {
			currentType = savedInstanceState.getString("curType");
		}

		if (detailsVisible) {
			// A type is only picked when none was restored and printer views exist; with no
			// current printer and an empty printer list the pane shows "splash", otherwise the
			// first view's tag.
			if (currentType == null && printerViews.size() > 0) {
				if (PrintHand.printerManager.getCurrentPrinter() == null && PrintHand.printerManager.getPrinters().size() <= 0 
						|| printerViews.size() <= 0) {
					currentType = "splash";
				} else {
					currentType = (String) printerViews.get(0).getTag();
				}
			}
			showType(currentType);
		}
		
		// Coordinates arrive asynchronously and are only stored; they are read later when a
		// console intent is built.
		accountManager.setCoordinatesListener(new CoordinatesListener() {
			
			@Override
			public void onCoordinatesReceived(String latitude, String longitude) {
				FragmentDashboardTeamPrinter.this.latitude = latitude;
				FragmentDashboardTeamPrinter.this.longitude = longitude;
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Key must match the one read in onActivityCreated.
		outState.putString("curType", currentType);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (detailsVisible) {
			// Rebuilds printerViews and the login-dependent button state before the checked state
			// is restored below.
			refreshViews();

			if (currentType != null && !"splash".equals(currentType)) {
				try {
					// If no view carries the tag, current is null and setChecked throws; the catch
					// logs it so the splash handling below still runs.
					CheckablePrinterView current = (CheckablePrinterView) rootView.findViewWithTag(currentType);
					current.setChecked(true);
					for (CheckablePrinterView cur : printerViews) {
						if (current != cur) {
							cur.setChecked(false);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Only the splash type gets a fresh DetailsFragment here, created with TRANSIT_NONE;
			// other types keep what the pane shows, with only the checked state updated above.
			if ("splash".equals(currentType)) {
				DetailsFragment old = (DetailsFragment) t().a(R.id.details);
				DetailsFragment fragmentDetails = DetailsFragment.newInstance("splash", false);
				FragmentTransaction transaction = t().a();
				transaction.b(R.id.details, fragmentDetails);
				transaction.a(FragmentTransaction.TRANSIT_NONE);
				transaction.c();
			}
		}
	}

	private void toggleSignIn() {
		// Logging out first resets the UI to the signed-out layout and, in two-pane mode, switches
		// the pane to splash, then clears the account and the cached flag.
		if (loggedIn) {
			signInButton.setText(R.string.label_sign_in);
			signUpButton.setVisibility(View.VISIBLE);
			spotButton.setVisibility(View.GONE);
			printJobsButton.setVisibility(View.GONE);
			myPrintersButton.setVisibility(View.GONE);
			for (View cur : printerViews) {
				cur.setVisibility(View.GONE);
			}
			if (detailsVisible) {
				currentType = "splash";
				showType(currentType);
			}
			accountManager.logout();
			loggedIn = false;
		} else {
			// Null credentials make signIn open the dialog instead of calling the server.
			signIn(null, null);
		}
	}
	
	/**
	 * Arguments prefill the fields so that after an error the dialog reopens with what the user
	 * typed; a null or empty value leaves the field blank.
	 */
	private void showSignUpDialog(final String name, final String email, String password) {
		final View v = i(getArguments()).inflate(R.layout.dialog_fragment_teamprinter_signup, null);
		final EditText userName = (EditText) v.findViewById(R.id.auth_name);
		final EditText userEmail = (EditText) v.findViewById(R.id.auth_email);
		final EditText userPassword = (EditText) v.findViewById(R.id.auth_password);
		
		if (name != null && name.length() > 0) {
			userName.setText(name);
		}
		if (email != null && email.length() > 0) {
			userEmail.setText(email);
		}
		if (password != null && password.length() > 0) {
			userPassword.setText(password);
		}

		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.app_name_spot)
		.setIcon(R.drawable.ic_logo_spot)
		.setView(v)
		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String userNameText = userName.getText().toString();
				final String userEmailText = userEmail.getText().toString();
				final String userPasswordText = userPassword.getText().toString();
				
				// Email and password are required and checked in that order; the name may be
				// empty. Each error dialog reopens this dialog with all three entered values.
				if (userEmailText.length() == 0) {
					host.showError(R.string.error_empty_email, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showSignUpDialog(userNameText, userEmailText, userPasswordText);
						}
					});
				} else if (userPasswordText.length() == 0) {
					host.showError(R.string.error_empty_password, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showSignUpDialog(userNameText, userEmailText, userPasswordText);
						}
					});					
				} else {
					// Progress stays up until the sign-up callback, which hides it before posting
					// the result.
					host.showProgress();	// show dialog
					accountManager.signUp(userNameText, userEmailText, userPasswordText, new AuthCallback() {
						
						@Override
						public void onProgressUpdated() {
							
						}

						@Override
						public void onFinished(final ServerError error, final int spotId) {
							host.hideProgress();

							// The result touches views, so it is posted to the UI thread; success
							// goes through onLoginResult with the returned spot id.
							host.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									
									if (error == null) {
										onLoginResult(true, spotId);
									} else {
										host.showError(error.getMessage(), new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												showSignUpDialog(userNameText, userEmailText, userPasswordText);
											}
										});										
									}
								}
							});
						}
					});
				}
			}
		}
				)
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				})
				.create().show();
	}
	
	/** Hides the progress and shows why the one-time token could not be fetched, on the UI thread. */
	private void showTokenError(final Exception e) {
		host.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				host.hideProgress();
				host.showError(e.toString(), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			}
		});
	}

	/**
	 * The one-time token is fetched on a new thread, and the console is started from the UI thread
	 * once it arrives. The progress dialog is hidden on failure by showTokenError, or by
	 * onActivityResult when the console returns.
	 */
	private void openSpotConsole() {
		host.showProgress();	// show dialog
		new Thread() {
			@Override
			public void run() {
				try {
					final String token = accountManager.getOneTimeToken();
					
					host.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Intent spotConsole = new Intent(host, ActivitySpotConsole.class);
							spotConsole.putExtra("onetimetoken", token);
							spotConsole.putExtra("lite", true);
							// The page depends on whether a spot exists: getSpotId() of -1 gives
							// page 2, any other id gives page 1.
							spotConsole.putExtra("page", accountManager.getSpotId() == -1 ? 2 : 1);
							spotConsole.putExtra("spotId", accountManager.getSpotId());
							spotConsole.putExtra("deviceId", PrintHand.getDeviceId());
							spotConsole.putExtra("lat", latitude);
							spotConsole.putExtra("lng", longitude);
							// Request code 106 is handled in onActivityResult, which may update
							// the stored spot id.
							startActivityForResult(spotConsole, 106);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					showTokenError(e);
				}
			}
			
		}.start();
	}
	
	/**
	 * Same token flow as openSpotConsole, but it always opens page 0 and sends the coordinates
	 * under "latitude" and "longitude".
	 */
	private void openPrintJobs() {
		host.showProgress();	// show dialog
		new Thread() {
			@Override
			public void run() {
				try {
					final String token = accountManager.getOneTimeToken();
					
					host.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Intent spotConsole = new Intent(host, ActivitySpotConsole.class);
							spotConsole.putExtra("onetimetoken", token);
							spotConsole.putExtra("lite", true);
							spotConsole.putExtra("page", 0);
							spotConsole.putExtra("spotId", accountManager.getSpotId());
							spotConsole.putExtra("deviceId", PrintHand.getDeviceId());
							spotConsole.putExtra("latitude", latitude);
							spotConsole.putExtra("longitude", longitude);
							// Request code 107 falls to the default case in onActivityResult,
							// which only hides the progress dialog.
							startActivityForResult(spotConsole, 107);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					showTokenError(e);
				}
			}
			
		}.start();
	}

	/**
	 * Request code 0 has no case of its own in onActivityResult, so a return only hides progress.
	 */
	private void openMyPrinters() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ActivityPrinterDetails.class);
		intent.putExtra("type", "myprinters");
		startActivityForResult(intent, 0);
	}

	/**
	 * Applies the login state to the buttons and printer views, and wires each printer view to
	 * showType with its tag, so every tag must be a type key.
	 */
	private void refreshViews() {
		printerViews = PrinterListUtils.getPrinterViews();

		// When logged in, the sign-in button becomes logout and sign-up is hidden; in two-pane
		// mode the pane is set to "myprinters" instead of showing the my-printers button.
		if (loggedIn) {
			if (detailsVisible) {
				currentType = "myprinters";
			}

			signInButton.setText(R.string.button_logout);
			
			signUpButton.setVisibility(View.GONE);
			
			// A spot id other than -1 switches the spot button to its open label.
			if (accountManager.getSpotId() != -1) {
				spotButton.setText(R.string.label_spot_open);
				printJobsButton.setVisibility(View.VISIBLE);
			}
			
			printJobsButton.setVisibility(View.VISIBLE);

			if (!detailsVisible) {
				myPrintersButton.setVisibility(View.VISIBLE);
			}

			for (View cur : printerViews) {
				cur.setVisibility(View.VISIBLE);
			}
		} else {

			spotButton.setVisibility(View.GONE);
			printJobsButton.setVisibility(View.GONE);
			myPrintersButton.setVisibility(View.GONE);

			for (View cur : printerViews) {
				cur.setVisibility(View.GONE);
			}
		}
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				showType((String) v.getTag());
			}
		};

		for (View cur : printerViews) {
			cur.setOnClickListener(listener);
		}
	}
	
	/**
	 * A false success only clears loggedIn and changes no views. On success the UI switches to the
	 * logged-in layout and ends with showType, which in two-pane mode shows "myprinters".
	 */
	private void onLoginResult(boolean success, int spotId) {
		loggedIn = success;
		if (success) {
			if (detailsVisible) {
				currentType = "myprinters";
			} else {
				myPrintersButton.setVisibility(View.VISIBLE);
			}
			signInButton.setText(R.string.button_logout);
			spotButton.setVisibility(View.VISIBLE);
			signUpButton.setVisibility(View.GONE);
			
			// Example: spotId 42 shows the open-spot label, while -1 shows the create-spot label.
			if (spotId != -1) {
				spotButton.setText(R.string.label_spot_open);
			} else {
				spotButton.setText(R.string.label_create_spot);
			}
			
			printJobsButton.setVisibility(View.VISIBLE);
			
			for (View cur : printerViews) {
				cur.setVisibility(View.VISIBLE);
			}

			showType(currentType);
		} 
	}
	
	/**
	 * Null login or password opens the dialog; otherwise sign-in runs with a progress dialog, and
	 * an error reopens the dialog prefilled with the same credentials.
	 */
	private void signIn(final String login, final String password) {
		if (login == null || password == null) {
			showSignInDialog(login, password);
		} else {
			host.showProgress(
					getResources().getString(R.string.label_processing));
			accountManager.signIn(login, password, new AuthCallback() {
				
				@Override
				public void onProgressUpdated() {
					
				}

				@Override
				public void onFinished(final ServerError error, final int spotId) {
					host.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							host.hideProgress();
							if (error == null) {
								onLoginResult(true, spotId);
							} else {
								host.showError(error.getMessage(), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showSignInDialog(login, password);
									}
								});
							}
						}
					});
				}
			});
		}
	}
	
	/**
	 * Fields submitted empty reach signIn as empty strings rather than null, so they are sent to
	 * the account manager instead of reopening this dialog.
	 */
	private void showSignInDialog(String login, String password) {
		final View v = i(getArguments()).inflate(R.layout.dialog_fragment_auth_spot, null);
		final EditText userLogin = (EditText) v.findViewById(R.id.auth_login);
		if (login != null && login.length() > 0) {
			userLogin.setText(login);
		}
		final EditText userPassword = (EditText) v.findViewById(R.id.auth_password);
		if (password != null && password.length() > 0) {
			userPassword.setText(password);
		}
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.app_name)
		.setIcon(R.drawable.ic_logo)
		.setView(v)
		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final String loginText = userLogin.getText().toString();
				final String passwordText = userPassword.getText().toString();
				signIn(loginText, passwordText);
			}
		}
				)
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				})
				.create().show();
	}

	/**
	 * Records the type even in single-pane mode, so a later switch to two panes can restore it.
	 */
	void showType(String type) {
		currentType = type;

		if (detailsVisible) {
			if (currentType != null && !"splash".equals(currentType)) {
				// Only the matching view stays checked; if no view has this tag the checked states
				// are left unchanged.
				CheckablePrinterView current = (CheckablePrinterView) rootView.findViewWithTag(currentType);
				if (current != null) {
					current.setChecked(true);
					for (CheckablePrinterView cur : printerViews) {
						if (current != cur) {
							cur.setChecked(false);
						}
					}
				}
			}

			DetailsFragment oldFragment = (DetailsFragment) t().a(R.id.details);
			// A new fragment is created when the pane lookup returns null, or when the type is
			// non-null; a null type with an existing fragment leaves the pane untouched.
			if (oldFragment == null || (oldFragment != null && currentType != null)) {
				DetailsFragment fragmentDetails = DetailsFragment.newInstance(currentType, false);
				FragmentTransaction transaction = t().a();
				transaction.b(R.id.details, fragmentDetails);
				transaction.a(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.c();
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Hides the progress dialog left open by openSpotConsole or openPrintJobs before the
		// result is handled.
		host.hideProgress();
		System.out.println("!!! onActivityResult requestCode " + requestCode);
		switch (requestCode) {
		case 1:
			getActivity().finish();
			break;
		case 106:
			if (data != null) {
				// For events 0, 1 and 3 the returned spot id is read and stored; any other event
				// passes -1 to onLoginResult. Example: event 1 with spotId 42 stores 42 and shows
				// the open-spot label, while event 2 shows create-spot.
				int event = data.getIntExtra("event", -1);
				int spotId = -1;
				switch (event) {
				case 0:
				case 1:
				case 3:
					spotId = data.getIntExtra("spotId", -1);
					accountManager.setSpotId(spotId);
					break;
				default:
					break;
				}
				
				// Runs for any non-null result, so returning from the console reapplies the
				// logged-in layout.
				onLoginResult(true, spotId);
			}
			break;
		default:
			break;
		}
	}

}

/*
 * Hosts the team-printer screen: a navigation drawer whose header shows host, user id and name,
 * whose menu is rebuilt as a guest or user menu from the account manager's login state, and a
 * content frame filled through replaceContentFragment. onCreate wires the drawer, shows the
 * printer list on a fresh start, keeps the coordinates the account manager reports, and either
 * refreshes the user menu or starts device authentication. The profile, spot and print-job items
 * first request a one-time token and only show their fragment when that request finishes without
 * error, passing a page number, the token, the device id and, for spots, the saved coordinates.
 * Printer callbacks attach or detach printers on the account and refresh visible printer lists
 * after success, while spot callbacks store or clear the spot id before returning to the printer
 * list.
 */
package com.torrofen.printhand.ui.material;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.material.activity.APrinterDashboard;
import com.torrofen.printhand.ui.material.activity.BaseActivity;
import com.torrofen.printhand.ui.material.listener.PrinterSelectionListener;
import com.torrofen.printhand.ui.material.listener.SpotListener;
import com.torrofen.printhand.util.teamprinter.AccountManager;
import com.torrofen.printhand.util.teamprinter.AuthCallback;
import com.torrofen.printhand.util.teamprinter.callback.PrinterCallback;
import com.torrofen.printhand.util.teamprinter.callback.TokenCallback;
import com.torrofen.printhand.util.teamprinter.error.ServerError;
import com.torrofen.printhand.util.teamprinter.location.CoordinatesListener;
import com.torrofen.printservice.Printer;

import java.util.List;

/**
 * Implements both listener interfaces itself, so the callbacks at the end of the class report
 * printer and spot events here.
 */
public class MainActivityTeamPrinter extends BaseActivity implements PrinterSelectionListener, SpotListener {

	private DrawerLayout drawerLayout;
	private NavigationView navigationView;

	private TextView hostView;
	private TextView idView;
	private TextView nameView;

	/**
	 * Built in onCreate with the open and close strings, then registered on the drawer layout;
	 * onPostCreate, onConfigurationChanged and onOptionsItemSelected forward to it.
	 */
	private android.support.v7.app.b drawerToggle;
	private CharSequence title;
	private CharSequence drawerTitle;

	/**
	 * Shared account manager from PrintHand.getAccountManager(); every login check, printer change
	 * and spot id goes through it.
	 */
	private AccountManager printHand;

	/**
	 * Written only by the coordinates listener, so both stay null until the first report;
	 * showSpotPage passes whatever pair is held at that moment.
	 */
	private String latitude;
	private String longitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_teamprinter);

		// Both titles start as the activity title, and neither is changed elsewhere in this class.
		title = drawerTitle = getTitle();
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		navigationView = (NavigationView) findViewById(R.id.left_drawer);
		// Header 0 is the first drawer header; it must contain the three label ids, because
		// updateUserInfo uses these views without null checks.
		View headerView = navigationView.c(0);
		hostView = (TextView) headerView.findViewById(R.id.item_host);
		idView = (TextView) headerView.findViewById(R.id.item_id);
		nameView = (TextView) headerView.findViewById(R.id.item_name);

		h().b(true);
		h().c(true);
		h().a(android.support.v4.content.b.a(this, R.drawable.actionbar_bg));

		// Both overridden callbacks only invalidate the options menu, which makes the framework
		// run onPrepareOptionsMenu again.
		drawerToggle = new android.support.v7.app.b(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

			@Override
			public void b(View view) {
				invalidateOptionsMenu();
			}

			@Override
			public void a(View drawerView) {
				invalidateOptionsMenu();
			}
		};

		drawerLayout.a(drawerToggle);

		// No new printer list is created when saved state is present.
		if (savedInstanceState == null) showMyPrinters();

		printHand = PrintHand.getAccountManager();
		// Set before the login check, so coordinates that arrive during authentication are already
		// captured; each report overwrites both fields with the newest pair.
		printHand.setCoordinatesListener(new CoordinatesListener() {
			@Override
			public void onCoordinatesReceived(String latitude, String longitude) {
				MainActivityTeamPrinter.this.latitude = latitude;
				MainActivityTeamPrinter.this.longitude = longitude;
			}
		});

		// A logged-in account gets the user menu at once; otherwise the guest menu appears only
		// after device authentication finishes.
		if (printHand.isLoggedIn()) {
			refreshUserMenu();
		} else {
			authenticateDevice();
		}

		addLauncherShortcut();
	}

	/**
	 * Shows the sign-in indicator, then asks the account manager to authenticate the device.
	 * Whatever the error, onFinish hides the indicator and, on the UI thread, shows only the host
	 * in the header and builds the guest menu; the position argument is not used.
	 */
	private void authenticateDevice() {
		showGenericSignIn();
		printHand.authenticateDevice(new AuthCallback() {
			@Override
			public void onStart() {}

			@Override
			public void onFinish(ServerError error, int position) {
				hideGenericSignIn();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateUserInfo(printHand.getHost(), null, null);
						refreshGuestMenu();
					}
				});
			}
		});
	}

	/**
	 * Checks the "shortcut" flag, which defaults to false on first run; the shortcut starts this
	 * same activity class by name, and "duplicate" false asks the launcher not to add a second
	 * copy. commit writes the flag synchronously, so the next onCreate skips the whole block.
	 */
	private void addLauncherShortcut() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (!prefs.getBoolean("shortcut", false)) {
			Intent intent = new Intent();
			intent.setClassName(PrintHand.getContext().getPackageName(), getClass().getName());

			Intent shortcutIntent = new Intent();
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name_tp));
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher2_tp));
			shortcutIntent.putExtra("duplicate", false);
			shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			sendBroadcast(shortcutIntent);

			// remember that the shortcut was requested so it is only added once
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("shortcut", true);
			editor.commit();
		}

	}

	/**
	 * Each value is shown with its formatted label when non-null and hidden with GONE when null;
	 * for example updateUserInfo(host, null, null) leaves a single host line and frees the space
	 * of the other two.
	 */
	private void updateUserInfo(String host, String id, String name) {
		if (host != null) {
			hostView.setVisibility(View.VISIBLE);
			hostView.setText(String.format(getString(R.string.label_user_host), host));
		} else {
			hostView.setVisibility(View.GONE);
		}

		if (id != null) {
			idView.setVisibility(View.VISIBLE);
			idView.setText(String.format(getString(R.string.label_user_id), id));
		} else {
			idView.setVisibility(View.GONE);
		}

		if (name != null) {
			nameView.setVisibility(View.VISIBLE);
			nameView.setText(String.format(getString(R.string.label_user_name), name));
		} else {
			nameView.setVisibility(View.GONE);
		}
	}

	/**
	 * Both entries sit in group Menu.FIRST, and setGroupCheckable with exclusive true makes
	 * checking one uncheck the other. My printers starts checked, matching the list onCreate
	 * shows. Both use id 0 and order 0, so only their own listeners tell them apart. The guest
	 * profile entry calls showProfilePage, which needs no token, while the user menu uses
	 * openProfile.
	 */
	private void populateGuestMenu(Menu menu) {
		menu.setGroupCheckable(Menu.FIRST, false, true);

		MenuItem profileMenuItem = menu.add(Menu.FIRST, 0, 0, R.string.button_menu_profile);
		profileMenuItem.setIcon(R.drawable.ic_account_box_black_24dp).setCheckable(true).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				showProfilePage();
				item.setChecked(true);
				return true;
			}
		});

		MenuItem myPrinters = menu.add(Menu.FIRST, 0, 0, getString(R.string.label_my_printers));
		myPrinters.setIcon(R.drawable.ic_print_black_24dp).setChecked(true).setCheckable(true).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				showMyPrinters();
				item.setChecked(true);
				return true;
			}
		});
	}

	/**
	 * Items are added without a group; the profile, spot and print-job entries go through the
	 * token-based page methods. Logout is not checkable; it logs out, switches to the guest menu
	 * and returns to the printer list.
	 */
	private void populateUserMenu(Menu menu) {
		MenuItem profileMenuItem = menu.add(getString(R.string.button_menu_profile));
		profileMenuItem.setIcon(R.drawable.ic_account_box_black_24dp).setCheckable(true).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				openProfile();
				item.setChecked(true);
				return true;
			}
		});

		MenuItem myPrinters = menu.add(getString(R.string.label_my_printers));
		myPrinters.setIcon(R.drawable.ic_print_black_24dp).setCheckable(true).setChecked(true).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				showMyPrinters();
				item.setChecked(true);
				return true;
			}
		});

		MenuItem spotMenuItem = menu.add(getString(R.string.label_spot));
		spotMenuItem.setIcon(R.drawable.ic_spot_black_24dp).setCheckable(true).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				showSpotPage();
				item.setChecked(true);
				return true;
			}
		});

		MenuItem printJobMenuItem = menu.add(getString(R.string.label_print_jobs));
		printJobMenuItem.setIcon(R.drawable.ic_printjobs_black_24dp).setCheckable(true).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				showPrintJobs();
				item.setChecked(true);
				return true;
			}
		});

		MenuItem logoutMenuItem = menu.add(getString(R.string.button_logout));
		logoutMenuItem.setIcon(R.drawable.ic_logout_black_24dp).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				PrintHand.getAccountManager().logout();
				refreshGuestMenu();
				showMyPrinters();
				return true;
			}
		});

	}

	/**
	 * runOnUiThread lets callers on any thread use this, including the account manager callbacks;
	 * a new PrinterListFragment is built on every call.
	 */
	private void showMyPrinters() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PrinterListFragment printerListFragment = new PrinterListFragment();
				replaceContentFragment(printerListFragment);
			}
		});
	}

	/**
	 * Opens the page-3 content without a token or device id; it is called only from the guest
	 * menu.
	 */
	private void showProfilePage() {
		final Fragment fragment = new ContentFragment();

		Bundle arguments = new Bundle();
		arguments.putInt("page", 3);
		fragment.g(arguments);

		replaceContentFragment(fragment);
	}

	/**
	 * args is filled across callbacks: onTokenReceived stores the token, and onFinish adds page 3
	 * and the device id only when error is null, then attaches args and replaces the content on
	 * the UI thread. If no token arrives before a successful finish, the fragment gets no
	 * "onetimetoken" entry.
	 */
	private void openProfile() {
		showGenericSignIn();
		final Fragment fragment = new ContentFragment();
		final Bundle args = new Bundle();
		PrintHand.getAccountManager().requestOneTimeToken(new TokenCallback() {

			@Override
			public void onStart() {}

			@Override
			public void onTokenReceived(String oneTimeToken) {
				args.putString("onetimetoken", oneTimeToken);
			}

			@Override
			public void onFinish(ServerError error) {
				if (error == null) {
					args.putInt("page", 3);
					args.putString("deviceId", PrintHand.getDeviceId());
					fragment.g(args);
					hideGenericSignIn();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							replaceContentFragment(fragment);
						}
					});
				} else {
					// On error no page opens and the sign-in indicator is hidden.
					hideGenericSignIn();
				}
			}
		});
	}

	private void showSpotPage() {
		showGenericSignIn();
		final Fragment fragment = new ContentFragment();
		final Bundle args = new Bundle();
		PrintHand.getAccountManager().requestOneTimeToken(new TokenCallback() {

			@Override
			public void onStart() {}

			@Override
			public void onTokenReceived(String oneTimeToken) {
				args.putString("onetimetoken", oneTimeToken);
			}

			@Override
			public void onFinish(ServerError error) {
				if (error == null) {
					// -1 marks no spot: with a saved id the fragment opens page 1 with that id,
					// otherwise page 2 and no "spotId" key. For example spot id 42 gives page 1
					// with spotId 42; after onSpotDeleted the id is -1 and the page is 2.
					int spotId = PrintHand.getAccountManager().getSpotId();
					if (spotId != -1) {
						args.putInt("spotId", spotId);
						args.putInt("page", 1);
					} else {
						args.putInt("page", 2);
					}
					// Coordinates are whatever the listener last stored, so both can be null if
					// none has been reported yet.
					args.putString("lat", latitude);
					args.putString("lng", longitude);
					args.putString("deviceId", PrintHand.getDeviceId());

					fragment.g(args);
					hideGenericSignIn();

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							replaceContentFragment(fragment);
						}
					});
				} else {
					hideGenericSignIn();
				}
			}
		});
	}

	private void showPrintJobs() {
		showGenericSignIn();
		final Fragment fragment = new ContentFragment();
		final Bundle args = new Bundle();
		PrintHand.getAccountManager().requestOneTimeToken(new TokenCallback() {

			@Override
			public void onStart() {}

			@Override
			public void onTokenReceived(String oneTimeToken) {
				args.putString("onetimetoken", oneTimeToken);
			}

			@Override
			public void onFinish(ServerError error) {
				if (error == null) {
					args.putInt("page", 0);
					args.putString("deviceId", PrintHand.getDeviceId());
					// Unlike showSpotPage, "spotId" is always put here, so the page-0 fragment can
					// receive -1.
					args.putInt("spotId", PrintHand.getAccountManager().getSpotId());
					fragment.g(args);
					hideGenericSignIn();
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							replaceContentFragment(fragment);
						}
					});
				} else {
					hideGenericSignIn();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		drawerLayout.j(navigationView);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When the toggle reports that it handled the item, true is returned and the item goes no
		// further.
		if (drawerToggle.a(item)) {
			return true;
		}
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	private void replaceContentFragment(Fragment fragment) {
		f().a().b(R.id.content_frame, fragment).b();

		drawerLayout.i(navigationView);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toggle is called only after the activity's own onPostCreate has run.
		drawerToggle.a();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.a(newConfig);
	}

	/**
	 * Only logs the codes; the dashboard started with request code 11011 gets no further handling
	 * here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("!!! onActivityResult requestCode: " + requestCode + "; resultCode " + resultCode);
	}

	/**
	 * Does nothing when logged out, which matches isAvailable returning false. onStart shows the
	 * indicator; after success, each fragment that is a PrinterListFragment and passes the z()
	 * check is refreshed on the UI thread.
	 */
	private void attachPrinter(final Printer printer) {
		if (printHand.isLoggedIn()) {
			printHand.addPrinter(printer, new PrinterCallback() {

				@Override
				public void onStart() {
					showGenericSignIn();
				}

				@Override
				public void onFinish(ServerError error) {
					if (error == null) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								List<Fragment> list = f().e();
								for (int i = 0; i < list.size(); i++) {
									Fragment fragment = list.get(i);
									if (fragment instanceof PrinterListFragment && fragment.z()) {
										((PrinterListFragment) fragment).refreshPrinters();
									}
								}
							}
						});
					}
					// hideGenericSignIn runs after either outcome.
					hideGenericSignIn();
				}
			});
		}
	}

	/**
	 * Same flow as attachPrinter with removePrinter; a failed removal leaves the printer lists
	 * untouched.
	 */
	private void detachPrinter(final Printer printer) {
		if (printHand.isLoggedIn()) {
			printHand.removePrinter(printer, new PrinterCallback() {

				@Override
				public void onStart() {
					showGenericSignIn();
				}

				@Override
				public void onFinish(ServerError error) {
					if (error == null) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								List<Fragment> list = f().e();

								for (int i = 0; i < list.size(); i++) {
									Fragment fragment = list.get(i);
									if (fragment instanceof PrinterListFragment && fragment.z()) {
										((PrinterListFragment) fragment).refreshPrinters();
									}
								}
							}
						});
					}
					// Hidden after either outcome, so a server error still clears the indicator.
					hideGenericSignIn();
				}
			});
		}
	}

	/**
	 * Clears before populating, because populateUserMenu only adds items and a second call would
	 * duplicate the entries.
	 */
	private void refreshUserMenu() {
		navigationView.getMenu().clear();
		populateUserMenu(navigationView.getMenu());

		// the drawer menu is shown in a ListView; notify its adapter so the new items appear
		int count = navigationView.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = navigationView.getChildAt(i);
			if (child != null && child instanceof ListView) {
				ListView menuView = (ListView) child;
				// The adapter must be a HeaderViewListAdapter wrapping a BaseAdapter; any other
				// type makes these casts throw ClassCastException.
				HeaderViewListAdapter adapter = (HeaderViewListAdapter) menuView.getAdapter();
				BaseAdapter wrapped = (BaseAdapter) adapter.getWrappedAdapter();
				wrapped.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Mirrors refreshUserMenu for the guest items, with the same adapter refresh and the same
	 * adapter-type requirement.
	 */
	private void refreshGuestMenu() {
		navigationView.getMenu().clear();
		populateGuestMenu(navigationView.getMenu());

		int count = navigationView.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = navigationView.getChildAt(i);
			if (child != null && child instanceof ListView) {
				ListView menuView = (ListView) child;
				HeaderViewListAdapter adapter = (HeaderViewListAdapter) menuView.getAdapter();
				BaseAdapter wrapped = (BaseAdapter) adapter.getWrappedAdapter();
				wrapped.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Signs up with the received one-time token. Only on success does the UI thread put host and
	 * user id in the header, switch to the user menu and reload the printer list; a failure is
	 * only logged.
	 */
	@Override
	public void onTokenReceived(String onetimeToken) {
		System.out.println("!!! onTokenReceived");
		PrintHand.getAccountManager().signUp(onetimeToken, new AuthCallback() {

			@Override
			public void onStart() {
				System.out.println("!!! onSignUp start");
			}

			@Override
			public void onFinish(ServerError error, int position) {
				System.out.println("!!! onSignUp finish " + error);
				if (error == null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateUserInfo(printHand.getHost(), printHand.getUserId(), null);
							refreshUserMenu();
							showMyPrinters();
						}
					});
				}
			}
		});
	}

	@Override
	public void onSpotCreated(String spotId) {
		// Integer.valueOf throws NumberFormatException for a non-numeric id, before anything is
		// stored or the list is shown.
		printHand.setSpotId(Integer.valueOf(spotId));
		System.out.println("!!! onSpotCreate  " + spotId);
		showMyPrinters();
	}

	/**
	 * Same as onSpotCreated; the new id replaces the stored one.
	 */
	@Override
	public void onSpotUpdated(String spotId) {
		printHand.setSpotId(Integer.valueOf(spotId));
		System.out.println("!!! onSpotUpdate  " + spotId);
		showMyPrinters();
	}

	@Override
	public void onSpotDeleted() {
		System.out.println("!!! onSpotDelete");
		// Resets to -1, the value showSpotPage reads as no spot, so the next spot page opens page
		// 2.
		printHand.setSpotId(-1);
		showMyPrinters();
	}

	@Override
	public void onSpotCancelled() {
		// Leaves the stored spot id untouched and only returns to the printer list.
		System.out.println("!!! onSpotCancel");
		showMyPrinters();
	}

	@Override
	public void openDashboard() {
		// Started for a result with code 11011; onActivityResult above only logs it.
		startActivityForResult(new Intent(this, APrinterDashboard.class), 11011);
	}

	@Override
	public void onSpotSelected(int spotId) {
		if (printHand.isLoggedIn()) {

		}
	}

	@Override
	public List<Printer> getPrinters() {
		// Delegates directly; the list comes from the account manager as returned.
		return printHand.getPrinters();
	}

	@Override
	public void selectPrinter(Printer printerInfo) {
		printHand.selectPrinter(printerInfo);
	}

	@Override
	public void togglePrinter(Printer printerInfo) {
		// Membership in getAddedPrinters picks the direction: present means detach, absent means
		// attach, with membership decided by Printer.equals.
		if (printHand.getAddedPrinters().contains(printerInfo)) {
			detachPrinter(printerInfo);
		} else {
			attachPrinter(printerInfo);
		}
	}

	@Override
	public boolean isPrinterAdded(Printer printerInfo) {
		return printHand.getAddedPrinters().contains(printerInfo);
	}

	@Override
	public boolean isAvailable(Printer printerInfo) {
		// Ignores the printer and depends only on login, the same check attachPrinter and
		// detachPrinter make before doing anything.
		return printHand.isLoggedIn();
	}
}

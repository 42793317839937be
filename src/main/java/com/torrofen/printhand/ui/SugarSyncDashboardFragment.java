/*
 * Shows a cloud account's top-level places as buttons and opens the chosen place either in a side
 * details pane or in a separate activity. The signed-in flag lives in the fragment arguments:
 * onActivityCreated reads it, the sign-in button toggles it, and the auth dialog reports back
 * through authHandler. loadPlaces fetches the user document on a background thread, turns known
 * child elements into Place entries and builds their buttons on the UI thread. It then restores
 * the saved place and shows any error that requestDocument left in the shared error fields.
 * selectPlace records curPlace, which onSaveInstanceState stores.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.crash.CrashReporter;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.dialog.SugarSyncAuthDialog;
import com.torrofen.printhand.ui.phone.ActivitySugarSyncDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ListUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import java.net.HttpURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SugarSyncDashboardFragment extends Fragment {
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Buttons are rebuilt from places that are already loaded, without a new request.
		if (dashboardView != null && isAuthorized()) {
			showPlaces();
		}
	}

	/**
	 * The three arrays are parallel. An element name's position in PLACE_KEYS picks its title and
	 * icon, e.g. "webArchive" is 2, giving "Web Archive" and icon_ss_web_archive, so their order
	 * and length must stay in step.
	 */
	private static final ArrayList<String> PLACE_KEYS = ListUtils.newArrayList(new String[]{"workspaces", "magicBriefcase", "webArchive", "mobilePhotos", "receivedShares"});
	private static final String[] PLACE_TITLES = new String[]{"Devices", "My SugarSync", "Web Archive", "Mobile Photos", "Received Shares"};
	private static final int[] PLACE_ICONS = new int[]{R.drawable.icon_ss_devices,
			R.drawable.icon_ss_my_sugarsync, R.drawable.icon_ss_web_archive,
			R.drawable.icon_ss_mobile_photos, R.drawable.icon_ss_shared_folder};
	View dashboardView;
	Button authButton;
	/**
	 * True when the host activity has a visible details view; it decides whether selectPlace fills
	 * a pane or starts an activity.
	 */
	boolean detailsVisible;
	ActivityBase activity;
	protected ArrayList<Place> places;
	protected ArrayList<DashboardButton> placeViews;
	/**
	 * Link of the selected place; an empty string means none.
	 */
	String curPlace = "";

	public static SugarSyncDashboardFragment newInstance(boolean authorized) {
		SugarSyncDashboardFragment fragment = new SugarSyncDashboardFragment();
		Bundle bundle = new Bundle();
		// isAuthorized reads this flag, and authHandler and sign-out rewrite it in the same
		// arguments bundle.
		bundle.putBoolean("authorized", authorized);
		fragment.setArguments(bundle);
		return fragment;
	}

	private void loadPlaces(final Bundle savedInstanceState) {
		// showPendingError, run at the end of the thread, dismisses this progress message whether
		// or not loading succeeded.
		activity.showProgressMessage(getResources().getString(R.string.label_processing));

		new Thread() {
			public void run() {
				// что бы погрузить список локаций
				if (places == null) {
					// ===== response xml file with list of all links ======

					places = ListUtils.newArrayList();
					// Button list is reset together with places so both describe the same load.
					placeViews = ListUtils.newArrayList();
					// A null document (no token, non-2xx reply or an exception) leaves places
					// empty, so no buttons appear.
					Document doc = requestDocument("https://api.sugarsync.com/user");
					if (doc != null) {
						Element root = doc.getDocumentElement();
						NodeList nodes = root.getChildNodes();
						for (int i = 0; i < nodes.getLength(); i++) {
							Node node = nodes.item(i);
							String nodeName = node.getNodeName();
							// Each matched child element holds its link as a text child; whitespace
							// text nodes and empty elements have no first child and give no link.
							String nodeValue = node.getFirstChild() == null ? null : node.getFirstChild().getNodeValue();

							// A child named "magicBriefcase" with a text link gives index 1 and
							// Place(1, "My SugarSync", link); unknown names give -1 and are
							// skipped.
							int index = PLACE_KEYS.indexOf(nodeName);

							if (index >= 0 && nodeValue != null) {
								Place place = new Place(index, PLACE_TITLES[index], nodeValue);
								places.add(place);
							}
						}
					}
				}

				// dashboardView is set only in onCreateView; until then no buttons can be built.
				if (dashboardView != null) {
					showPlaces();
				}

				// After sign-in, authHandler passes the arguments bundle, which has no "curPlace",
				// so getString returns null and curPlace becomes ""; a saved place is also dropped
				// when nothing loaded.
				if (savedInstanceState != null) {
					curPlace = savedInstanceState.getString("curPlace");
					if (curPlace == null || places.size() == 0) {
						curPlace = "";
					}
				}
				
				if (detailsVisible && dashboardView != null) {
					final String place = curPlace;
					// The details transaction runs on the UI thread, and only while the fragment is
					// still added. An empty place means nothing is selected, so details are not requested.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isAdded()) {
								selectPlace(place, !"".equals(place));
							}
						}
					});
				}

				// Runs on every path so the progress message is always dismissed.
				showPendingError();
			}
		}.start();
	}

	/**
	 * Builds one button per place on the UI thread; clearing the holder first keeps repeated calls
	 * from doubling the buttons on screen. Each button's tag is its link, which placeClickListener
	 * and findViewWithTag rely on.
	 */
	private void showPlaces() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				LinearLayout holder = (LinearLayout) dashboardView.findViewById(R.id.places_holder);
				holder.removeAllViews();
				for (Place place : places) {
					try {
						String title = place.title;
						DashboardButton button = new DashboardButton(getActivity(), PLACE_ICONS[place.index], title, "printer_dashboard");
						button.setTag(place.link);
						holder.addView(button);
						placeViews.add(button);
						button.setOnClickListener(placeClickListener);
					} catch (Exception e) {
                        // A failure on one button is reported and the loop goes on with the next
                        // place.
                        CrashReporter.reportException(e);
                    }
				}
			}
		});
	}

	/**
	 * index selects the icon in PLACE_ICONS; link is the text taken from the user document.
	 */
	private class Place {
		public int index;
		public String title;
		public String link;

		public Place(int index, String title, String link) {
			this.index = index;
			this.title = title;
			this.link = link;
		}
	}

	private boolean isAuthorized() {
		Bundle args = getArguments();
		// A missing key reads as false.
		return args.getBoolean("authorized");
	}

	/**
	 * Written by requestDocument on the worker thread and read then reset by showPendingError on
	 * the UI thread; a null errorMessage selects the resource-only display.
	 */
	boolean errorPending = false;
	int errorResId = 0;
	String errorMessage = null;

	private void showPendingError() {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.dismissProgress();

                        // A 503 reply leaves errorResId at error_sugarsync with the server's
                        // reason phrase, so showErrorWithText is used; resetting afterwards shows
                        // each error once.
                        if (errorPending) {
                            if (errorMessage == null) {
                                activity.showErrorResource(errorResId);
                            } else {
                                activity.showErrorWithText(errorResId, errorMessage);
                            }
                            errorPending = false;
                            errorResId = 0;
                            errorMessage = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        CrashReporter.reportException(e);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.reportException(e);
        }
	}

	/**
	 * Receives sign-in results from SugarSyncAuthDialog. On error, arg1 of 0 means obj is the
	 * whole text; otherwise arg1 is a string resource with optional extra text. A cancel only
	 * clears the flag.
	 */
	private Handler authHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle args = getArguments();
			switch (msg.what) {
                case SugarSyncAuthDialog.MESSAGE_SIGNED_IN:
                    args.putBoolean("authorized", true);
                    authButton.setText(R.string.button_logout);
                    activity.dismissProgress();
                    loadPlaces(args);
                    break;
                case SugarSyncAuthDialog.MESSAGE_ERROR:
                    args.putBoolean("authorized", false);
                    activity.dismissProgress();
                    if (msg.arg1 == 0) {
                        activity.showErrorText((String) msg.obj);
                    } else {
                        if (msg.obj == null) {
                            activity.showErrorResource(msg.arg1);
                        } else {
                            activity.showErrorWithText(msg.arg1, (String) msg.obj);
                        }
                    }
                    break;
                case SugarSyncAuthDialog.MESSAGE_CANCELLED:
                    args.putBoolean("authorized", false);
                    break;
            }
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (ActivityBase) getActivity();
		View detailsMain = activity.findViewById(R.id.details);
		// Checked once here from the activity's layout and not updated afterwards.
		detailsVisible = detailsMain != null && detailsMain.getVisibility() == View.VISIBLE;

		if (isAuthorized()) {
			authButton.setText(R.string.button_logout);
			loadPlaces(savedInstanceState);
		} else {
			authButton.setText(R.string.label_sign_in);
			// Not signed in: in two-pane mode this puts an empty-link details fragment in the
			// pane; in single pane nothing opens because callDetails is false.
			selectPlace("", false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// loadPlaces reads this back when the fragment is recreated.
		bundle.putString("curPlace", curPlace);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		dashboardView = inflater.inflate(R.layout.fragment_details_sugarsync_dashboard, null);
		// authButton is used by onActivityCreated, so this view must be created first.
		authButton = (Button) dashboardView.findViewById(R.id.button_sugarsync_log);
		authButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					if (isAuthorized()) {
						// Sign-out clears the flag, the buttons, the places and the selection,
						// then removes the three stored token entries.
						getArguments().putBoolean("authorized", false);
						authButton.setText(R.string.label_sign_in);
						LinearLayout holder = (LinearLayout) dashboardView.findViewById(R.id.places_holder);
						holder.removeAllViews();
						// The next sign-in, perhaps to another account, loads its own places.
						places = null;

						selectPlace("", false);

						SharedPreferences.Editor editor = activity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE).edit();
						editor.remove("SugarSyncRefreshToken");
						editor.remove("SugarSyncAccessToken");
						editor.remove("SugarSyncExpiration");
						editor.apply();
					} else {
						SugarSyncAuthDialog dialog = new SugarSyncAuthDialog();
						// The dialog's results arrive in authHandler, which loads places on
						// success.
						dialog.setHandler(authHandler);
						dialog.show(getFragmentManager(), "DialogFragmentSugarSyncAuth");
					}
				} catch (Exception e) {
					e.printStackTrace();
                    CrashReporter.reportException(e);
				}
			}
		});

		return dashboardView;
	}

	View.OnClickListener placeClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// The tag is the link that showPlaces set on the button.
			String link = (String) v.getTag();
			selectPlace(link, true);
		}
	};

	/**
	 * Two-pane: checks the matching button and replaces the details fragment unless it already
	 * shows this link. Single pane: opens ActivitySugarSyncDetails only when callDetails is true,
	 * passing the link and the button's text.
	 */
	void selectPlace(final String link, boolean callDetails) {
		curPlace = link;
		if (detailsVisible) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// An empty link leaves the buttons' checked states unchanged.
					if (link != null && !link.equals("")) {
						DashboardButton selectedButton = (DashboardButton) dashboardView.findViewWithTag(link);
						for (DashboardButton button : placeViews) {
							button.setChecked(selectedButton == button);
						}
					}
				}
			});

			Fragment fragment = getFragmentManager().findFragmentById(R.id.sugarsync_details2);
			// Clicking the place already shown finds a CloudStorageFragment3 with an equal,
			// non-empty link, so no transaction runs; an empty link always replaces. A null
			// fragment is ruled out before getLink is called.
			if (fragment == null
					|| !(fragment instanceof CloudStorageFragment3)
					|| !link.equals(((CloudStorageFragment3) fragment).getLink())
					|| link.equals("")) {
				CloudStorageFragment3 detailsFragment = CloudStorageFragment3.newInstance(link, true, callDetails);
				androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.sugarsync_details2, detailsFragment);
				transaction.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_NONE);
				// A load that ends after the state was saved still fills the pane; a restore selects
				// the saved place again.
				transaction.commitAllowingStateLoss();
			}
		} else {
			if (callDetails) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ActivitySugarSyncDetails.class);
				intent.putExtra("link", link);
				// The button is looked up by its link tag, and the place title is added only when
				// one is found.
				DashboardButton button = (DashboardButton) dashboardView.findViewWithTag(link);
				if (button != null) {
					intent.putExtra("place", button.getText());
				}
				startActivity(intent);
			}
		}
	}

	/**
	 * Sends a GET with the access token and 30-second timeouts and parses a 2xx body into a DOM
	 * document. Every other outcome returns null and may set the pending error fields.
	 */
	private Document requestDocument(String url) {
		Document result = null;
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(app.common.net.ServiceHost.resolve(url)).openConnection();
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			con.setDoInput(true);
			con.setUseCaches(false);
			con.setAllowUserInteraction(false);
			con.setRequestMethod("GET");

			// The token is read after the connection object exists but before getResponseCode
			// sends the request, so the header is set in time. Token errors move into the
			// fragment's pending error and are cleared on the tokens object.
			SugarSyncAuthDialog.SugarSyncTokens tokens = new SugarSyncAuthDialog.SugarSyncTokens(activity);
			String accessToken = tokens.getAccessToken();

			if (tokens.hasError) {
				errorPending = tokens.hasError;
				errorResId = tokens.errorRes;
				errorMessage = tokens.errorMessage;
				tokens.hasError = false;
				tokens.errorRes = 0;
				tokens.errorMessage = null;
			}

			if (accessToken == null) {
				// With no token, no request is sent and null is returned; finally still
				// disconnects.
				return result;
			} else {
				con.setRequestProperty("Authorization", accessToken);
			}
			final int responseCode = con.getResponseCode();

			// === обробатыва код =========
			if (responseCode >= 200 && responseCode <= 299) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// entity references from the response are not expanded
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				result = builder.parse(new BufferedInputStream(con.getInputStream()));
			} else if (responseCode >= 500 && responseCode <= 599) {
				errorPending = true;
				errorResId = R.string.error_sugarsync;
				errorMessage = con.getResponseMessage();
			} else if (responseCode >= 400 && responseCode <= 499) {
				errorPending = true;
				errorResId = R.string.error_http;
				errorMessage = con.getResponseMessage();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Network failures show a resource-only message; other exceptions go to the crash
			// reporter and show nothing to the user.
			errorPending = true;
			errorResId = R.string.error_authorization_network;
			errorMessage = null;
		} catch (Exception e) {
			e.printStackTrace();
            CrashReporter.reportException(e);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return result;
	}

}

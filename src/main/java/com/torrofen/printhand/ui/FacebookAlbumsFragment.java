/*
 * Loads the signed-in user's Facebook photo albums in pages on a background pool and shows each as
 * a dashboard button with its cover image. AlbumFetcher asks the Graph API for five albums at a
 * time and posts each parsed Album to messageHandler, which adds it to albums on the main thread.
 * Message 101 then redraws the buttons through showAlbums, while message 102 carries a failure.
 * Tapping a button calls selectAlbum, which opens the album in the details pane when one is
 * visible or in a separate activity otherwise. The selected album is saved and rebuilt across
 * re-creation, and the screen finishes when the access token is missing or expired.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.crash.CrashReporter;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.phone.ActivityGalleryDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ListUtils;
import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbumsFragment extends Fragment {

	private ActivityBase activity;
	private ArrayList<Album> albums;
	private ArrayList<DashboardButton> albumViews;
	private View rootView;
	private ExecutorService executor;
	private boolean hasDetailsPane;

	private Album selectedAlbum;

	/**
	 * Finds the album whose id equals the button's Long tag, set in showAlbums, and selects the
	 * first match.
	 */
	private View.OnClickListener albumClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			for (int i=0; i<albums.size(); i++) {
				if ((Long)view.getTag() == albums.get(i).id) {
					selectAlbum(albums.get(i));
					return;
				}
			}
		}
	};

	/**
	 * Bound to the thread that created the fragment; 101 means fetching ended and redraws the
	 * buttons, and 102 carries the exception that stopped it.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 101:
				activity.dismissProgress();
				
				showAlbums(selectedAlbum);
				break;
			case 102:
				activity.dismissProgress();

				// The exception text is shown only when one is attached and the token is present
				// and unexpired; otherwise the failure just ends the progress dialog.
				if ((msg.obj != null) && (AccessToken.getCurrentAccessToken() != null) && (!AccessToken.getCurrentAccessToken().isExpired())) {
					try {
						activity.showErrorText(((Exception) msg.obj).getMessage());
					} catch (Exception e) {
						CrashReporter.reportException(e);
						e.printStackTrace();
					}
				}

				break;
			default:
				break;
			}

		}
	};

	/**
	 * Creates a five-thread pool lazily, and again whenever the old one was shut down, so a submit
	 * does not go to a stopped pool.
	 */
	private ExecutorService getExecutor() {
		if ((null == executor) || executor.isShutdown()) {
			executor = Executors.newFixedThreadPool(5);
		}
		return executor;
	}

	@Override
	public void onResume() {
		super.onResume();

		AccessToken session = AccessToken.getCurrentAccessToken();
		// No session, or an expired one, ends the host activity, since every album request is made
		// with the current token.
		if ((session == null) || session.isExpired()) {
			activity.finish();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved when no album is selected.
		if (selectedAlbum != null) {
			outState.putLong("id", selectedAlbum.id);
			outState.putInt("count", selectedAlbum.photoCount);
			outState.putString("name", selectedAlbum.name);
			outState.putString("image_url", selectedAlbum.coverUrl);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (rootView != null) {
			showAlbums(selectedAlbum);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (ActivityBase) getActivity();

		// The lists and the progress dialog are created only the first time; later calls keep
		// existing albums, though a fetch is still submitted below.
		if (null == albums) {
			albums = ListUtils.newArrayList();
			albumViews = ListUtils.newArrayList();
			
			activity.showProgressMessage(getResources().getString(R.string.label_processing));
		}
		
		// When the bundle holds no selection keys, getLong and getInt give 0 and getString gives
		// null, so an Album with id 0 is still built.
		if (savedInstanceState != null) {
			long id = savedInstanceState.getLong("id");
			int count = savedInstanceState.getInt("count");
			String name = savedInstanceState.getString("name");
			String image_url = savedInstanceState.getString("image_url");
			selectedAlbum = new Album(id, name, image_url, count);
		}
		
		getExecutor().submit(new AlbumFetcher());

		View details = getActivity().findViewById(R.id.details);
		// A visible details view means a two-pane layout, which selectAlbum uses to choose between
		// a fragment and a new activity.
		hasDetailsPane = details != null && details.getVisibility() == View.VISIBLE;
	}

	/**
	 * Fetches albums page by page on the executor until a page has fewer than five entries, a page
	 * fails, or a JSON error occurs, then signals 101; any other exception signals 102 instead.
	 */
	private class AlbumFetcher implements Runnable {

		@Override
		public void run() {
			boolean hasMore = true;
			try {
				// offset runs five ahead of the Graph offset: the first request sends none, the
				// second sends 5, the third 10, and so on.
				int offset = 5;
				while (hasMore) {
					Bundle args = new Bundle();
					args.putString("limit", "5");
					args.putString("fields", "id,name,cover_photo{images},count");
					if (offset != 5) {
						args.putString("offset", Integer.toString(offset - 5));
					}
					final GraphResponse response = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/albums", args, HttpMethod.GET).executeAndWait();
					FacebookRequestError error = response.getError();
					if (error == null) {
						JSONObject object = response.getJSONObject();
						if (object != null) {
							JSONArray ja;
							try {
								ja = object.getJSONArray("data");

								// A short page is the last; a full page of five triggers one more
								// request, which may come back empty.
								if (ja.length() < 5) {
									hasMore = false;
								}

								for (int i = 0; i < ja.length(); i++) {
									JSONObject albumJson = ja.getJSONObject(i);
									JSONObject coverPic = albumJson.optJSONObject("cover_photo");
									// An album without cover_photo gets an empty image list and so
									// a null cover URL.
									JSONArray ar = (coverPic != null) ? coverPic.getJSONArray("images") : new JSONArray();
									int coverHeight = Integer.MAX_VALUE;
									int coverWidth = Integer.MAX_VALUE;
									String cover_url = null;
									// keep the smaller cover image
									for (int j = 0; j < ar.length(); j++) {
										JSONObject image = ar.getJSONObject(j);
										int height = image.getInt("height");
										int width = image.getInt("width");
										// Example: with images 960x720, 480x360 and 130x98 in that
										// order, each is smaller and the last becomes the cover; a
										// later image smaller in only one side also replaces it.
										if ((height < coverHeight)
												|| (width < coverWidth)) {
											coverHeight = height;
											coverWidth = width;
											cover_url = image.getString("source");
										}
									}
									final Album album = new Album(albumJson.getLong("id"), albumJson.getString("name"), cover_url,
											albumJson.optInt("count"));
									// Albums are added on the handler's thread; these posts are
									// queued before message 101, so all of them are in the list
									// before showAlbums runs.
									messageHandler.post(new Runnable() {
										@Override
										public void run() {
											albums.add(album);
										}
									});
								}
							} catch (JSONException e) {
								CrashReporter.reportException(e);
								e.printStackTrace();
								hasMore = false;
							}

						} else {
							// A page without a body ends the loop like a malformed one.
							hasMore = false;
						}
					} else {
						// An error page ends the loop; the error is shown after the albums.
						hasMore = false;
						errorPending = true;
						errorTitle = error.getErrorType();
						errorMessage = error.getErrorMessage();
					}

					offset += 5;
				}
				messageHandler.sendEmptyMessage(101);
				if (errorPending) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.showErrorMessage(errorTitle, errorMessage);
							errorPending = false;
						}
					});
				}
			} catch (final Exception e) {
				CrashReporter.reportException(e);
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 102;
				msg.obj = e;
				
				messageHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Set on the fetch thread when the Graph API returns an error, and cleared on the UI thread
	 * once the message is shown.
	 */
	boolean errorPending = false;
	String errorTitle;
	String errorMessage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}

		View view = null;

		view = inflater.inflate(R.layout.fragment_details_gallery_dashboard,
				container, false);

		TextView tv = (TextView) view.findViewById(R.id.buckets_text_view);

		tv.setText(R.string.btn_fb_albums);

		// Kept for showAlbums and selectAlbum, which look up the button holder and the buttons
		// inside it.
		rootView = view;

		return view;
	}

	
	void selectAlbum(Album album) {
		selectedAlbum = album;
		// Without a valid token, this fragment is removed, along with any details fragment showing
		// another album, instead of the album being opened.
		if ((AccessToken.getCurrentAccessToken() == null) || AccessToken.getCurrentAccessToken().isExpired()) {
			FacebookAlbumFragment details = (FacebookAlbumFragment) getFragmentManager().findFragmentById(R.id.gallery_details2);
			if (details == null
					|| details.getAlbumId() != album.id) {
				FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
				if (details != null) {
					fragmentTransaction.remove(details);
				}
				fragmentTransaction.remove(this);
				fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				fragmentTransaction.commit();
			}
		} else {
			if (hasDetailsPane) {
				// Display details inside current activity
				if (album != null) {
					DashboardButton selected = (DashboardButton) rootView
							.findViewWithTag(album.id);
					// Checks only the button tagged with this album's id and unchecks every other
					// button in albumViews.
					for (DashboardButton button : albumViews) {
						button.setChecked(selected == button);
					}
					FacebookAlbumFragment details = (FacebookAlbumFragment) getFragmentManager()
							.findFragmentById(R.id.gallery_details2);
					// The details fragment is replaced only when it shows another album, so
					// tapping the open album again changes nothing there.
					if (details == null
							|| details.getAlbumId() != album.id) {

						FacebookAlbumFragment newDetails = FacebookAlbumFragment
								.newInstance("gallery", album.id,
										hasDetailsPane, album.photoCount);

						FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
						fragmentTransaction.replace(
								R.id.gallery_details2, newDetails);
						fragmentTransaction
								.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						fragmentTransaction.commit();
					}
				}
			} else if (album != null) {
				// Start separate activity for details
				Intent intent = new Intent();
				intent.setClass(getActivity(), ActivityGalleryDetails.class);
				intent.putExtra("type", "fb_albums");

				DashboardButton selected = (DashboardButton) rootView
						.findViewWithTag(album.id);

				// The button's text is passed as the bucket title only when the button is found.
				if (selected != null) {
					intent.putExtra("bucket", selected.getText());
				}
				intent.putExtra("albumId", album.id);
				intent.putExtra("count", album.photoCount);

				startActivity(intent);
			}
		}
	}
	
	private void showAlbums(Album album) {
		LinearLayout buttonHolder = (LinearLayout) rootView
				.findViewById(R.id.buckets_holder);
		// Buttons are rebuilt from albums on each call, so the holder matches the current list.
		buttonHolder.removeAllViews();

		for (Album importedAlbum : albums) {
			try {
				String name = importedAlbum.name;
				DashboardButton button = new DashboardButton(getActivity(),
						R.drawable.thumbnail, name, "printer_dashboard");
				button.setTag(Long.valueOf(importedAlbum.id));
				buttonHolder.addView(button);
				albumViews.add(button);
				button.setOnClickListener(albumClickListener);
				// Covers are loaded through the app's image loader into the button just added,
				// found again by its id tag; a failure there is reported and the button stays
				// without a cover.
				if (importedAlbum.coverUrl != null) {
					try {
						DashboardButton imagebutton = (DashboardButton) rootView
								.findViewWithTag(importedAlbum.id);
						PrintHand.getImageLoader().displayImage(importedAlbum.coverUrl,
								imagebutton.getImageView());
					} catch (Exception e) {
						CrashReporter.reportException(e);
					}
				}
				// Marks the button of the passed album, such as the restored selection, as
				// checked.
				if (album != null && album.id == importedAlbum.id) {
					button.setChecked(true);
				}
			} catch (Exception e) {
				CrashReporter.reportException(e);
			}
		}
	}
	
	/**
	 * Holder for one album's Graph id, name, cover URL (null when there is none) and photo count
	 * (0 when count is absent).
	 */
	public class Album {

		public long id;
		public String name;
		public String coverUrl;
		public int photoCount;

		public Album(long id, String name, String coverUrl, int photoCount) {

			this.id = id;
			this.name = name;
			this.coverUrl = coverUrl;
			this.photoCount = photoCount;

		}

	}

}

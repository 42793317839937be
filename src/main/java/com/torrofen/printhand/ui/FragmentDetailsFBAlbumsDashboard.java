/*
 * Shows the signed-in Facebook user's albums as a column of checkable buttons and opens the photos
 * of whichever one is tapped. onActivityCreated submits an AlbumsLoader to a thread pool. The
 * loader pages through the Graph "me/albums" edge five albums at a time, appending each parsed
 * Album to the shared albums list under that list's lock. It then posts MSG_INITUI so the handler
 * rebuilds the buttons on the main thread. A tap finds the album by the button's tag and hands it
 * to showDetails, which either swaps a details fragment into the second pane or starts a separate
 * activity.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.phone.ActivityGalleryDetails;
import com.torrofen.printhand.ui.widget.CheckableLinearLayout;
import com.torrofen.printhand.util.Lists;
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

public class FragmentDetailsFBAlbumsDashboard extends Fragment {

    /**
     * Sent by the loader once paging ends, including after a Graph error, so the status dialog
     * always closes and the buttons are built from whatever was parsed.
     */
    private static final int MSG_INITUI = 101;

    /**
     * Sent when the loader throws; msg.obj carries the exception.
     */
    private static final int MSG_STOP = 102;

    private static final String GRAPH_ALBUMS = "me/albums";

    private View root;

    /**
     * Filled by the loader thread and copied by the main thread, with both sides synchronizing on
     * this list itself.
     */
    private ArrayList<Album> albums;

    private ArrayList<CheckableLinearLayout> albumButtons;

    private ExecutorService executorService;

    /**
     * Last album picked, or the one restored from saved state; initUI uses it to re-check its
     * button.
     */
    private Album curAlbum;

    private ActivityBase mActivity;

    /**
     * True only when the activity's details view exists and is visible; it decides between an
     * in-place fragment and a new activity.
     */
    private boolean mDualPane;

    private View.OnClickListener buttonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the album id that initUI stored as a Long, so the cast and unboxing fail
            // on a view tagged otherwise; the first matching album wins.
            for (int i = 0; i < albums.size(); i++) {
                long tag = (Long) v.getTag();
                if (tag == albums.get(i).id) {
                    showDetails(albums.get(i));
                    break;
                }
            }

        }
    };

    /**
     * Messages from the loader thread are handled here, so the dialog and view changes run on the
     * thread that created the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INITUI:
                    mActivity.stopStatusDialog();
                    // root is null when onCreateView returned early for a missing container, and
                    // then only the dialog is closed.
                    if (root != null) {
                        initUI(curAlbum);
                    }
                    break;
                case MSG_STOP:
                    mActivity.stopStatusDialog();
                    // The exception text is shown only while a valid token exists; with no token
                    // or an expired one the dialog is just closed.
                    if (msg.obj != null && AccessToken.getCurrentAccessToken() != null
                            && !AccessToken.getCurrentAccessToken().isExpired()) {
                        try {
                            mActivity.showErrorDialog(((Exception)msg.obj).getMessage());
                        } catch (Exception e) {
                            UEH.reportThrowable(e);
                            e.printStackTrace();
                        }
                    }
                    break;
            }

        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // We have different layouts, and in one of them this
            // fragment's containing frame doesn't exist.  The fragment
            // may still be created from its saved state, but there is
            // no reason to try to create its view hierarchy because it
            // won't be displayed.  Note this is not needed -- we could
            // just run the code below, where we would create and return
            // the view hierarchy; it would just never be used.
            return null;
        }
        root = inflater.inflate(R.layout.fragment_details_gallery_dashboard, container, false);
        TextView txt_heading = (TextView) root.findViewById(R.id.buckets_text_view);
        txt_heading.setText(R.string.btn_fb_albums);
        return root;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding from curAlbum keeps the picked album checked after the change.
        if (root != null) {
            initUI(curAlbum);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (ActivityBase) getActivity();
        // Only on first creation are the lists made and a processing dialog shown; MSG_INITUI or
        // MSG_STOP closes it.
        if (albums == null) {
            albums = Lists.newArrayList();
            albumButtons = Lists.newArrayList();
            mActivity.alertStatusDialog(getResources().getString(R.string.label_processing));
        }
        // Restores the four fields onSaveInstanceState wrote; if they were never written, Bundle
        // defaults give id 0, count 0 and null strings.
        if (savedInstanceState != null) {
            long id = savedInstanceState.getLong("id");
            int count = savedInstanceState.getInt("count");
            String name = savedInstanceState.getString("name");
            String image_url = savedInstanceState.getString("image_url");
            curAlbum = new Album(id, name, image_url, count);
        }
        // A fresh loader is submitted every time the activity is created.
        getExecutorService().submit(new AlbumsLoader());
        View detailsFrame = getActivity().findViewById(R.id.details);
        mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved until an album has been picked, so curAlbum stays null after restore in
        // that case.
        if (curAlbum != null) {
            outState.putLong("id", curAlbum.id);
            outState.putInt("count", curAlbum.count);
            outState.putString("name", curAlbum.name);
            outState.putString("image_url", curAlbum.image_url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Without a usable token, the whole activity is closed rather than showing stale albums.
        if (accessToken == null || accessToken.isExpired()) {
            mActivity.finish();
        }
    }

    void showDetails(Album album) {
        curAlbum = album;
        if (AccessToken.getCurrentAccessToken() != null
                && !AccessToken.getCurrentAccessToken().isExpired()) {
            if (mDualPane) {
                if (album != null) {
                    // findViewWithTag matches by equals, so the boxed album id finds the button
                    // initUI tagged; every other button in albumButtons is unchecked.
                    CheckableLinearLayout v = (CheckableLinearLayout) root.findViewWithTag(album.id);
                    for (CheckableLinearLayout button : albumButtons) {
                        button.setChecked((v == button));
                    }
                    // If we are not currently showing a fragment for the new
                    // position, we need to create and install a new one.
                    FragmentDetailsFBAlbumDetails details = (FragmentDetailsFBAlbumDetails) getFragmentManager()
                            .findFragmentById(R.id.gallery_details2);
                    // A new details fragment is made only when the pane is empty or shows another
                    // album, so tapping the current album again does not reload it.
                    if (details == null || details.getShownAlbumId() != album.id) {
                        details = FragmentDetailsFBAlbumDetails.newInstance("gallery", album.id,
                                mDualPane, album.count);
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.gallery_details2, details);
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        ft.commit();
                    }
                }
            } else {
                if (album != null) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ActivityGalleryDetails.class);
                    intent.putExtra("type", "fb_albums");
                    // The button text becomes the screen title; it is left out when no button
                    // carries this id.
                    CheckableLinearLayout v = (CheckableLinearLayout) root.findViewWithTag(album.id);
                    if (v != null) {
                        intent.putExtra("bucket", v.getText());
                    }
                    intent.putExtra("albumId", album.id);
                    intent.putExtra("count", album.count);
                    startActivity(intent);
                }
            }
        } else {
            // With the token gone, any details fragment and this fragment are removed instead of
            // opening anything.
            FragmentDetailsFBAlbumDetails details = (FragmentDetailsFBAlbumDetails) getFragmentManager()
                    .findFragmentById(R.id.gallery_details2);
            if (details == null || details.getShownAlbumId() != album.id) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                if (details != null) {
                    ft.remove(details);
                }
                ft.remove(this);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
        }
    }

    /**
     * Makes a five-thread pool on first use and again after any shutdown.
     */
    private ExecutorService getExecutorService() {
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newFixedThreadPool(5);
        }
        return executorService;
    }

    private void initUI(Album curAlbum) {
        LinearLayout buckets_holder = (LinearLayout) root.findViewById(R.id.buckets_holder);
        // Clears the old buttons so a rebuild after a configuration change does not stack a second
        // copy.
        buckets_holder.removeAllViews();
        ArrayList<Album> snapshot;
        // Iterates a copy taken under the lock, so the loader can keep adding albums meanwhile.
        synchronized (albums) {
            snapshot = new ArrayList<Album>(albums);
        }
        for (Album item : snapshot) {
            try {
                String bucket_name = item.name;
                CheckableLinearLayout button = new CheckableLinearLayout(getActivity(),
                        R.drawable.thumbnail, bucket_name, "printer_dashboard");
                button.setTag(item.id);
                buckets_holder.addView(button);
                albumButtons.add(button);
                button.setOnClickListener(buttonsListener);
                if (item.image_url != null) {
                    try {
                        // Finds the button just added by its id tag to reach its image view for
                        // the thumbnail; a loader failure is reported and the button stays without
                        // a picture.
                        CheckableLinearLayout v = (CheckableLinearLayout) root.findViewWithTag(item.id);
                        PrintHand.getImageLoader().displayThumbnail(item.image_url, v.getImageView());
                    } catch (Exception e) {
                        UEH.reportThrowable(e);
                    }
                }
                // Re-checks the saved selection; for example a restored curAlbum with id 42 checks
                // the button tagged 42.
                if (curAlbum != null && curAlbum.id == item.id) {
                    button.setChecked(true);
                }
            } catch (Exception e) {
                UEH.reportThrowable(e);
            }
        }
    }

    private class AlbumsLoader implements Runnable {

        @Override
        public void run() {
            try {
                // j tracks albums requested so far plus five: the first pass sends no offset, j=10
                // sends offset 5, and j=15 sends offset 10.
                int j = 5;
                boolean check = true;
                while (check) {
                    Bundle bundle = new Bundle();
                    bundle.putString("limit", "5");
                    // cover_photo{images} asks Graph to expand the cover photo's image list
                    // inline.
                    bundle.putString("fields", "id,name,cover_photo{images},count");
                    if (j != 5) {
                        bundle.putString("offset", Integer.toString(j-5));
                    }
                    GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                            GRAPH_ALBUMS, bundle, HttpMethod.GET);
                    GraphResponse response = request.executeAndWait();
                    FacebookRequestError error = response.getError();
                    // A Graph error clears check and ends the loop. Its title and description are
                    // kept for the dialog.
                    if (error != null) {
                        check = false;
                        wasError = true;
                        errorTitle = error.getErrorType();
                        errorDescription = error.getErrorMessage();
                    } else {
                        JSONObject jObject = response.getJSONObject();
                        if (jObject != null) {
                            try {
                                JSONArray albumsArray = jObject.getJSONArray("data");
                                int length = albumsArray.length();
                                // A short page is the last one, but its albums are still parsed;
                                // for 12 albums the pages hold 5, 5 and 2, and the third stops the
                                // loop. With exactly 10 albums a third, empty page ends it.
                                if(length < 5) {
                                    check = false;
                                }
                                JSONObject album;
                                for (int i = 0; i < albumsArray.length(); i++) {
                                    album = albumsArray.getJSONObject(i);
                                    // optJSONObject returns null if an album has no cover_photo.
                                    // Such an album is then added without a preview.
                                    JSONObject coverPhoto = album.optJSONObject("cover_photo");
                                    JSONArray images;
                                    JSONObject image;
                                    String preview = null;
                                    // Starting at MAX_VALUE makes the first image always become
                                    // the preview.
                                    int imHeight = Integer.MAX_VALUE;
                                    int imWidth = Integer.MAX_VALUE;
                                    int c_height;
                                    int c_width;
                                    images = coverPhoto != null ? coverPhoto.getJSONArray("images") : new JSONArray();
                                    // pick the smallest cover image as the preview
                                    for(int k = 0; k < images.length(); k++) {
                                        image = images.getJSONObject(k);
                                        c_height = image.getInt("height");
                                        c_width = image.getInt("width");
                                        // An image replaces the preview if either side is smaller;
                                        // for 720x960 then 130x173, the second becomes the
                                        // preview.
                                        if(c_height < imHeight || c_width < imWidth) {
                                            imHeight = c_height;
                                            imWidth = c_width;
                                            preview = image.getString("source");
                                        }
                                    }
                                    Album parsed = new Album(album.getLong("id"), album.getString("name"), preview,
                                            album.optInt("count"));
                                    synchronized (albums) {
                                        albums.add(parsed);
                                    }
                                }
                            } catch (JSONException e) {
                                // Bad JSON ends paging, but albums already added are kept and
                                // still shown.
                                UEH.reportThrowable(e);
                                e.printStackTrace();
                                check = false;
                            }
                        } else {
                            // A response with no JSON body also ends paging.
                            check = false;
                        }
                    }
                    j += 5;
                }
                handler.sendEmptyMessage(MSG_INITUI);
                // Graph errors are shown with their type and message on the UI thread, where
                // wasError is cleared afterwards.
                if (wasError) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.showErrorDialog(errorTitle, errorDescription);
                            wasError = false;
                        }
                    });
                }
            } catch (Exception e) {
                UEH.reportThrowable(e);
                e.printStackTrace();
                Message msg = new Message();
                msg.what = MSG_STOP;
                msg.obj = e;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Holds one album's id, name, smallest cover URL (null without a cover) and photo count.
     */
    public class Album {

        public long id;
        public String name;
        public String image_url;
        public int count;

        public Album(long id, String name, String image_url, int count) {
            this.id = id;
            this.name = name;
            this.image_url = image_url;
            this.count = count;
        }
    }

    /**
     * Written by the loader thread and read in the runnable it posts to the UI thread.
     */
    String errorTitle;
    String errorDescription;
    boolean wasError = false;
}

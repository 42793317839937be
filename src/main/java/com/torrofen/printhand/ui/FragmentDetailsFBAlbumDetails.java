/*
 * Shows the photos of one Facebook album in a checkable grid, lets the user mark them, and opens a
 * print preview for the marked ones. Creating the view reads the album id and expected photo count
 * from the arguments, builds the grid and its adapter, and starts a background thread that pages
 * through the album's photos with Graph API requests. Each parsed photo is posted to a main-thread
 * Handler that appends it to the adapter, while progress updates go through runOnUiThread. The
 * marked-count label and the mark-all toggle are recomputed after each check change, and on phones
 * after each orientation change.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.UEH;
import com.torrofen.printhand.Kernel;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.CheckableImageView;
import com.torrofen.printhand.ui.widget.FBImageAdapter;
import com.torrofen.printhand.ui.widget.LoadedImage;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentDetailsFBAlbumDetails extends Fragment {
    /**
     * Largest page size requested per Graph call; the last request asks only for what remains, so
     * 12 expected photos become limits 5, 5, 2 at offsets 0, 5, 10.
     */
    private static final int IMAGES_LIMIT = 5;
    private static final int MSG_IMAGE = 111;

    /**
     * Static, so one loader thread is shared by every instance of this fragment; loadImages()
     * interrupts the stored thread before replacing it, and the print listener interrupts it
     * before opening the preview.
     */
    private static Thread loadImages;

    private ActivityBase mActivity;
    View root;
    GridView images;
    ProgressBar bar;
    TextView text_fb_loading;
    View progress_bar_fb;
    Button reload;
    FBImageAdapter imageAdapter;
    /**
     * Expected number of photos from the "count" argument; it bounds the download loop and is the
     * total shown in the marked label.
     */
    int imageCount;
    TextView markedText;
    ImageButton markButton;
    /**
     * True only on a non-tablet in landscape, where the vertical toolbar is used instead of the
     * horizontal one.
     */
    boolean landscape;
    boolean isTablet;

    public static FragmentDetailsFBAlbumDetails newInstance(String type, Long albumId, boolean is_tablet, int count) {
        FragmentDetailsFBAlbumDetails f = new FragmentDetailsFBAlbumDetails();

        Bundle args = new Bundle();
        // putLong takes a primitive, so the Long argument is unboxed here and must not be null.
        args.putLong("albumId", albumId);
        args.putString("type", type);
        args.putBoolean("is_tablet", is_tablet);
        args.putInt("count", count);
        f.setArguments(args);

        return f;
    }

    public boolean isTablet() {
        return getArguments().getBoolean("is_tablet");
    }

    public long getShownAlbumId() {
        return getArguments().getLong("albumId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a container the fragment has no visible UI, so nothing is inflated and no
        // download is started.
        if (container == null) {
            return null;
        }

        mActivity = (ActivityBase) getActivity();

        // Must be read before loadImages() below, whose thread uses it as the download target.
        imageCount = getArguments().getInt("count");

        root = inflater.inflate(R.layout.fragment_details_fb_albums_details, null);
        progress_bar_fb = root.findViewById(R.id.progress_bar_fb);
        bar = (ProgressBar) root.findViewById(R.id.progress_bar);
        text_fb_loading = (TextView) root.findViewById(R.id.text_fb_loading);
        reload = (Button) root.findViewById(R.id.button_reload);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Reload empties the old adapter and installs a fresh one, so all check states
                    // are lost, then refreshes the toolbar label and restarts paging from offset
                    // 0.
                    imageAdapter.clear();
                    imageAdapter = new FBImageAdapter(getActivity());
                    images.setAdapter(imageAdapter);
                    images.invalidateViews();

                    initUI(getResources().getConfiguration().orientation);
                    loadImages();
                } catch (Exception e) {
                    UEH.reportThrowable(e);
                    e.printStackTrace();
                }
            }
        });
        reload.setEnabled(true);
        // setupViews creates the grid and adapter before loading starts, so photos posted by the
        // loader have an adapter to land in.
        setupViews();
        loadImages();

        root.findViewById(R.id.button_print_v).setOnClickListener(buttonPrintListener);
        root.findViewById(R.id.button_print_h).setOnClickListener(buttonPrintListener);
        root.findViewById(R.id.button_mark_all_v).setOnClickListener(buttonMarkAllListener);
        root.findViewById(R.id.button_mark_all_h).setOnClickListener(buttonMarkAllListener);

        // Cached before initUI runs, because initUI and onConfigurationChanged decide the toolbar
        // layout from this flag.
        isTablet = isTablet();

        initUI(getResources().getConfiguration().orientation);

        return root;
    }

    @Override
    public void onDestroy() {
        // Clearing the adapter makes photos still queued on the handler be dropped by its null
        // check instead of reaching a destroyed view.
        imageAdapter = null;
        if (images != null)
            images.setAdapter(null);
        images = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActivity == null)
            mActivity = (ActivityFacebook) getActivity();
        // On phones a missing or expired Facebook token closes the host activity whenever the
        // fragment resumes; tablets skip this check.
        if (!isTablet && (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired())) {
            mActivity.finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tablets keep the horizontal toolbar in any orientation, so only phones rebuild the
        // toolbar here.
        if (!isTablet)
            initUI(newConfig.orientation);
    }

    private void initUI(int orientation) {
        landscape = !isTablet && (orientation == Configuration.ORIENTATION_LANDSCAPE);

        // Each toolbar has its own print, mark and label views; markedText and markButton are
        // repointed at the visible pair so invalidateMarked updates what the user sees.
        View image_toolbar_v = root.findViewById(R.id.image_toolbar_v);
        View image_toolbar_h = root.findViewById(R.id.image_toolbar_h);

        if (landscape) {
            image_toolbar_v.setVisibility(View.VISIBLE);
            image_toolbar_h.setVisibility(View.GONE);
            markedText = (TextView) root.findViewById(R.id.text_marked_v);
            markButton = (ImageButton) root.findViewById(R.id.button_mark_all_v);
        } else {
            image_toolbar_v.setVisibility(View.GONE);
            image_toolbar_h.setVisibility(View.VISIBLE);
            markedText = (TextView) root.findViewById(R.id.text_marked_h);
            markButton = (ImageButton) root.findViewById(R.id.button_mark_all_h);
        }

        invalidateMarked();
    }

    private void setupViews() {

        images = (GridView) root.findViewById(R.id.images);
        // Column width is 95 units multiplied by Kernel.density; AUTO_FIT then fits as many
        // columns as the grid width allows.
        images.setColumnWidth((int) (95 * Kernel.density));
        images.setNumColumns(GridView.AUTO_FIT);
        images.setClipToPadding(false);
        images.setOnItemClickListener(new ImagesOnItemClickListener());

        imageAdapter = new FBImageAdapter(getActivity());
        images.setAdapter(imageAdapter);
    }

    private View.OnClickListener buttonPrintListener = new View.OnClickListener() {

        public void onClick(View v) {
            ((ActivityBase) getActivity()).alertStatusDialog(getResources().getString(R.string.label_processing));

            // The checked ids and URLs are read on a worker thread while the status dialog shows;
            // every UI step is posted back with runOnUiThread.
            Thread t = new Thread() {
                @Override
                public void run() {
                    final ArrayList<Long> checked = imageAdapter.getCheckedImageIds();
                    final ArrayList<String> checkedUrl = imageAdapter.getCheckedImageUrls();
                    // With nothing selected the dialog is closed and a toast is shown instead of
                    // opening the preview.
                    if (checked.size() == 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ActivityBase) getActivity()).stopStatusDialog();
                                Toast.makeText(getActivity(), R.string.toast_nothing_selected, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stops background paging before leaving; only the checked URL
                                // list is sent to the preview under "image_url", with type
                                // "facebook".
                                loadImages.interrupt();
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), ActivityPreviewImages.class);
                                intent.putExtra("type", "facebook");
                                intent.putExtra("image_url", checkedUrl);
                                startActivity(intent);
                                ((ActivityBase) getActivity()).stopStatusDialog();
                            }
                        });

                    }
                }
            };
            t.start();
        }

    };

    private View.OnClickListener buttonMarkAllListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Marks every photo currently held by the adapter; invalidateMarked then swaps the
            // button to the unmark listener once all expected photos are marked.
            imageAdapter.setAllChecked(true);
            images.invalidateViews();
            invalidateMarked();
        }

    };

    /**
     * Installed on the mark button by invalidateMarked only while every expected photo is marked.
     */
    private View.OnClickListener buttonUnmarkAllListener = new View.OnClickListener() {

        public void onClick(View v) {
            imageAdapter.setAllChecked(false);
            images.invalidateViews();
            invalidateMarked();
        }

    };

    private void loadImages() {
        if (reload != null) {
            reload.setEnabled(false);
        }
        if (loadImages != null)
            loadImages.interrupt();
        loadImages = new Thread() {
            @Override
            public void run() {
                // Counts photos returned by the service, including entries that failed to parse,
                // so the next offset still moves past them.
                int totalLoaded = 0;
                while (true) {

                    // Progress is reported before each request and once more when the target is
                    // reached, which is what hides the bar at 100 percent.
                    updateProgressBar(totalLoaded, imageCount);
                    if (totalLoaded >= imageCount) {
                        break;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("limit", Integer.toString((imageCount - totalLoaded) > IMAGES_LIMIT ? IMAGES_LIMIT : (imageCount - totalLoaded)));
                    bundle.putString("offset", Integer.toString(totalLoaded));
                    bundle.putString("fields", "id,images");

                    int loaded = 0;
                    try {
                        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), getShownAlbumId() + "/photos", bundle, HttpMethod.GET);
                        GraphResponse response = request.executeAndWait();
                        // A Graph error becomes an exception handled by the outer catch, which
                        // shows an error dialog; loaded then stays 0 and paging stops.
                        if (response.getError() != null) {
                            throw new Exception(response.getError().getErrorMessage());
                        }
                        JSONObject jObject = response.getJSONObject();

                        JSONArray picturesArray = jObject.getJSONArray("data");

                        // Interruption is checked between photos of a page, so an interrupted
                        // loader stops adding photos partway through a response.
                        for (int j = 0; j < picturesArray.length() && !isInterrupted(); j++) {
                            try {
                                JSONObject image = picturesArray.getJSONObject(j);
                                long imageId = image.getLong("id");

                                String source = null;
                                int sourceHeight = 0;
                                int sourceWidth = 0;

                                String preview = null;
                                // Starting at MAX_VALUE, and the source at 0, makes the first
                                // variant both source and preview; because the tests use "or", a
                                // later variant wins if it is larger, or smaller, in either
                                // dimension. With 720x960 then 480x640, the first stays the source
                                // and the second becomes the preview.
                                int previewHeight = Integer.MAX_VALUE;
                                int previewWidth = Integer.MAX_VALUE;

                                // The largest variant becomes the source, the smallest the preview
                                JSONArray imagesArray = image.getJSONArray("images");
                                for (int k = 0; k < imagesArray.length(); k++) {
                                    JSONObject additionalImage = imagesArray.getJSONObject(k);
                                    int imHeight = additionalImage.getInt("height");
                                    int imWidth = additionalImage.getInt("width");
                                    if (imHeight > sourceHeight || imWidth > sourceWidth) {
                                        source = additionalImage.getString("source");
                                        sourceHeight = imHeight;
                                        sourceWidth = imWidth;
                                    }
                                    if (imHeight < previewHeight || imWidth < previewWidth) {
                                        preview = additionalImage.getString("source");
                                        previewHeight = imHeight;
                                        previewWidth = imWidth;
                                    }
                                }
                                // Counted before the URL check, so a photo with no usable variant
                                // still advances the offset.
                                loaded++;
                                if (source != null && preview != null) {
                                    addImage(new LoadedImage(imageId, source, preview));
                                } else {
                                    // Caught just below, so one bad photo is reported and the rest
                                    // of the page continues.
                                    throw new Exception("source is null");
                                }
                            } catch (Exception e) {
                                UEH.reportThrowable(e);
                                e.printStackTrace();
                            }
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActivity.showErrorDialog(e.getMessage());
                            }
                        });
                    }

                    // An empty page or a failed request ends the loop, which also stops it when
                    // the album returns fewer photos than imageCount.
                    if (loaded == 0)
                        break;

                    totalLoaded += loaded;

                }
                // The reload button is re-enabled whether paging reached the target or stopped
                // early.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reload.setEnabled(true);
                    }
                });
            }
        };
        loadImages.start();
    }

    private void updateProgressBar(final int loaded, final int totalCount) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Integer percentage: 7 of 12 gives 700 / 12 = 58. A totalCount of 0 throws
                    // ArithmeticException, which the catch below reports.
                    int progress = 100 * loaded / totalCount;
                    // Shows the bar again when a new load starts after an earlier one hid it at
                    // 100 percent.
                    if (progress < 100.0f && bar.getVisibility() == View.GONE) {
                        bar.setVisibility(View.VISIBLE);
                        text_fb_loading.setVisibility(View.VISIBLE);
                    }
                    bar.setProgress(progress);
                    text_fb_loading.setText(String.format(mActivity.getResources().getString(R.string.label_fb_images_loading), loaded, totalCount));
                    if (progress == 100.0f) {
                        bar.setVisibility(View.GONE);
                        text_fb_loading.setVisibility(View.GONE);
                    }
                    bar.invalidate();
                    text_fb_loading.invalidate();
                } catch (Exception e) {
                    UEH.reportThrowable(e);
                    e.printStackTrace();
                }
            }
        });
    }

    private void addImage(LoadedImage image) {
        // Called from the loader thread; the message is handled on the looper of the thread that
        // constructed the fragment, where the adapter can be changed.
        Message msg = handler.obtainMessage();
        msg.what = MSG_IMAGE;
        msg.obj = image;
        handler.sendMessage(msg);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_IMAGE:
                    // Null after onDestroy, in which case late photos are discarded.
                    if (imageAdapter != null) {
                        imageAdapter.addPhoto((LoadedImage) msg.obj);
                        imageAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    private void invalidateMarked() {
        if (markedText != null && imageAdapter != null) {
            int marked = imageAdapter.getCheckedCount();
            // The total is the expected count, not the loaded count, so with 12 expected and 10
            // loaded and all checked, 10 differs from 12 and the button stays in mark-all mode.
            int total = imageCount;
            markedText.setText(String.format(getResources().getString(R.string.label_marked), marked, total));
            markButton.setOnClickListener(marked == total ? buttonUnmarkAllListener : buttonMarkAllListener);
            markButton.setImageResource(marked == total ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3);
        }
    }

    private class ImagesOnItemClickListener implements AdapterView.OnItemClickListener {

        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            CheckableImageView v = (CheckableImageView) view;
            // Toggles the tapped cell and sets the same state on the adapter's item, so the item's
            // flag matches the view before the label is recounted.
            boolean checked = (!v.isChecked());
            v.setChecked(checked);
            LoadedImage image = (LoadedImage) imageAdapter.getItem(position);
            image.setChecked(checked);
            invalidateMarked();
        }

    }

}

/*
 * Lists the image folders (buckets) in the device media store as checkable buttons with
 * thumbnails, and opens the chosen folder's image grid either beside the list or in a separate
 * activity. onActivityCreated queries the media store for distinct bucket ids, then initUI builds
 * one button per bucket. A background thread then requests each bucket's thumbnail, and the
 * bitmaps reach the buttons through the handler. Each button's tag is its bucket id as an Integer,
 * which is how the click listener, the handler and showDetails find it. Whether the screen is
 * dual-pane comes from a visible details frame in the activity, and showDetails uses it to choose
 * between swapping a fragment and starting ActivityGalleryDetails.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torrofen.UEH;
import com.torrofen.printhand.Kernel;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.services.ImageService;
import com.torrofen.printhand.ui.phone.ActivityGalleryDetails;
import com.torrofen.printhand.ui.widget.CheckableLinearLayout;
import com.torrofen.printhand.util.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FragmentDetailsGalleryDashboard extends Fragment {

	boolean mDualPane;
	/**
	 * Bucket id of the current selection; 0 means nothing is selected, and in dual-pane mode it is
	 * replaced by the first button's bucket id.
	 */
	int mCurBucket = 0;

	View root;
	/**
	 * Filled by initUI and walked by showDetails to move the checked state to the selected bucket.
	 */
	ArrayList<CheckableLinearLayout> bucketButtons;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no container the fragment has no UI, so root stays null and every later initUI or
		// showDetails call guarded by root is skipped.
		if (container == null) {
            return null;
        }
		root = inflater.inflate(R.layout.fragment_details_gallery_dashboard, container, false);
		return root;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (root != null) initUI();
	}
	
	private void initUI() {
		LinearLayout buckets_holder = (LinearLayout) root.findViewById(R.id.buckets_holder);
		// Cleared first so that rebuilding after a configuration change does not add a second set
		// of buttons to the holder.
		buckets_holder.removeAllViews();
		for (Bucket item: buckets) {
			try {
				String bucket_name = item.name;
				CheckableLinearLayout button = new CheckableLinearLayout(getActivity(), 0, bucket_name, "printer_dashboard");
				button.setChecked(mCurBucket == item.id);
				// The tag is an autoboxed Integer, and findViewWithTag compares with equals, so
				// passing an int bucket id later finds this button.
				button.setTag(item.id);
				buckets_holder.addView(button);
				bucketButtons.add(button);
				button.setOnClickListener(buttonsListener);
			} catch (Exception ex) {
				UEH.reportThrowable(ex);
			}
		}
		
		//loading thumbnails
		new Thread() {
			// Thumbnails are requested off the UI thread, and setImage hands each bitmap to the
			// handler instead of touching the button from the callback.
			public void run() {
				for (final Bucket item: buckets) {
					try {
						// Read on every pass because the fragment can be detached while this
						// thread runs; once it is detached, the remaining buckets are not
						// requested.
						final FragmentActivity activity = getActivity();
						if (activity != null) {
							Kernel.getImageService().getThumbnailByImageId(item.image_id, activity, new ImageService.ImageServiceCallback() {
								@Override
								public void ready(ImageService.ImageServiceResult result) {
									if (result.data != null) {
										setImage(result.data, item.id);
									}
								}
							});
						}
					} catch (Exception ex) {
						UEH.reportThrowable(ex);
					}
				}
			}
		}.start();
	}

	private View.OnClickListener buttonsListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showDetails((Integer) view.getTag());
		}
	};
	
	/**
	 * The bitmap travels in obj and the bucket id in the data bundle, so the handler can find the
	 * matching button by tag.
	 */
	private void setImage(Bitmap bitmap, int bucket_id) {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		msg.obj = bitmap;
		b.putInt("bucket_id", bucket_id);
		msg.setData(b);
		handler.sendMessage(msg);
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				// If no button carries this tag, v is null and the resulting exception is caught
				// and reported rather than crashing.
				CheckableLinearLayout v = (CheckableLinearLayout) root.findViewWithTag(msg.getData().getInt("bucket_id"));
				v.setBitmapIcon((Bitmap)msg.obj);
			} catch (Exception ex) {
				UEH.reportThrowable(ex);
			}
		}
	};

	ArrayList<Bucket> buckets;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // load buckets list
        String[] projection = new String[]{
        		MediaStore.Images.Media._ID, 
        		MediaStore.Images.ImageColumns.BUCKET_ID, 
        		MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        
        // The media store is queried only while buckets is still null, so a later
        // onActivityCreated on the same instance reuses the list.
        if (buckets == null) {
	        buckets = Lists.newArrayList();
	        bucketButtons = Lists.newArrayList();
	        // Rows come sorted by folder name, so rows from different buckets can interleave. The
	        // set skips ids already taken, and last skips a run of rows from the same bucket. For
	        // example, rows with bucket ids 5, 5, 7, 5 yield buckets 5 and 7, each keeping the
	        // image id of its first row.
	        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, "bucket_display_name");
			if (cursor != null) {
				Set<Integer> found = new HashSet<Integer>();
				int last = 0;
				if (cursor.moveToFirst()) {
					int imageColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
					int idColumn = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
					int nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					do {
						int id = cursor.getInt(idColumn);
						if (last != id && !found.contains(id)) {
							last = id;
							found.add(id);
							buckets.add(new Bucket(id, cursor.getString(nameColumn), cursor.getInt(imageColumn)));
						}
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
	        
        }
        
    	// initUI needs the bucket list, so it runs here after loading rather than in onCreateView.
    	if (root != null) initUI();
        
        // Check to see if we have a frame in which to embed the details
        // fragment directly in the containing UI.
        View detailsFrame = getActivity().findViewById(R.id.details);
        mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
        
        if (savedInstanceState != null) {
            // Restore last state for checked position.
            mCurBucket = savedInstanceState.getInt("curBucket");
        }
        
        if (mDualPane && bucketButtons != null && bucketButtons.size() > 0) {
            // Make sure our UI is in the correct state.
        	
            if (mCurBucket == 0) mCurBucket = (Integer) bucketButtons.get(0).getTag();
        	// showDetails looks up buttons through root, so it is skipped when there is no view.
        	if (root != null) showDetails(mCurBucket);
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curBucket", mCurBucket);
    }
	
	void showDetails(int bucket_id) {
		mCurBucket = bucket_id;
        if (mDualPane) {
        	// Id 0 means no selection, so the checked states are left alone.
        	if (bucket_id != 0) {
        		CheckableLinearLayout v = (CheckableLinearLayout) root.findViewWithTag(bucket_id);
        		for (CheckableLinearLayout button: bucketButtons) {
        			// Only the button whose instance matches the tag lookup is checked; all others
        			// are unchecked.
        			button.setChecked(v == button);
        		}
        	}
			// Check what fragment is currently shown, replace if needed.
            FragmentDetailsGalleryDetails details = (FragmentDetailsGalleryDetails) 
                getFragmentManager().findFragmentById(R.id.gallery_details2);
            // The fragment is replaced only for a different bucket, so reselecting the shown
            // bucket keeps its grid, scroll position and marks.
            if (details == null || details.getShownBucketId() != bucket_id) {
                // Make new fragment to show this selection.
                details = FragmentDetailsGalleryDetails.newInstance("gallery", bucket_id, mDualPane);

                // Execute a transaction, replacing any existing fragment
                // with this one inside the frame.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.gallery_details2, details);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
        } else {
            // Otherwise we need to launch a new activity to display
            // the selected bucket.
            Intent intent = new Intent();
            intent.setClass(getActivity(), ActivityGalleryDetails.class);
            intent.putExtra("type", "gallery");
            CheckableLinearLayout v = (CheckableLinearLayout) root.findViewWithTag(bucket_id);
            // The folder name is added only when its button is found; the bucket id is always
            // passed.
            if (v != null) intent.putExtra("bucket", v.getText());
            intent.putExtra("bucket_id", bucket_id);
            startActivity(intent);
        }
	}
	
	/**
	 * One media-store folder: its bucket id, its display name, and the id of the first image row
	 * seen for it, which is used as the thumbnail source.
	 */
	public class Bucket {
		
		public int id;
		public int image_id;
		public String name;
		public int thumbnail_id;

		public Bucket(int id, String name, int image_id) {
			this.id = id;
			this.name = name;
			this.image_id = image_id;
		}
		
	}
	
}

/*
 * Lists the device's image buckets from MediaStore as DashboardButtons, loads a thumbnail for each
 * in the background, and opens the chosen bucket either in a side pane or in its own activity.
 * onActivityCreated queries buckets once, builds the buttons through populateBuckets and restores
 * the selection. Buttons are tagged with their bucket id, which is how selectBucket and
 * iconHandler find them again. Thumbnails come back from a worker thread through sendBucketIcon to
 * iconHandler.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images.Media;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.crash.CrashReporter;

import com.torrofen.printhand.AppEnvironment;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.services.ThumbnailLoader;
import com.torrofen.printhand.ui.phone.ActivityGalleryDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ListUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GalleryBucketsFragment extends Fragment {
	/**
	 * Cached across calls; the media query runs only while this is null.
	 */
	ArrayList<Bucket> buckets;
	ArrayList<DashboardButton> bucketViews;
	View rootView;
	boolean twoPane;
	
	/**
	 * Zero means nothing selected; in two-pane mode it is replaced by the first button's bucket
	 * id.
	 */
	int selectedBucket = 0;
	
	public class Bucket {
		public int bucketId;
		public String displayName;
		public int imageId;
		
		public Bucket(int bucketId, String displayName, int id) {
			this.bucketId = bucketId;
			this.displayName = displayName;
			imageId = id;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		String[] proj = new String[] { Media._ID, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME };
		
		if (buckets == null) {
			buckets = ListUtils.newArrayList();
			bucketViews = ListUtils.newArrayList();
			
			// Rows are sorted by bucket display name; each bucket is added at the first row seen
			// with its id, and that row's image id becomes its thumbnail. Because lastBId starts
			// at 0, a row with bucket id 0 is never added.
			Cursor cur = getActivity().getContentResolver().query(Media.EXTERNAL_CONTENT_URI, proj, null, null, Media.BUCKET_DISPLAY_NAME);
			if (cur != null) {
				int bId;
				Set<Integer> bucketsIds = new HashSet<Integer>();
				if (cur.moveToFirst()) {
					int iId = cur.getColumnIndex(Media._ID);
					int bIdId = cur.getColumnIndex(Media.BUCKET_ID);
					int bDisplayNameId = cur.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
					int lastBId = 0;
					do {
						bId = cur.getInt(bIdId);
						if (lastBId != bId && !bucketsIds.contains(bId)) {
							bucketsIds.add(bId);
							buckets.add(new Bucket(
									bId, 
									cur.getString(bDisplayNameId), 
									cur.getInt(iId)));
							lastBId = bId;
						}
					} while (cur.moveToNext());
				}
				cur.close();
			}
		}
		
		if (rootView != null) {
			populateBuckets();
		}
		
		View detailsFrame = getActivity().findViewById(R.id.details);
		// Two-pane layout is detected by a visible details frame in the hosting activity.
		twoPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
        if (savedInstanceState != null) {
        	selectedBucket = savedInstanceState.getInt("curBucket");
        }
		if (twoPane && bucketViews != null && bucketViews.size() > 0) {
	        if (selectedBucket == 0) {
	        	selectedBucket = (Integer)bucketViews.get(0).getTag();
	        }
			if (rootView != null) {
				selectBucket(selectedBucket);
			}
		}
	}
	
	/**
	 * In two-pane mode this checks the matching button, unchecks the others and swaps the side
	 * fragment only when it shows a different bucket; otherwise it opens the gallery details
	 * activity for the bucket.
	 */
	void selectBucket(int id) {

		selectedBucket = id;
		if (twoPane) {
			// Check what fragment is currently shown, replace if needed.
			if (id != 0) {
				DashboardButton clicked = (DashboardButton) rootView.findViewWithTag(id);
				for (DashboardButton b : bucketViews) {
					b.setChecked(clicked == b);
				}				
			}
			
			ImageGalleryFragment details = (ImageGalleryFragment)getFragmentManager().findFragmentById(R.id.gallery_details2);
			if (details == null || details.getBucketId() != id) {
				// Make new fragment to show this selection.
				details = ImageGalleryFragment.newInstance("gallery", id, twoPane);

				// Execute a transaction, replacing any existing fragment
				// with this one inside the frame.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.gallery_details2, details);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commit();
			}

		} else {
			Intent intent = new Intent();
			intent.setClass(getActivity(), ActivityGalleryDetails.class);
			intent.putExtra("type", "gallery");
			DashboardButton b = (DashboardButton)rootView.findViewWithTag(id);
			if (b != null) {
				// The bucket name is passed only when a button with that tag exists.
				intent.putExtra("bucket", b.getText());
			}
			intent.putExtra("bucket_id", id);
			startActivity(intent);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("curBucket", selectedBucket);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (rootView != null) {
			populateBuckets();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		
		rootView = inflater.inflate(R.layout.fragment_details_gallery_dashboard, container, false);
		return rootView;
	}
	
	private View.OnClickListener bucketClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			selectBucket((Integer) v.getTag());
		}
	};
	
	private void populateBuckets() {
		LinearLayout bucketsLayout = (LinearLayout) rootView.findViewById(R.id.buckets_holder);
		bucketsLayout.removeAllViews();
		for (final Bucket bkt : buckets) {
			try {
		    	// A button that fails to build is reported and skipped, so the remaining buckets
		    	// still appear.
		    	DashboardButton b = new DashboardButton(getActivity(), 0, bkt.displayName, "printer_dashboard");
		    	b.setChecked(selectedBucket == bkt.bucketId);
		    	b.setTag(bkt.bucketId);
		    	bucketsLayout.addView(b);
		    	bucketViews.add(b);
		    	b.setOnClickListener(bucketClickListener);
			} catch (Exception e) {
				CrashReporter.reportException(e);
			}
		}
		// thumbnails are loaded in the background and handed to the UI thread
		new Thread() {
			public void run() {
				for (final Bucket bkt : buckets) {
					try {
						// The activity is checked on each pass because the fragment may be
						// detached while thumbnails are still being requested.
						FragmentActivity activity = getActivity();
						if (activity != null) {
							AppEnvironment.getSecondaryService().requestImage(bkt.imageId, activity, new ThumbnailLoader.LoadCallback() {
								public void onResult(ThumbnailLoader.LoadResult loadResult) {
									if (loadResult.bitmap != null){
										sendBucketIcon(loadResult.bitmap, bkt.bucketId);
									}
								}
							});
						}
					} catch (Exception e) {
						CrashReporter.reportException(e);
					}
				}
			}
		}.start();
	}

	/**
	 * Packs the bitmap and bucket id into a message so the button is updated on the handler's
	 * thread instead of the loader's.
	 */
	private void sendBucketIcon(Bitmap bitmap, int bucketId) {
		Message msg = iconHandler.obtainMessage();
		Bundle data = new Bundle();
		msg.obj = bitmap;
		data.putInt("bucket_id", bucketId);
		msg.setData(data);
		iconHandler.sendMessage(msg);
	}
	
	/**
	 * Created with no looper argument, so it runs on the thread that built the fragment; a missing
	 * button or other failure is reported.
	 */
	private Handler iconHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			try {
				DashboardButton button = (DashboardButton) rootView.findViewWithTag(msg.getData().getInt("bucket_id"));
				button.setBitmapIcon((Bitmap) msg.obj);
			} catch (Exception e) {
				CrashReporter.reportException(e);
			}
		};
	};
}

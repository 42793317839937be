/*
 * Shows the images of one media-store bucket in a grid, lets the user mark them, and passes the
 * marked image IDs to a preview screen. onCreateView builds the grid and adapter, restores marked
 * IDs and grid state from the saved bundle, and reads the sort direction from activity
 * preferences. onResume starts an asynchronous media-store query whose cursor arrives in
 * ImageQueryHandler.onQueryComplete, which hands it to the adapter and reapplies marks and the
 * saved grid state. onStop detaches the cursor, so each resume queries again. applyOrientation
 * chooses the vertical or horizontal toolbar and rebinds the counter, mark-all and sort views that
 * updateMarkedCount writes to.
 */
package com.torrofen.printhand.ui;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore.Images;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.crash.CrashReporter;

import com.torrofen.printhand.AppEnvironment;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.ImageAdapter;
import com.torrofen.printhand.util.ListUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * 	Set of photos selection screen
 */
public class ImageGalleryFragment extends Fragment {

	/**
	 * GridView where images is shown
	 */
	GridView imageGrid;
	
	/**
	 * Adapter that get access to images
	 */
	volatile ImageAdapter imageAdapter;
	
	/**
	 * Whether images should be sorted in reversed order
	 */
	boolean sortDescending;

	/**
	 * Whether the grid should get the focus back after its state is restored
	 */
	private boolean restoreFocus;
	
	/**
	 * List of all marked images
	 */
	private ArrayList<Long> checkedIds;
	
	/**
	 * View where counter of marked images is shown 
	 */
	TextView markedText;

	/**
	 * Read from the "is_tablet" argument; when true, applyOrientation always picks the horizontal
	 * toolbar and configuration changes leave the toolbar alone.
	 */
	boolean isTablet;
	boolean isLandscape;
	
	/**
	 * Button that toggles the sort direction
	 */
	ImageButton sortButton;
	
	/**
	 * Points at the mark-all button of whichever toolbar applyOrientation chose; updateMarkedCount
	 * switches its listener between marking and unmarking all images.
	 */
	ImageButton markAllButton;
	
	View rootView;

	public static ExecutorService executor;
	
	/**
	 * For access to the list of pictures
     */
	private ImageQueryHandler queryHandler;
	
	/**
	 * Media type passed in the arguments
	 */
	private String mediaType;

    /**
     * Shows a progress message, reads the checked IDs on a background thread, then returns to the
     * UI thread either to show a toast or to open the preview screen; the progress message is
     * dismissed on both paths.
     */
    private View.OnClickListener printClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ((ActivityBase) getActivity()).showProgressMessage(getResources().getString(R.string.label_processing));
            new Thread() {
                public void run() {
                    final ArrayList<Long> checked = imageAdapter.getCheckedIds();

                    // With nothing marked, no preview is started and the user only sees the toast.
                    if (checked.size() == 0) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                ((ActivityBase) getActivity()).dismissProgress();
                                Toast.makeText(getActivity(), R.string.toast_nothing_selected, Toast.LENGTH_LONG).show();
                            }
                        });
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), ActivityPreviewImages.class);
                                intent.putExtra("type", mediaType);
                                // ArrayList is Serializable, so the ID list travels as a
                                // serializable extra next to the media type from the arguments.
                                intent.putExtra("image_id", checked);
                                startActivity(intent);
                                ((ActivityBase) getActivity()).dismissProgress();
                            }
                        });
                    }
                }
            }.start();
        }
    };


    /**
	 * Mark all images
	 */
	private View.OnClickListener markAllListener = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
			// invalidateViews redraws the visible cells so their marks change without a new query;
			// updateMarkedCount then flips the button to the unmark-all action.
			imageAdapter.setAllChecked(true);
			imageGrid.invalidateViews();
			updateMarkedCount();
        }
    };
    
	/**
	 * Unmark all images
	 */
	private View.OnClickListener unmarkAllListener = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
			// Same refresh as marking all; afterwards updateMarkedCount switches the button back
			// to mark-all.
			imageAdapter.setAllChecked(false);
			imageGrid.invalidateViews();
			updateMarkedCount();
        }
    };
    
    /**
     * Grid scroll state from the saved bundle, kept until the first query result so it is applied
     * once the grid has rows, then cleared so later reloads keep the current position.
     */
    private Parcelable listState = null;

	/**
	 * Holds the fragment only weakly, so a pending query does not keep the fragment reachable
	 * after it goes away.
	 */
	private static class ImageQueryHandler extends AsyncQueryHandler {
		
        protected final WeakReference<ImageGalleryFragment> activityRef;

        public ImageQueryHandler(ImageGalleryFragment activity) {
            // Needs the fragment to be attached, because the content resolver comes from
            // getActivity().
            super(activity.getActivity().getContentResolver());
            activityRef = new WeakReference<ImageGalleryFragment>(activity);
        }

	    @Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        	ImageGalleryFragment activity = activityRef.get();
        	
	        // The cursor goes to the adapter only while the fragment is alive and isRemoving() is false.
	        // Otherwise it is closed here, because nothing else would ever own it.
	        if (activity != null && !activity.isRemoving()) {

	            // Replace adapter's cursor with the query result.
	            activity.imageAdapter.setLoading(false);
	            activity.imageAdapter.changeCursor(cursor);
	            // And select checked items
	            activity.imageAdapter.setCheckedIds(activity.checkedIds);
	            if (activity.listState != null) {
	            	// The saved grid state and focus are restored only after the new cursor is in
	            	// place.
	            	activity.imageGrid.onRestoreInstanceState(activity.listState);
	            	if (activity.restoreFocus) activity.imageGrid.requestFocus();
	            	activity.restoreFocus = false;
	            	activity.listState = null;
	            }
	            activity.updateMarkedCount();
	        } else {
	            cursor.close();
	        }

	        // Runs even while the fragment is being removed; the grid is hidden when the adapter
	        // has no rows.
	        if (activity != null) {
	        	if (activity.imageGrid != null && 
	        			activity.imageAdapter != null) {
	    	        activity.imageGrid.setVisibility(activity.imageAdapter.isEmpty() ? View.GONE : View.VISIBLE);
	        	}
	        }
	    }
	}
	
	/**
	 * Shows "marked of total" and sets the mark-all button; e.g. 3 of 10 gives the mark-all
	 * listener and the not-ok icon, 10 of 10 gives unmark-all and the ok icon, and 0 of 0 gives
	 * unmark-all with the not-ok icon.
	 */
	private void updateMarkedCount() {
		try {
			if (markedText != null) {
				int mc = imageAdapter.getCheckedCount(); 
				int tc = imageGrid.getCount();
				markedText.setText(String.format(getResources().getString(R.string.label_marked), mc, tc));
				
				markAllButton.setOnClickListener(mc==tc?unmarkAllListener:markAllListener);
				markAllButton.setImageResource((tc==0||mc!=tc)?R.drawable.icon_not_ok3:R.drawable.icon_ok3);
			}
		} catch (Exception e) {
			CrashReporter.reportException(e);
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
        // Reset the adapter's scroll state and reload the images
        if (imageAdapter != null) {
        	// 0 is the idle scroll state of AbsListView.OnScrollListener; the adapter is the
        	// grid's scroll listener.
        	imageAdapter.scrollState = 0;
        }
        
        // A fresh query is needed on every resume because onStop detached the cursor.
        loadImages();
	}

	@Override
	public void onStop() {
		super.onStop();
        // Suspend updates of image adapter
        imageAdapter.setLoading(true);
        imageAdapter.changeCursor((Cursor)null);
        imageAdapter.cancelLoading();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only phones swap toolbars on rotation.
		if (!isTablet) {
			applyOrientation(newConfig.orientation);
		}
	}

	public int getBucketId() {
		return getArguments().getInt("bucket_id");
	}
	
	public boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}
	
	/**
	 * Load list of images
	 */
	public void loadImages() {
        // Suspend the adapter while the query runs.
        if (imageAdapter != null) {
        	imageAdapter.setLoading(true);
        }

		// Created here if missing, so loadImages can be called before onCreateView has run.
		if (queryHandler == null) queryHandler = new ImageQueryHandler(this);
		
        // Cancel any outstanding image queries we might have.
        queryHandler.cancelOperation(41);
        
    	String[] projection = { Images.Media._ID, Images.Media.BUCKET_ID, Images.Media.DATE_TAKEN };
    	Uri uri = Images.Media.EXTERNAL_CONTENT_URI;
        // e.g. sortDescending true gives DATE_TAKEN + " DESC", newest photos first.
        String sortOrder = Images.Media.DATE_TAKEN + (sortDescending ? " DESC":" ASC");

        // Restricts rows to the bucket from the arguments, passed as a bound selection argument.
        queryHandler.startQuery(41, null, uri, projection, 
        		Images.Media.BUCKET_ID + "=?", 
        		new String[] { String.valueOf(getBucketId()) }, 
        		sortOrder);
	}

	private void applyOrientation(int orientation) {
		// Landscape layout applies only on non-tablets.
		isLandscape = !isTablet && orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		View toolbarVertical = rootView.findViewById(R.id.image_toolbar_v);
		View toolbarHorizontal = rootView.findViewById(R.id.image_toolbar_h);
		
		if (isLandscape) {
			toolbarVertical.setVisibility(View.VISIBLE);
			toolbarHorizontal.setVisibility(View.GONE);

			// The fields are rebound to the views of the visible toolbar so updateMarkedCount and
			// the sort listener update the shown controls.
			markedText = (TextView) rootView.findViewById(R.id.text_marked_v);
			markAllButton = (ImageButton) rootView.findViewById(R.id.button_mark_all_v);
			sortButton = (ImageButton) rootView.findViewById(R.id.button_sort_v);
		} else {
			toolbarVertical.setVisibility(View.GONE);
			toolbarHorizontal.setVisibility(View.VISIBLE);
			
			markedText = (TextView) rootView.findViewById(R.id.text_marked_h);
			markAllButton = (ImageButton) rootView.findViewById(R.id.button_mark_all_h);
			sortButton = (ImageButton) rootView.findViewById(R.id.button_sort_h);
		}
	
		sortButton.setImageResource(sortDescending ? R.drawable.icon_sort_desc : R.drawable.icon_sort);
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortDescending = !sortDescending;
				sortButton.setImageResource(sortDescending ? R.drawable.icon_sort_desc : R.drawable.icon_sort);
				// commit writes the preference synchronously, so the next onCreateView reads the
				// new direction.
				getActivity().getPreferences(Context.MODE_PRIVATE).edit().putBoolean("sort_direction_desc", sortDescending).commit();
	        	// Marks are captured before reloading so onQueryComplete can put them back on the
	        	// reordered cursor.
	        	checkedIds = imageAdapter.getCheckedIds();
	        	loadImages();
			}
		});
	        	
		// Gives the newly chosen mark-all button its listener and icon.
		updateMarkedCount();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The grid state is saved here by hand because the grid's own saving is disabled in
	    // onCreateView.
	    if (imageGrid != null) {
		    outState.putParcelable("liststate", imageGrid.onSaveInstanceState());
		    outState.putBoolean("focused", imageGrid.hasFocus());
	    }
	    // checkedIds is non-null only after onCreateView; the current marks are read from the
	    // adapter at save time.
	    if (checkedIds != null && imageAdapter != null) {
	    	checkedIds = imageAdapter.getCheckedIds();
	    	outState.putLongArray("checked", toLongArray(checkedIds));
	    }
	}	
	
    /**
     * Packs the media type, bucket ID and tablet flag into arguments that getBucketId, isTablet
     * and onCreateView read back.
     */
    public static ImageGalleryFragment newInstance(String type, int bucketId, boolean isTablet) {
    	ImageGalleryFragment f = new ImageGalleryFragment();
		Bundle args = new Bundle();
		args.putInt("bucket_id", bucketId);
		args.putString("type", type);
		args.putBoolean("is_tablet", isTablet);
		f.setArguments(args);
		return f;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
        // Without a container no view is built and the other fields stay unset.
        if (container == null) {  
            return null;  
        }

        if (savedInstanceState != null) {
            listState = savedInstanceState.getParcelable("liststate");
            restoreFocus = savedInstanceState.getBoolean("focused");
            // toLongList turns a missing array into an empty list.
            checkedIds = toLongList(savedInstanceState.getLongArray("checked"));
        } else {
            checkedIds = ListUtils.newArrayList();
        }
        
        mediaType = getArguments().getString("type");
        
	    rootView = inflater.inflate(R.layout.fragment_details_gallery_details, null);
	    rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

	    imageGrid = ((GridView)rootView.findViewById(R.id.images));
	    // 95 density-scaled pixels per column, e.g. density 2.0 gives 190 px; AUTO_FIT fits as
	    // many columns as the width allows.
	    imageGrid.setColumnWidth((int) (95 * AppEnvironment.density));
	    imageGrid.setNumColumns(GridView.AUTO_FIT);

	    imageGrid.setClipToPadding(false);
        imageAdapter = new ImageAdapter(this, imageGrid);
        imageGrid.setAdapter(imageAdapter);
        imageGrid.setOnScrollListener(imageAdapter);
        imageGrid.setOnItemClickListener(new ItemClickListener());
        // Stops automatic restoration, which would run before the images load; the fragment
        // restores the state itself in onQueryComplete.
        imageGrid.setSaveEnabled(false);
        
        queryHandler = new ImageQueryHandler(this);

        // Both toolbars get listeners because either may become visible after rotation.
        rootView.findViewById(R.id.button_print_v).setOnClickListener(printClickListener);
	    rootView.findViewById(R.id.button_print_h).setOnClickListener(printClickListener);
	    rootView.findViewById(R.id.button_mark_all_v).setOnClickListener(markAllListener);
	    rootView.findViewById(R.id.button_mark_all_h).setOnClickListener(markAllListener);	    

        isTablet = isTablet();

        // Descending is the default when no preference is stored.
        sortDescending = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("sort_direction_desc", true);
        applyOrientation(getResources().getConfiguration().orientation);

		return rootView;
    }
    
    /**
     * A null list gives an empty array; each Long is unboxed into the primitive array.
     */
    public static long[] toLongArray(ArrayList<Long> list) {
    	int size = list != null ? list.size() : 0;
    	long[] tmp = new long[size];
    	for (int i = 0; i < size; i++) {
    		tmp[i] = list.get(i);
    	}
    	return tmp;
    }
    
    public static ArrayList<Long> toLongList(long[] array) {
    	ArrayList<Long> tmp = new ArrayList<Long>(0);
    	if (array != null) {
    		for (long t : array) {
    			tmp.add(t);
    		}
    	}
    	return tmp;
    }
    
	/**
	 * Handler of clickers for items of the gallery
	 *
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Toggles the mark on the tapped position and redraws before the counter is updated.
			imageAdapter.toggleSelection(position);
			imageAdapter.notifyDataSetChanged();
			updateMarkedCount();
		}
	}//ItemClickListener
}

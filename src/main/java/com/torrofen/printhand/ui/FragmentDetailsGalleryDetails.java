/*
 * Shows the images of one media-store bucket in a checkable grid. From it the user can mark
 * images, flip the date-taken sort order and send the marked image ids to ActivityPreviewImages.
 * newInstance stores the bucket id, type and tablet flag as arguments, and onCreateView builds the
 * grid around an ImageAdapter. onResume starts an asynchronous media-store query through
 * QueryHandler, whose completion gives the cursor to the adapter, reapplies the checked ids held
 * in mChecked and restores any saved grid state. mChecked carries marks across saved state and
 * re-sorting: it is refreshed from the adapter before each re-query and pushed back after. initUI
 * selects one of two toolbars, and invalidateMarked keeps the marked-count label and the mark-all
 * button in step with the adapter.
 */
package com.torrofen.printhand.ui;

import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.UEH;
import com.torrofen.printhand.Kernel;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.ImageAdapter;
import com.torrofen.printhand.util.Lists;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class FragmentDetailsGalleryDetails extends Fragment {
    
    public static ExecutorService sImageFetchThreadPool;

    /**
     * Identifies this fragment's query, so cancelOperation can drop a pending one before the next
     * is started.
     */
    private static final int QUERY_TOKEN = 41;
    
    ImageButton markButton;
    TextView markedText;
    ImageButton sortButton;
    
    /**
     * True only on a non-tablet in landscape orientation; it selects the vertical toolbar.
     */
    boolean landscape;
    boolean isTablet;
    int imageCount;

    /**
     * True sorts newest first by date taken; it is loaded from activity preferences, defaults to
     * true and is flipped by the sort button.
     */
    boolean desc;

    /**
     * This is the Adapter being used to display the list's data.
     */
    volatile ImageAdapter mAdapter;
    
    /**
     * This is the GridView displaying the data.
     */
    GridView mListView;
    
    View root;
    
    private QueryHandler mQueryHandler;
    
    private static final String LIST_STATE_KEY = "liststate";
    private static final String FOCUS_KEY = "focused";
    private static final String CHECKED_KEY = "checked";

    private boolean mListHasFocus;
    /**
     * Ids of checked images kept outside the adapter, so they survive state saves and re-queries
     * and can be applied after each query completes.
     */
    private ArrayList<Long> mChecked;

	private String type;
	
	/**
     * Create a new instance for the given bucket.
     * This is how Fragments should be created: by a factory method that
     * handles creating the Fragment itself, creating the correct arguments to
     * be assigned, and any other pre-initialization.
     */
    public static FragmentDetailsGalleryDetails newInstance(String type, int bucket_id, boolean is_tablet) {
    	FragmentDetailsGalleryDetails f = new FragmentDetailsGalleryDetails();

        // Supply bucket and display options as arguments.
        Bundle args = new Bundle();
        args.putInt("bucket_id", bucket_id);
        args.putString("type", type);
        args.putBoolean("is_tablet", is_tablet);
        f.setArguments(args);

        return f;
    }

    public boolean isTablet() {
		Bundle args = getArguments();
		// Arguments exist only when the fragment was made through newInstance; otherwise
		// getArguments returns null and this throws.
		return args.getBoolean("is_tablet");
	}

	public int getShownBucketId() {
		Bundle args = getArguments();
		// Defaults to 0 when no bucket id was supplied.
		return args.getInt("bucket_id", 0);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // If activity recreated (such as from screen rotate), restore
        // the previous list state and checked images set by onSaveInstanceState().
        if (container == null) {
            return null;
        }
        
    	if (savedInstanceState != null) {
            mListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
            mListHasFocus = savedInstanceState.getBoolean(FOCUS_KEY);
            // A missing array becomes an empty list, so mChecked is never null after this point.
            mChecked = convertArray(savedInstanceState.getLongArray(CHECKED_KEY));
        } else {
        	mChecked = Lists.newArrayList();
        }
    	
    	type = getArguments().getString("type");

        // Inflate the layout containing the image grid.
        root = inflater.inflate(R.layout.fragment_details_gallery_details, null);
        // Inflated without a parent, the layout's own params are dropped, so full-size params are
        // set explicitly.
        root.setLayoutParams(new ViewGroup.LayoutParams(
   			 ViewGroup.LayoutParams.MATCH_PARENT,
   			 ViewGroup.LayoutParams.MATCH_PARENT));
        
        mListView = (GridView) root.findViewById(R.id.images);
        // Column width is 95 density-independent units in pixels, truncated; for example, a
        // density of 1.5 gives 142.
        mListView.setColumnWidth((int) (95 * Kernel.density));
        mListView.setNumColumns(GridView.AUTO_FIT);
        mListView.setClipToPadding(false);
        mAdapter = new ImageAdapter(this, mListView);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(mAdapter);
        mListView.setOnItemClickListener(new ImagesOnItemClickListener());
        // The grid does not save its own state; it is saved under LIST_STATE_KEY and restored in
        // onQueryComplete, once the grid has data to scroll.
        mListView.setSaveEnabled(false);
        
        // Needs an attached activity, because QueryHandler takes its content resolver.
        mQueryHandler = new QueryHandler(this);

        root.findViewById(R.id.button_print_v).setOnClickListener(buttonPrintListener);
        root.findViewById(R.id.button_print_h).setOnClickListener(buttonPrintListener);
        root.findViewById(R.id.button_mark_all_v).setOnClickListener(buttonMarkAllListener);
        root.findViewById(R.id.button_mark_all_h).setOnClickListener(buttonMarkAllListener);
        
        isTablet = isTablet();
        desc = getActivity().getPreferences(0).getBoolean(SORT_DIRECTION_DESC, true);
        initUI(getResources().getConfiguration().orientation);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter's scroll state is reset to idle before reloading, so it does not keep a
        // scroll state from before the pause.
        if (mAdapter != null) mAdapter.mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        // Queries on every resume, which pairs with onStop dropping the cursor.
        startQuery();
    }
    
    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        if (mListView != null) {
            icicle.putParcelable(LIST_STATE_KEY, mListView.onSaveInstanceState());
            icicle.putBoolean(FOCUS_KEY, mListView.hasFocus());
        }
        if (mChecked != null && mAdapter != null) {
        	// Takes the latest marks from the adapter, so the saved array includes taps made since
        	// the last query.
        	mChecked = mAdapter.getCheckedImageIds();
        	icicle.putLongArray(CHECKED_KEY, convertList(mChecked));
		}
    }
    
    public static long[] convertList(ArrayList<Long> list) {
		// A null list yields an empty array.
		int len = (list != null) ? list.size() : 0;
		long[] array = new long[len];
		for (int i = 0; i < len; i++) array[i] = list.get(i);
		return array;
	}
	
	public static ArrayList<Long> convertArray(long[] array) {
		ArrayList<Long> result = new ArrayList<Long>((array != null) ? array.length : 0);
		if (array != null) for (long item: array) result.add(item);
		return result;
	}

    public void startQuery() {
    	// The loading flag is cleared again in onQueryComplete.
    	if (mAdapter != null) mAdapter.setLoading(true);
    	// Created lazily here in case onCreateView did not create it.
    	if (mQueryHandler == null) mQueryHandler = new QueryHandler(this);
        // Cancels any pending query, so a result from an earlier sort order cannot arrive after
        // this one.
        mQueryHandler.cancelOperation(QUERY_TOKEN);
        String[] projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.DATE_TAKEN
        };
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // For example, desc true yields the sort clause "datetaken DESC".
        String sortOrder = MediaStore.Images.ImageColumns.DATE_TAKEN + (desc ? " DESC" : " ASC");
        mQueryHandler.startQuery(
                QUERY_TOKEN,
                null,
                uri,
                projection,
                MediaStore.Images.Media.BUCKET_ID + "=?",
                new String[] {String.valueOf(getShownBucketId())},
                sortOrder);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Drops the cursor and pending image fetches while stopped; onResume's query refills the
        // grid.
        mAdapter.setLoading(true);
        mAdapter.changeCursor(null);
        mAdapter.clearImageFetching();
    }
    
	private View.OnClickListener buttonPrintListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			((ActivityBase) getActivity()).alertStatusDialog(getResources().getString(R.string.label_processing));
			// The marked ids are read on a worker thread. Both branches return to the UI thread,
			// close the status dialog opened just above and either show a toast or start the
			// preview.
			Thread t = new Thread() {
				public void run() {
					final ArrayList<Long> checked = mAdapter.getCheckedImageIds();
					if (checked.size() == 0) {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								((ActivityBase) getActivity()).stopStatusDialog();
								Toast.makeText(getActivity(), R.string.toast_nothing_selected, Toast.LENGTH_LONG).show();
							}
						});
					} else {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
						        Intent intent = new Intent();
						        intent.setClass(getActivity(), ActivityPreviewImages.class);
						        intent.putExtra("type", type);
						        // The ArrayList of Long ids is passed as a serializable extra.
						        intent.putExtra("image_id", checked);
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
		@Override
		public void onClick(View view) {
			mAdapter.setAllChecked(true);
			// Visible cells are redrawn so their check marks reflect the new state.
			mListView.invalidateViews();
			invalidateMarked();
		}
	};
	
	private View.OnClickListener buttonUnmarkAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			mAdapter.setAllChecked(false);
			mListView.invalidateViews();
			invalidateMarked();
		}
	};
	
	private Parcelable mListState = null;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Tablets keep one layout; only phones switch toolbars on rotation.
		if (!isTablet) initUI(newConfig.orientation);
	}
	
	private static final String SORT_DIRECTION_DESC = "sort_direction_desc";

    private void initUI(int orientation) {
    	landscape = !isTablet && orientation == Configuration.ORIENTATION_LANDSCAPE;
    	View image_toolbar_v = root.findViewById(R.id.image_toolbar_v);
    	View image_toolbar_h = root.findViewById(R.id.image_toolbar_h);
		
    	if (landscape) {
			image_toolbar_v.setVisibility(View.VISIBLE);
			image_toolbar_h.setVisibility(View.GONE);
			markedText = (TextView) root.findViewById(R.id.text_marked_v);
			markButton = (ImageButton) root.findViewById(R.id.button_mark_all_v);
			sortButton = (ImageButton) root.findViewById(R.id.button_sort_v);
		} else {
			image_toolbar_v.setVisibility(View.GONE);
			image_toolbar_h.setVisibility(View.VISIBLE);
			markedText = (TextView) root.findViewById(R.id.text_marked_h);
			markButton = (ImageButton) root.findViewById(R.id.button_mark_all_h);
			sortButton = (ImageButton) root.findViewById(R.id.button_sort_h);
		}
    	
    	sortButton.setImageResource(desc ? R.drawable.icon_sort_desc : R.drawable.icon_sort);
     	// A new listener is attached on every initUI, replacing the one on the toolbar now in use.
     	sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				desc = !desc;
		    	sortButton.setImageResource(desc ? R.drawable.icon_sort_desc : R.drawable.icon_sort);
		    	// The direction is persisted so the next onCreateView restores it.
		    	getActivity().getPreferences(0).edit().putBoolean(SORT_DIRECTION_DESC, desc).commit();
		    	// Marks are saved before re-querying, so onQueryComplete reapplies them to the
		    	// reordered cursor.
		    	mChecked = mAdapter.getCheckedImageIds();
		    	startQuery();
			}
		});
		
    	invalidateMarked();
    }

	private void invalidateMarked() {
		try {
			if (markedText != null) {
				int marked = mAdapter.getCheckedCount();
				int total = mListView.getCount();
				// For example, 3 marked of 10 shown images are formatted into the label's two
				// placeholders.
				markedText.setText(String.format(getResources().getString(R.string.label_marked), marked, total));
				// When every image is marked, the button switches to unmark-all. With 0 of 0 this
				// also picks unmark-all, but the icon stays not-ok because total is 0.
				markButton.setOnClickListener(marked == total ? buttonUnmarkAllListener : buttonMarkAllListener);
				markButton.setImageResource((total != 0 && marked == total) ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3);
			}
		} catch (Exception ex) {
			UEH.reportThrowable(ex);
			ex.printStackTrace();
		}
	}
    
    private class ImagesOnItemClickListener implements AdapterView.OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			mAdapter.toggle(position);
			mAdapter.notifyDataSetChanged();
			invalidateMarked();
		}
		
	}
    
    private static class QueryHandler extends AsyncQueryHandler {
    	
    	/**
    	 * Held weakly, so a pending query does not keep a destroyed fragment alive.
    	 */
    	protected final WeakReference<FragmentDetailsGalleryDetails> mFragment;

        public QueryHandler(FragmentDetailsGalleryDetails fragment) {
            super(fragment.getActivity().getContentResolver());
            mFragment = new WeakReference<FragmentDetailsGalleryDetails>(fragment);
        }
        
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            FragmentDetailsGalleryDetails fragment = mFragment.get();
            // Results go only to a live fragment that is not being removed; otherwise the cursor
            // is closed here, since nothing else will own it.
            if (fragment != null && !fragment.isRemoving()) {
                fragment.mAdapter.setLoading(false);
                fragment.mAdapter.changeCursor(cursor);
                // Reapplies the saved marks to the new cursor, for example after rotation or a
                // sort change.
                fragment.mAdapter.setCheckedImageIds(fragment.mChecked);
                
                // Saved grid state is restored only once, after data exists, and is then cleared
                // so later queries do not jump back to it.
                if (fragment.mListState != null) {
                    fragment.mListView.onRestoreInstanceState(fragment.mListState);
                    if (fragment.mListHasFocus) {
                        fragment.mListView.requestFocus();
                    }
                    fragment.mListHasFocus = false;
                    fragment.mListState = null;
                }
                fragment.invalidateMarked();
            } else {
                cursor.close();
            }
            
            if (fragment != null && fragment.mListView != null && fragment.mAdapter != null) {
            	// Hides the grid when the bucket has no images.
            	fragment.mListView.setVisibility(fragment.mAdapter == null || fragment.mAdapter.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }
    }
	
}

/*
 * Hosts a folder explorer for one link and lets the user narrow its listing by a file-type filter
 * and a search text. newInstance packs the link, tablet and enabled flags into arguments that the
 * private getters read back. Filter buttons, the filter dialog, the search box and the first start
 * all funnel into setDeviceAndFilter, which updates the shared filter state and the toolbar and
 * then replaces the child explorer fragment. The filter index and search text are static, so they
 * are shared by every instance and outlive a single fragment, and they are also saved and restored
 * through the instance-state bundle.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.CheckableLinearLayout;
import com.torrofen.printhand.util.Lists;

import java.util.ArrayList;

public class FragmentDetailsSugarSyncDetails extends Fragment {
	
	/**
	 * Empty means no text search; a non-empty value forces the filtered explorer type in
	 * getFragmentExplorerType.
	 */
	public static String mCurrentFilesTextFilter = "";
	/**
	 * Index into filters; the FILTER_* constants name the first three positions.
	 */
	public static int mCurrentFilesFilter = 0;
	
	static final int FILTER_ALL_FILES = 0;
	static final int FILTER_IMAGES = 1;
	static final int FILTER_DOCUMENTS = 2;
	
	private String[] filters;
	
	ArrayList<CheckableLinearLayout> buttonsFilters;
	
	FragmentExplorerSugarSync fragmentExplorer;
	
	View root;
	
	EditText item_search_text;
	View item_search_button;
	
	boolean landscape;
	boolean hasToolbarButton;
	
    boolean isTablet;
    
    ActivityBase mActivity;
    
    Button reload;
	
	/**
	 * Values go into the argument bundle rather than fields so the framework can restore them when
	 * it recreates the fragment.
	 */
	public static FragmentDetailsSugarSyncDetails newInstance(String link, boolean is_tablet, boolean enabled) {
		Bundle args = new Bundle();
		args.putString("link", link);
		args.putBoolean("is_tablet", is_tablet);
		args.putBoolean("enabled", enabled);
		
		FragmentDetailsSugarSyncDetails fragment = new FragmentDetailsSugarSyncDetails();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		isTablet = isTablet();
		
		root = inflater.inflate(R.layout.fragment_details_cloud_storage, null);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		View files_toolbar_v = (View) root.findViewById(R.id.files_toolbar_v);
		View files_toolbar_h = (View) root.findViewById(R.id.files_toolbar_h);
		
		files_toolbar_v.setVisibility(View.GONE);
		files_toolbar_h.setVisibility(View.GONE);
		
		// hide logout button
        View button_logout_v = (View) root.findViewById(R.id.button_cloud_storage_logout);
        button_logout_v.setVisibility(View.GONE);
        
        // reload button
        reload = (Button) root.findViewById(R.id.button_cloud_storage_reload);
        // fragmentExplorer stays null until setDeviceAndFilter runs or a restored child is found,
        // so the click does nothing before then.
        reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fragmentExplorer != null) {
					fragmentExplorer.redraw(true);
				}
			}
		});
		
		// toolbar filters
        View toolbar_button_filter = (View) root.findViewById(R.id.files_toolbar_button_filter_cloud);
        toolbar_button_filter.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View view) {
        		showChooseFilterDialog();
        	}
        });

        
        // Index i in this list matches position i in filters and the button's tag, which lets
        // setDeviceAndFilter check the button whose tag equals the current filter.
        buttonsFilters = Lists.newArrayList();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        		ViewGroup.LayoutParams.WRAP_CONTENT);
        
        layoutParams.setMargins(10, 4, 10, 4);
        
        View.OnClickListener buttonsFiltersListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// The tag set in the loop below is an Integer index, so a click selects that
            	// filter and keeps the current search text.
            	setDeviceAndFilter((Integer) view.getTag(), null);
            }
        };
        
        filters = getResources().getStringArray(R.array.file_filters);
        
        LinearLayout files_toolbar_filters_holder = (LinearLayout) root.findViewById(R.id.files_toolbar_filters_holder);
        
        for (int i=0; i<filters.length; i++) {
            CheckableLinearLayout button = new CheckableLinearLayout(inflater.getContext(), 0, filters[i], "files_device");
            button.setLayoutParams(layoutParams);
            files_toolbar_filters_holder.addView(button);
            buttonsFilters.add(button);
            button.setTag(i);
            button.setOnClickListener(buttonsFiltersListener);
        }
        
        // On recreation the saved values overwrite the static state before the UI is set, and the
        // tag lookup finds the button whose boxed Integer tag equals the restored index, e.g.
        // index 2 checks the third button.
        if (savedInstanceState != null) {
        	mCurrentFilesFilter = savedInstanceState.getInt("cur_files_filter");
        	mCurrentFilesTextFilter = savedInstanceState.getString("cur_files_text_filter");
        	
            ((CheckableLinearLayout) files_toolbar_filters_holder.findViewWithTag(mCurrentFilesFilter)).setChecked(true);
            ((TextView) toolbar_button_filter.findViewById(R.id.files_toolbar_button_filter_text)).setText(filters[mCurrentFilesFilter]);
        }
        
        root.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				// Only the key-up of Back is acted on; when the device explorer is below its root,
				// one level up is taken and up()'s result decides whether the event is consumed,
				// otherwise false lets the event go on.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (fragmentExplorer instanceof FragmentExplorerDeviceSugarSync) {
				    		FragmentExplorerDeviceSugarSync explorer = (FragmentExplorerDeviceSugarSync) fragmentExplorer;
				    		if (!explorer.isRoot()) {
				    			return explorer.up();
				    		}
				    	}
					}
				}
				
				return false;
			}
		});
        
        return root;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mActivity = (ActivityBase) getActivity();
		
		if (root != null) {
			// Must run before setDeviceAndFilter, because that method writes into
			// item_search_text, which initUI assigns.
			initUI(getResources().getConfiguration().orientation);
			if (savedInstanceState == null) {
				if (isEnabled()) {
					// Passing -1 and null keeps the current filter and text while building the
					// first explorer; a disabled fragment gets no explorer.
					setDeviceAndFilter(-1, null);
				}
			} else {
				// After recreation the child fragment manager has already restored the explorer,
				// so it is reattached instead of replaced.
				Fragment f = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
				if (f != null && f instanceof FragmentExplorerSugarSync) {
	        		fragmentExplorer = (FragmentExplorerSugarSync) f;
	        	}
			}
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The static values are stored per instance so onCreateView can put them back after the
        // process or fragment is recreated.
        outState.putInt("cur_files_filter", mCurrentFilesFilter);
        outState.putString("cur_files_text_filter", mCurrentFilesTextFilter);
    }
	
	public String getLink() {
		Bundle args = getArguments();
		String tmp = args.getString("link");
		return tmp;
	}
	
	private boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}
	
	private boolean isEnabled() {
		return getArguments().getBoolean("enabled");
	}
	
    /**
     * Both captions are always refreshed with the current text and filter name; type only decides
     * whether they are shown.
     */
    private void setCaptions(int type) {
        TextView files_caption_textfilter = (TextView) root.findViewById(R.id.files_caption_textfilter);
        files_caption_textfilter.setText(mCurrentFilesTextFilter);
        TextView files_caption_filter = (TextView) root.findViewById(R.id.files_caption_filter);
        files_caption_filter.setText(filters[mCurrentFilesFilter]);
        // type 1 is the filtered explorer
        if (type == 1) {
            files_caption_filter.setVisibility(View.VISIBLE);
            files_caption_textfilter.setVisibility(View.VISIBLE);
        } else {
            files_caption_filter.setVisibility(View.GONE);
            files_caption_textfilter.setVisibility(View.GONE);
        }
    }
    
    // 0: plain folder browsing, 1: filtered list
    private int getFragmentExplorerType() {
    	// Example: filter 1 with empty text gives 1, and filter 0 with text "abc" also gives 1;
    	// only filter 0 with empty text gives 0.
    	return mCurrentFilesFilter == FILTER_ALL_FILES && mCurrentFilesTextFilter.length() == 0 ? 0 : 1;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs when the configuration change is delivered here, so the toolbar and search views
        // switch orientation without the view being recreated.
        initUI(newConfig.orientation);
    }
    
    public void setButtonReloadEnabled(boolean enabled) {
    	// Guards against calls from the explorer before the view exists or after the fragment is
    	// detached.
    	if (reload != null && isAdded()) {
    		reload.setEnabled(enabled);
    	}
    }
	
	private void initUI(int orientation) {
		View files_toolbar_v = (View) root.findViewById(R.id.files_toolbar_v);
        View files_toolbar_h = (View) root.findViewById(R.id.files_toolbar_h);

        // Landscape shows the vertical toolbar and portrait the horizontal one; exactly one of the
        // two is visible after this.
        landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
        	files_toolbar_v.setVisibility(View.VISIBLE);
            files_toolbar_h.setVisibility(View.GONE);
        } else {
        	files_toolbar_v.setVisibility(View.GONE);
            files_toolbar_h.setVisibility(View.VISIBLE);
        }

        // The search field and button are looked up again on every call so the listeners and text
        // point at the toolbar that is currently visible.
        item_search_button = root.findViewById(landscape ? R.id.item_search_button_v : R.id.item_search_button_h);
        item_search_button.setOnClickListener(buttonSearchListener);
        item_search_text = (EditText) root.findViewById(landscape ? R.id.item_search_text_v : R.id.item_search_text_h);
        item_search_text.setText(mCurrentFilesTextFilter);
        item_search_text.setOnEditorActionListener(searchEditorActionListener);
        item_search_text.setOnKeyListener(searchEditorKeyListener);
        // Focus is moved to a placeholder view so the search field does not keep focus after the
        // layout switch.
        item_search_text.clearFocus();
        View tmp_focus = (View) root.findViewById(R.id.tmp_focus);
        tmp_focus.requestFocus();
        
        // Applies the enabled argument to every view in the tree, including the toolbar just
        // shown.
        enableDisableView(root, isEnabled());
	}
	
	private void enableDisableView(View view, boolean enabled) {
	    view.setEnabled(enabled);
	    if ( view instanceof ViewGroup ) {
	        ViewGroup group = (ViewGroup)view;

	        // Recursion reaches nested groups, so a disabled fragment also disables views several
	        // levels down.
	        for ( int idx = 0 ; idx < group.getChildCount() ; idx++ ) {
	            enableDisableView(group.getChildAt(idx), enabled);
	        }
	    }
	}
	
	public void showChooseFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.label_choose_filter);

        builder.setItems(filters, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
            	// The chosen position is the filter index, since the dialog lists the same filters
            	// array the buttons use.
            	setDeviceAndFilter(item, null);
            }
        }).show();
    }
	
	public void setDeviceAndFilter(int filter, String search_text) {
		
		// Skips work when the fragment is not attached or its activity is going away, because the
		// child fragment transaction below needs a live host.
		if (mActivity == null || mActivity.isFinishing() || !isAdded()) {
			return;
		}
		
    	// A negative filter or a null text means keep the current value, which lets callers change
    	// one without the other.
    	if (filter >= 0) mCurrentFilesFilter = filter;
        if (search_text != null) mCurrentFilesTextFilter = search_text;
        
        item_search_text.setText(mCurrentFilesTextFilter);
        
        TextView filter_name = (TextView) root.findViewById(R.id.files_toolbar_button_filter_cloud).findViewById(R.id.files_toolbar_button_filter_text);
        filter_name.setText(filters[mCurrentFilesFilter]);
        
        for (CheckableLinearLayout button : buttonsFilters) {
            button.setChecked((Integer) button.getTag() == mCurrentFilesFilter);
        }
        
        int type = getFragmentExplorerType();
        
        setCaptions(type);
        
        Fragment f = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
        
        // The old explorer's destroy() is called before it is replaced by a new instance built for
        // the current type and link.
        if (f != null && f instanceof FragmentExplorerSugarSync) {
    		((FragmentExplorerSugarSync) f).destroy();
    	}
        
        fragmentExplorer = FragmentExplorerSugarSync.newInstance(type, getLink(), isTablet);
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.files_cloud_storage_list, fragmentExplorer);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // commit schedules the replacement rather than applying it at once, but fragmentExplorer
        // already refers to the new instance for the reload and Back handlers.
        ft.commit();
    }
	
	// file search
    private OnKeyListener searchEditorKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean handled = false;
            // Both the down and up events of Enter are consumed so the field does not handle the
            // key itself, while only the up event starts the search, giving one search per press.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    item_search_button.performClick();
                }
                handled = true;
            }
            return handled;
        }
    };

    private OnEditorActionListener searchEditorActionListener = new OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // The keyboard's search action routes through the same button as a click, so all
            // search paths share buttonSearchListener.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                item_search_button.performClick();
                handled = true;
            }
            return handled;
        }
    };
    
    private OnClickListener buttonSearchListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
			try {
				View next_focus = getView().findFocus();
				if (next_focus != null) {
					// Hides the soft keyboard for whichever view has focus; any failure is only
					// printed and the search still runs.
					InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        	if (imm != null) {
		        		imm.hideSoftInputFromWindow(next_focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		        	}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
            // Keeps the current filter and applies the typed text, which switches to the filtered
            // explorer when the text is non-empty.
            setDeviceAndFilter(-1, item_search_text.getText().toString());
        }
    };
}

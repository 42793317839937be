/*
 * Shows the advanced-settings categories as a column of toggle buttons and opens the chosen
 * category either in a side pane or in a separate activity. onActivityCreated builds the category
 * list once from two settings sources, and populateCategories turns it into buttons whose checked
 * state follows curCategoryId. Clicks go through selectCategory, which updates the check marks,
 * shows the details and records the id and name. onSaveInstanceState stores that pair and
 * onCreateView restores it. Two-pane mode is chosen only when the activity has a visible details
 * view.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.crash.CrashReporter;
import app.common.settings.Settings2.Category;
import app.common.settings.Settings2.Setting;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.phone.ActivitySettingsAdvancedDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ListUtils;
import com.torrofen.printservice.PrintersManager;

import java.util.ArrayList;
import java.util.List;

public class AdvancedDashboardFragment extends Fragment {
	
	/**
	 * Id and name of the last selected category; restored from saved state and used to check the
	 * matching button.
	 */
	private String curCategoryId;
	private String curCategoryName;

	private boolean isTwoPane;

	private List<Category> categories;
	private View rootView;
	private ArrayList<DashboardButton> categoryViews;

	/**
	 * The Category comes from the tag that populateCategories puts on each button.
	 */
	private View.OnClickListener categoryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Category category = (Category)v.getTag();

			selectCategory(category.getId(), category.getName());
		}
	};
	
	/**
	 * Rebuilds the buttons from scratch, clearing the old ones first so a repeated call, such as
	 * after a configuration change, does not duplicate them. A failure while creating one button
	 * is reported and only that category is skipped.
	 */
	private void populateCategories() {
		LinearLayout categoriesHolder = (LinearLayout) rootView.findViewById(R.id.categories_holder);
		categoryViews.clear();
		categoriesHolder.removeAllViews();
		for (Category category : categories) {
			try {
				DashboardButton categoryView = new DashboardButton(this.getActivity(),
						0, category.getName(), "printer_dashboard");
				categoryView.setTag(category);
				categoriesHolder.addView(categoryView);
				categoryViews.add(categoryView);
				categoryView.setOnClickListener(categoryClickListener);
				categoryView.setChecked(category.getId().equals(curCategoryId));
			} catch (Exception e) {
				CrashReporter.reportException(e);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a container there is no view, and rootView stays null, so onActivityCreated
		// skips populating and selecting.
		if (container == null) {
			return null;
		}
		if (savedInstanceState != null) {
			curCategoryId = savedInstanceState.getString("curCategoryID");
			curCategoryName = savedInstanceState.getString("curCategoryName");
		}

		rootView = inflater.inflate(R.layout.fragment_settings_details_advanced_dashboard, container, false);

		return rootView;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list is built only once per instance. A category is included when at least one of
        // its settings is not dirty, and the break stops the scan at the first such setting, so
        // each source adds a category at most once. categoryViews is also created only here.
        if (categories == null) {
        	categories = new ArrayList<Category>();
        	for(Category category: PrintersManager.getAdvancedSettings().getCategories()) {
        		for(Setting setting: PrintersManager.getAdvancedSettings().getSettingsInCategory(category.getId())) {
            		if(!setting.isDirty()) {
                		categories.add(category);
                		break;
            		}
            	}
        	}
	        // Categories from the PrintHand settings are appended after those from
	        // PrintersManager.
	        for (Category category : PrintHand.getAdvancedSettings().getCategories()) {
	            for (Setting setting : PrintHand.getAdvancedSettings().getSettingsInCategory(category.getId())) {
	            	if(!setting.isDirty()) {
	            		categories.add(category);
	            		break;
	            	}
	            }
	        }

	        categoryViews = ListUtils.newArrayList();
        }

        if (rootView != null) {
            populateCategories();
        }

        View detailsFrame = getActivity().findViewById(R.id.details);
        // Two-pane mode needs the activity's details view to be present and visible.
        isTwoPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

        // In two-pane mode the first category is picked by default when none was restored, so the
        // details pane has content.
        if (isTwoPane && categories != null && categories.size() > 0) {
        	if (curCategoryId == null) {
	        	curCategoryId = categories.get(0).getId();
	        	curCategoryName = categories.get(0).getName();
	        }
        	if (rootView != null) {
        		selectCategory(curCategoryId, curCategoryName);
        	}
        }
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        outState.putString("curCategoryID", curCategoryId);
        outState.putString("curCategoryName", curCategoryName);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (rootView != null) {
            populateCategories();
        }
	}
	
	void selectCategory(String categoryID, String categoryName) {
		// Две ветки: одна - для двухколоночных интерфейсов, другая - для
    	// обычных 
    	if (isTwoPane) {
	    	// Если в правой панели открыта нужная категория
	    	// или пользователь просто тыкнул в ту же категорию,
	    	// то ничего не делаем.
	    	AdvancedSettingsFragment detailsAdvancedFragment =
	                (AdvancedSettingsFragment)
	                getFragmentManager().findFragmentById(R.id.advanced_settings_details2);

	    	// Checks only the button whose category id equals categoryID and unchecks the rest.
	    	for (DashboardButton categoryView : categoryViews)
	    	{
	    		Category category = (Category)categoryView.getTag();
	    		categoryView.setChecked(category.getId().equals(categoryID));
	    	}
	    	
	    	// A new page is created when there is no details fragment, or when it shows a
	    	// different, non-null category id. If the shown fragment reports a null id, it is
	    	// kept.
	    	if ((detailsAdvancedFragment == null || 
	    		 (detailsAdvancedFragment.getCategoryId() != null &&
	    		!detailsAdvancedFragment.getCategoryId().equals(categoryID)))) {
	            // Создаем новую страницу в правой панели по клику на
	            // соответствующую группу
	    		detailsAdvancedFragment = AdvancedSettingsFragment.createPage(categoryID);

		        FragmentTransaction transaction = getFragmentManager().beginTransaction();
		        transaction.replace(R.id.advanced_settings_details2, detailsAdvancedFragment);
		        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		        transaction.commit();
	    	}
    	} else {
    		// Single-pane mode opens the category in its own activity, passing both id and name as
    		// extras.
    		Intent i = new Intent();
            i.setClass(getActivity(), ActivitySettingsAdvancedDetails.class);
            i.putExtra("categoryID", categoryID);
            i.putExtra("categoryName", categoryName);
            startActivity(i);
    	}
    					
		// Recorded after either branch so that saved state and button check marks follow the last
		// choice.
		curCategoryId = categoryID;
		curCategoryName = categoryName;
	}
}

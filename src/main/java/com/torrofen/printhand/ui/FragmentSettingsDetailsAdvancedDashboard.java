/*
 * Lists advanced setting categories as checkable buttons and opens the chosen one, either in a
 * side pane or in a separate activity. onActivityCreated builds the category list once, draws the
 * buttons through initUI and decides single or dual pane from the activity's details frame. In
 * dual pane it then opens the remembered or first category. showDetails replaces the details
 * fragment or starts ActivitySettingsAdvancedDetails, and records the category ID and name, which
 * onSaveInstanceState keeps across recreation.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torrofen.UEH;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.phone.ActivitySettingsAdvancedDetails;
import com.torrofen.printhand.ui.widget.CheckableLinearLayout;
import com.torrofen.printhand.util.Lists;
import com.torrofen.printhandutils.settings.ISettingsManager.ISetting;
import com.torrofen.printhandutils.settings.ISettingsManager.ISettingCategory;
import com.torrofen.printservice.PrintersManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FragmentSettingsDetailsAdvancedDashboard extends Fragment {

    /**
     * True when the activity's details frame exists and is visible; set in onActivityCreated.
     */
    private boolean mDualPane;
    private View root;

    /**
     * Built once per instance: print-service categories first, then app categories, each kept only
     * if it has at least one visible setting.
     */
    private List<ISettingCategory> categories;
    private ArrayList<CheckableLinearLayout> categoryButtons;

    /**
     * ID and name of the selected category, restored in onCreateView from saved state and updated
     * by showDetails.
     */
    private String mCurCategoryID;
    private String mCurCategoryName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        if (savedInstanceState != null) {
            mCurCategoryID = savedInstanceState.getString("curCategoryID");
            mCurCategoryName = savedInstanceState.getString("curCategoryName");
        }

        root =  inflater.inflate(R.layout.fragment_settings_details_advanced_dashboard, container, false);

        return root;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (root != null) {
            initUI();
        }
    }

    private void initUI() {
        // Clears the old buttons first so repeated calls, such as after a configuration change, do
        // not duplicate them; only a button whose category ID equals mCurCategoryID starts
        // checked.
        LinearLayout categories_holder = (LinearLayout) root.findViewById(R.id.categories_holder);
        categoryButtons.clear();
        categories_holder.removeAllViews();

        for (ISettingCategory category : categories) {
            try {
                CheckableLinearLayout b = new CheckableLinearLayout(getActivity(), 0, category.getName(),
                        "printer_dashboard");
                // The click listener and showDetails read the category back from this tag to get
                // its ID.
                b.setTag(category);
                categories_holder.addView(b);
                categoryButtons.add(b);

                b.setOnClickListener(buttonsListener);
                b.setChecked(category.getID().equals(mCurCategoryID));
            } catch (Exception e) {
                UEH.reportThrowable(e);
            }
        }
    }

    private View.OnClickListener buttonsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            ISettingCategory category = (ISettingCategory) v.getTag();
            showDetails(category.getID(), category.getName());
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list stays set if the instance outlives its view, so it is not rebuilt when the view
        // is recreated.
        if (categories == null) {
            categories = new ArrayList<ISettingCategory>();


            ISettingCategory[] print_service_categories = PrintersManager.getSettingsManager().getCategories();
            for (ISettingCategory category : print_service_categories) {
                Collection<ISetting> settings = PrintersManager.getSettingsManager().getSettings(category.getID());
                // One visible setting is enough to include a category, and the break stops at the
                // first. Example: a category with three settings where only the second is visible
                // is added once.
                for (ISetting setting : settings) {
                    if (!setting.isHidden()) {
                        categories.add(category);
                        break;
                    }
                }
            }

            ISettingCategory[] print_hand_categories = PrintHand.getSettingsManager().getCategories();
            for (ISettingCategory category : print_hand_categories) {
                Collection<ISetting> settings = PrintHand.getSettingsManager().getSettings(category.getID());
                for (ISetting setting : settings) {
                    if (!setting.isHidden()) {
                        categories.add(category);
                        break;
                    }
                }
            }


            categoryButtons = Lists.newArrayList();
        }

        if (root != null) {
            initUI();
        }

        View detailsFrame = getActivity().findViewById(R.id.details);
        mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

        // With no visible categories nothing is opened.
        if (mDualPane && categories != null && categories.size() > 0) {

            // On the first dual-pane run the first category is selected; a restored ID is kept
            // instead.
            if (mCurCategoryID == null) {
                mCurCategoryID = categories.get(0).getID();
                mCurCategoryName = categories.get(0).getName();
            }

            if (root != null) {
                showDetails(mCurCategoryID, mCurCategoryName);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("curCategoryID", mCurCategoryID);
        outState.putString("curCategoryName", mCurCategoryName);
    }

    void showDetails(String categoryID, String categoryName) {



        // Only buttons whose category ID equals categoryID end up checked.
        if (mDualPane) {
            for (CheckableLinearLayout b : categoryButtons) {
                b.setChecked(((ISettingCategory) b.getTag()).getID().equals(categoryID));
            }

            FragmentSettingsDetailsAdvancedDetails details = (FragmentSettingsDetailsAdvancedDetails) getFragmentManager().findFragmentById(R.id.advanced_settings_details2);
            // A new details fragment is made when none is shown or the shown one has a different
            // category. If it already shows this category, or its ID is not yet set, the existing
            // fragment stays.
            if (details == null || (details.getCurrentCategoryID() != null && !details.getCurrentCategoryID().equals(categoryID))) {
                details = FragmentSettingsDetailsAdvancedDetails.newInstance(categoryID);

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.advanced_settings_details2, details);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }


        } else {
            // In single pane the category opens in its own activity, with ID and name passed as
            // extras.
            Intent intent = new Intent();
            intent.setClass(getActivity(), ActivitySettingsAdvancedDetails.class);
            intent.putExtra("categoryID", categoryID);
            intent.putExtra("categoryName", categoryName);
            startActivity(intent);
        }
        // Recorded in both branches so the selection survives a save and restore.
        mCurCategoryID = categoryID;
        mCurCategoryName = categoryName;
    }
}

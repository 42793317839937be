/*
 * Shows a cloud storage service's files inside a details pane, with sign-in state, a category
 * filter and a text search. The cloud client is built in onCreate from the "service" argument, and
 * its authorization state decides whether the view is enabled. Each filter or search change goes
 * through applyFilter. That method records the filter state, refreshes the toolbar and captions,
 * and replaces the child list fragment with a new FileListFragment. The search field and button
 * are rebound in updateToolbarLayout for whichever toolbar the orientation shows, and applyFilter
 * needs that field, so the layout step must run first.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import com.torrofen.cloudapi.CloudApi;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ListUtils;
import com.torrofen.printhand.services.CloudKeys;
import app.crash.CrashReporter;

public class CloudStorageFragment
  extends DetailsFragment
{
  /**
   * Host activity, cached in onCreate and checked by applyFilter so no list is built once it is
   * gone or finishing.
   */
  private ActivityBase activity;
  private Button logoutButton;
  /**
   * Mirrors the cloud client's authorization and is passed to each new list fragment.
   */
  boolean loggedIn;
  private CloudApi cloudApi;
  private View rootView;
  private Button reloadButton;
  /**
   * Latest list fragment, replaced on each applyFilter and found again from the child manager
   * after a restore.
   */
  private FileListFragment contentFragment;
  /**
   * Taken from isTablet() when the view is built and passed unchanged to every FileListFragment.
   */
  private boolean hasCloudContent;
  private String type;
  private String serviceName;
  /**
   * Index into filterNames, also the tag of the matching filter button; 0 combined with an empty
   * filterText means no filtering.
   */
  public int filterIndex = 0;
  public String filterText = "";
  boolean landscape;
  private View searchButton;
  private EditText searchText;
  private String[] filterNames;
  /**
   * Filter buttons in filterNames order; applyFilter walks them to keep only the selected one
   * checked.
   */
  private ArrayList<DashboardButton> filterViews;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.activity = ((ActivityBase)getActivity());
    // Arguments must be present and carry "type" and "service", since both are read without a null
    // check.
    Bundle args = getArguments();
    this.type = args.getString("type");
    this.serviceName = args.getString("service");
    this.cloudApi = CloudApi.create(this.serviceName, CloudKeys.getCloudKeys(this.serviceName), this.activity);
  }

  /**
   * Signing out disables the whole view tree and then re-enables only the logout button, now
   * labelled sign-in. Signing in only relabels it, so callers must re-enable the tree themselves,
   * as onActivityResult does.
   */
  private void setLoggedIn(boolean loggedIn)
  {
    this.loggedIn = loggedIn;
    if (this.loggedIn)
    {
      this.logoutButton.setText(R.string.button_logout);
      return;
    }
    setEnabledRecursive(this.rootView, false);
    this.logoutButton.setEnabled(true);
    this.logoutButton.setText(R.string.label_sign_in);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    if (container == null)
      return null;
    // A result of true is later handed to every list fragment as its tablet flag.
    this.hasCloudContent = isTablet();
    this.rootView = inflater.inflate(R.layout.fragment_details_cloud_storage, container, false);
    this.rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    View verticalToolbar = this.rootView.findViewById(R.id.files_toolbar_v);
    View horizontalToolbar = this.rootView.findViewById(R.id.files_toolbar_h);
    // Both toolbars start hidden; updateToolbarLayout shows the one that fits the orientation.
    verticalToolbar.setVisibility(View.GONE);
    horizontalToolbar.setVisibility(View.GONE);
    this.logoutButton = ((Button)this.rootView.findViewById(R.id.button_cloud_storage_logout));
    this.logoutButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // If logout throws, the failure is reported and resetLogin is skipped, so the screen stays
        // in the signed-in state.
        if (CloudStorageFragment.this.loggedIn)
        {
          try
          {
            CloudStorageFragment.this.cloudApi.logout();
            CloudStorageFragment.this.resetLogin();
          }
          catch (Exception e)
          {
            e.printStackTrace();
            CrashReporter.reportException(e);
          }
        }
        else
        {
          // Starts sign-in with this fragment as the caller, so the result comes back through
          // onActivityResult below.
          CloudStorageFragment.this.cloudApi.authorize(CloudStorageFragment.this);
        }
      }
    });
    this.reloadButton = ((Button)this.rootView.findViewById(R.id.button_cloud_storage_reload));
    this.reloadButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        if (CloudStorageFragment.this.contentFragment != null)
          CloudStorageFragment.this.contentFragment.onLoadingChanged(true);
      }
    });
    View chooseFilterButton = this.rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
    chooseFilterButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        CloudStorageFragment.this.showFilterDialog();
      }
    });
    this.filterViews = ListUtils.newArrayList();
    LinearLayout.LayoutParams filterButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    filterButtonParams.setMargins(10, 4, 10, 4);
    View.OnClickListener filterClickListener = new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // The tag holds the button's filter index; a null text keeps the current search text.
        CloudStorageFragment.this.applyFilter(((Integer)v.getTag()).intValue(), null);
      }
    };
    this.filterNames = getResources().getStringArray(R.array.file_filters);
    LinearLayout filtersHolder = (LinearLayout)this.rootView.findViewById(R.id.files_toolbar_filters_holder);
    for (int i = 0; i < this.filterNames.length; i++)
    {
      // One button per entry in the file_filters array, tagged with its position so clicks and
      // restore can find it by index.
      DashboardButton filterButton = new DashboardButton(inflater.getContext(), 0, this.filterNames[i], "files_device");
      filterButton.setLayoutParams(filterButtonParams);
      filtersHolder.addView(filterButton);
      this.filterViews.add(filterButton);
      filterButton.setTag(Integer.valueOf(i));
      filterButton.setOnClickListener(filterClickListener);
    }
    if ("adobe".equals(this.serviceName))
      this.rootView.findViewById(R.id.adobe_logo).setVisibility(View.VISIBLE);
    if (savedInstanceState != null)
    {
      // Restores the filter, checks its button and updates the filter label. The saved index must
      // lie within filterNames.
      this.filterIndex = savedInstanceState.getInt("cur_files_filter");
      this.filterText = savedInstanceState.getString("cur_files_text_filter");
      ((DashboardButton)filtersHolder.findViewWithTag(Integer.valueOf(this.filterIndex))).setChecked(true);
      ((TextView)chooseFilterButton.findViewById(R.id.files_toolbar_button_filter_text)).setText(this.filterNames[this.filterIndex]);
    }
    this.rootView.setOnKeyListener(new View.OnKeyListener()
    {
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
        boolean handled = false;
        // Back key released: navigate up inside the cloud file list
        if ((KeyEvent.KEYCODE_BACK == keyCode) && (KeyEvent.ACTION_UP == event.getAction()) && ((CloudStorageFragment.this.contentFragment instanceof CloudFileFragment)))
        {
          CloudFileFragment cloudFileFragment = (CloudFileFragment)CloudStorageFragment.this.contentFragment;
          if (!cloudFileFragment.isAtRoot())
            handled = cloudFileFragment.onBackPressed();
        }
        return handled;
      }
    });
    return this.rootView;
  }

  private void clearCloudPrefs()
  {
    // Removes the two stored token entries from the "CLOUD" preferences whatever the service is;
    // apply() writes them asynchronously.
    SharedPreferences.Editor editor = this.activity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE).edit();
    editor.remove("DropboxTokenKey");
    editor.remove("DropboxTokenSecret");
    editor.apply();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    clearCloudPrefs();
    // Must run before setLoggedIn and applyFilter, which both read loggedIn.
    this.loggedIn = this.cloudApi.isAuthorized();
    // Must run before applyFilter, since searchText is only assigned here.
    updateToolbarLayout(getResources().getConfiguration().orientation);
    setLoggedIn(this.loggedIn);
    if (savedInstanceState == null)
    {
      // First start builds the list with the current filter; after a restore the existing child
      // list fragment is reused instead.
      applyFilter(-1, null);
      return;
    }
    Fragment listFragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
    if ((listFragment != null) && ((listFragment instanceof FileListFragment)))
    {
      this.contentFragment = ((FileListFragment)listFragment);
      return;
    }
  }

  /**
   * Returns 1 when a category other than the first is chosen or search text is present, else 0.
   * Example: index 0 with text "" gives 0; index 0 with "abc" gives 1; index 2 gives 1.
   */
  private int computeFilterMode()
  {
    int i = 1;
    if (this.filterIndex != 0)
      return i;
    return this.filterText.length() == 0 ? 0 : i;
  }

  @Override
  public void onResume()
  {
    // Authorization lost while away, for example after signing out elsewhere, disables the view
    // and rebuilds the list as signed out.
    if (!this.cloudApi.isAuthorized())
      resetLogin();
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putInt("cur_files_filter", this.filterIndex);
    outState.putString("cur_files_text_filter", this.filterText);
  }

  public void setReloadEnabled(boolean enabled)
  {
    // Ignored while signed out, so a list finishing its load cannot re-enable reload on the
    // disabled screen.
    if ((this.reloadButton != null) && (this.loggedIn) && (isAdded()))
      this.reloadButton.setEnabled(enabled);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    updateToolbarLayout(newConfig.orientation);
  }

  @Override
  public void onRefresh()
  {
    // Only removes the current list fragment and does not add a new one. A commit after state is
    // saved throws IllegalStateException, which is reported rather than rethrown.
    Fragment listFragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
    if (listFragment != null)
    {
      FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
      transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
      transaction.remove(listFragment);
      try
      {
        transaction.commit();
      }
      catch (Exception e)
      {
        CrashReporter.reportException(e);
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns the screen to the signed-out state and rebuilds the list with loggedIn false, keeping
   * the current filter.
   */
  public void resetLogin()
  {
    setLoggedIn(false);
    applyFilter(-1, null);
  }

  public void showFilterDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
    builder.setTitle(R.string.label_choose_filter);
    // The chosen position indexes filterNames, matching the filter button tags.
    builder.setItems(this.filterNames, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        CloudStorageFragment.this.applyFilter(which, null);
      }
    }).show();
  }

  private void updateToolbarLayout(int orientation)
  {
    View verticalToolbar = this.rootView.findViewById(R.id.files_toolbar_v);
    View horizontalToolbar = this.rootView.findViewById(R.id.files_toolbar_h);
    // Landscape uses the vertical toolbar and portrait
    // uses the horizontal one.
    this.landscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
    if (this.landscape)
    {
      verticalToolbar.setVisibility(View.VISIBLE);
      horizontalToolbar.setVisibility(View.GONE);
    }
    else
    {
      verticalToolbar.setVisibility(View.GONE);
      horizontalToolbar.setVisibility(View.VISIBLE);
    }
    // The listeners are reattached on every orientation change because each toolbar has its own
    // search button and field.
    this.searchButton = this.rootView.findViewById(this.landscape ? R.id.item_search_button_v : R.id.item_search_button_h);
    this.searchButton.setOnClickListener(this.searchClickListener);
    this.searchText = ((EditText)this.rootView.findViewById(this.landscape ? R.id.item_search_text_v : R.id.item_search_text_h));
    this.searchText.setText(this.filterText);
    this.searchText.setOnEditorActionListener(this.editorActionListener);
    this.searchText.setOnKeyListener(this.keyListener);
    // Moving focus to the hidden tmp_focus view keeps the search field from holding focus and
    // raising the keyboard.
    this.searchText.clearFocus();
    this.rootView.findViewById(R.id.tmp_focus).requestFocus();
  }

  private View.OnClickListener searchClickListener = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      try
      {
        // Hides the keyboard from whatever view has focus. Any exception here is only printed, so
        // the search below still runs.
        View focusedView = CloudStorageFragment.this.getView().findFocus();
        if (focusedView != null)
        {
          InputMethodManager imm = (InputMethodManager)CloudStorageFragment.this.getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          if (imm != null)
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // Index -1 keeps the current category while the typed text replaces filterText.
      CloudStorageFragment.this.applyFilter(-1, CloudStorageFragment.this.searchText.getText().toString());
    }
  };

  private void updateCaptions(int filterMode)
  {
    // Both captions are filled every time but shown only in filter mode 1.
    TextView textFilterCaption = (TextView)this.rootView.findViewById(R.id.files_caption_textfilter);
    textFilterCaption.setText(this.filterText);
    TextView filterCaption = (TextView)this.rootView.findViewById(R.id.files_caption_filter);
    filterCaption.setText(this.filterNames[this.filterIndex]);
    if (filterMode == 1)
    {
      filterCaption.setVisibility(View.VISIBLE);
      textFilterCaption.setVisibility(View.VISIBLE);
      return;
    }
    filterCaption.setVisibility(View.GONE);
    textFilterCaption.setVisibility(View.GONE);
  }

  public void applyFilter(int index, String text)
  {
    // Skipped once the activity is gone or finishing, or the fragment is detached, since child
    // fragment transactions need an attached fragment.
    if ((this.activity == null) || (this.activity.isFinishing()) || (!isAdded()))
      return;
    // A negative index keeps filterIndex and a null text keeps filterText, so callers change
    // either one alone.
    if (index >= 0)
      this.filterIndex = index;
    if (text != null)
      this.filterText = text;
    this.searchText.setText(this.filterText);
    ((TextView)this.rootView.findViewById(R.id.files_toolbar_button_filter_cloud).findViewById(R.id.files_toolbar_button_filter_text)).setText(this.filterNames[this.filterIndex]);
    for (DashboardButton filterButton : this.filterViews)
      filterButton.setChecked(((Integer)filterButton.getTag()).intValue() == this.filterIndex);
    int filterMode = computeFilterMode();
    updateCaptions(filterMode);
    // A new list fragment is built on every call, so any filter change reloads the list from
    // scratch.
    this.contentFragment = FileListFragment.newInstance(filterMode, this.loggedIn, this.serviceName, this.hasCloudContent, this.type);
    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    transaction.replace(R.id.files_cloud_storage_list, this.contentFragment);
    // The commit is asynchronous, so contentFragment is set before
    // the list is attached.
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    // State loss is allowed because this also runs from onActivityResult and listeners, which may
    // fire after state was saved.
    transaction.commitAllowingStateLoss();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // The client consumes the result first; only then does isAuthorized reflect a completed
    // sign-in.
    this.cloudApi.onActivityResult(requestCode, resultCode, data);
    if (this.cloudApi.isAuthorized())
    {
      this.loggedIn = true;
      // Re-enables the tree that setLoggedIn(false) disabled, since setLoggedIn(true) does not.
      setEnabledRecursive(this.rootView, true);
      setLoggedIn(true);
      applyFilter(-1, null);
    }
  }

  /**
   * Walks depth-first, setting each view before its children.
   */
  private void setEnabledRecursive(View view, boolean enabled)
  {
    view.setEnabled(enabled);
    if ((view instanceof ViewGroup))
    {
      ViewGroup group = (ViewGroup)view;
      for (int i = 0; i < group.getChildCount(); i++)
        setEnabledRecursive(group.getChildAt(i), enabled);
    }
  }

  private View.OnKeyListener keyListener = new View.OnKeyListener()
  {
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
      // Enter key: run the search when the key is released
      if (keyCode == KeyEvent.KEYCODE_ENTER)
      {
        if (event.getAction() == KeyEvent.ACTION_UP)
          CloudStorageFragment.this.searchButton.performClick();
        // Both the press and the release of Enter are consumed so the field gets no Enter key, and
        // the search runs once per press.
        return true;
      }
      return false;
    }
  };
  private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
  {
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
      // IME search action
      if (actionId == EditorInfo.IME_ACTION_SEARCH)
      {
        CloudStorageFragment.this.searchButton.performClick();
        return true;
      }
      return false;
    }
  };
}

package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Detail pane for one cloud storage service: sign-in state, a filter toolbar and a child file list
 * that is rebuilt whenever the filter or login changes.
 */
public class CloudStorageFragment
  extends DetailsFragment
{
  private ActivityBase activity;
  private Button logoutButton;
  boolean loggedIn;
  private CloudApi cloudApi;
  private View rootView;
  private Button reloadButton;
  private FileListFragment contentFragment;
  private boolean hasCloudContent;
  private String type;
  private String serviceName;
  public int filterIndex = 0;
  public String filterText = "";
  boolean landscape;
  private View searchButton;
  private EditText searchText;
  private String[] filterNames;
  private ArrayList<DashboardButton> filterViews;

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.activity = ((ActivityBase)getActivity());
    Bundle localBundle = getArguments();
    this.type = localBundle.getString("type");
    this.serviceName = localBundle.getString("service");
    // The service name picks both the API implementation and its keys, so the "service" argument
    // has to be present before this runs.
    this.cloudApi = CloudApi.create(this.serviceName, CloudKeys.getCloudKeys(this.serviceName), this.activity);
  }

  private void setLoggedIn(boolean paramBoolean)
  {
    this.loggedIn = paramBoolean;
    if (this.loggedIn)
    {
      this.logoutButton.setText(R.string.button_logout);
      return;
    }
    // Signing out disables the whole tree and then re-enables only this button, so it stays the
    // one control that still works.
    setEnabledRecursive(this.rootView, false);
    this.logoutButton.setEnabled(true);
    this.logoutButton.setText(R.string.label_sign_in);
  }

  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    if (paramViewGroup == null)
      return null;
    // Only tablets get cloud content in the child list, and the flag is fixed when the view is
    // created.
    this.hasCloudContent = isTablet();
    this.rootView = paramLayoutInflater.inflate(R.layout.fragment_details_cloud_storage, paramViewGroup, false);
    this.rootView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
    View localView1 = this.rootView.findViewById(R.id.files_toolbar_v);
    View localView2 = this.rootView.findViewById(R.id.files_toolbar_h);
    // Both toolbars start hidden; updateToolbarLayout shows the one that matches the orientation
    // once the activity is created.
    localView1.setVisibility(8);
    localView2.setVisibility(8);
    this.logoutButton = ((Button)this.rootView.findViewById(R.id.button_cloud_storage_logout));
    this.logoutButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramView)
      {
        if (CloudStorageFragment.this.loggedIn)
        {
          try
          {
            CloudStorageFragment.this.cloudApi.logout();
            // resetLogin runs only if logout did not throw, so a failed logout leaves the UI
            // signed in.
            CloudStorageFragment.this.resetLogin();
          }
          catch (Exception localException)
          {
            localException.printStackTrace();
            CrashReporter.reportException(localException);
          }
        }
        else
        {
          // Login finishes through the activity result callback below, which calls
          // handleActivityResult and then refreshes the UI.
          CloudStorageFragment.this.cloudApi.authorize(CloudStorageFragment.this);
        }
      }
    });
    this.reloadButton = ((Button)this.rootView.findViewById(R.id.button_cloud_storage_reload));
    this.reloadButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramView)
      {
        if (CloudStorageFragment.this.contentFragment != null)
          CloudStorageFragment.this.contentFragment.onLoadingChanged(true);
      }
    });
    View localView3 = this.rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
    localView3.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View paramView)
      {
        CloudStorageFragment.this.showFilterDialog();
      }
    });
    this.filterViews = ListUtils.newArrayList();
    LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-1, -2);
    localLayoutParams.setMargins(10, 4, 10, 4);
    View.OnClickListener local5 = new View.OnClickListener()
    {
      public void onClick(View paramView)
      {
        CloudStorageFragment.this.applyFilter(((Integer)paramView.getTag()).intValue(), null);
      }
    };
    this.filterNames = getResources().getStringArray(R.array.file_filters);
    LinearLayout localLinearLayout = (LinearLayout)this.rootView.findViewById(R.id.files_toolbar_filters_holder);
    for (int i = 0; i < this.filterNames.length; i++)
    {
      DashboardButton localDashboardButton = new DashboardButton(paramLayoutInflater.getContext(), 0, this.filterNames[i], "files_device");
      localDashboardButton.setLayoutParams(localLayoutParams);
      localLinearLayout.addView(localDashboardButton);
      this.filterViews.add(localDashboardButton);
      // The tag is the index into filterNames; the click listener and applyFilter both read it
      // back to find the button's filter.
      localDashboardButton.setTag(Integer.valueOf(i));
      localDashboardButton.setOnClickListener(local5);
    }
    if ("adobe".equals(this.serviceName))
      this.rootView.findViewById(R.id.adobe_logo).setVisibility(0);
    if (paramBundle != null)
    {
      // The restored index is used directly to find a button and a name, so it must stay within
      // the file_filters array.
      this.filterIndex = paramBundle.getInt("cur_files_filter");
      this.filterText = paramBundle.getString("cur_files_text_filter");
      ((DashboardButton)localLinearLayout.findViewWithTag(Integer.valueOf(this.filterIndex))).setChecked(true);
      ((TextView)localView3.findViewById(R.id.files_toolbar_button_filter_text)).setText(this.filterNames[this.filterIndex]);
    }
    this.rootView.setOnKeyListener(new View.OnKeyListener()
    {
      public boolean onKey(View paramView, int paramInt, KeyEvent paramKeyEvent)
      {
        boolean bool = false;
        // Back key released: navigate up inside the cloud file list
        if ((4 == paramInt) && (1 == paramKeyEvent.getAction()) && ((CloudStorageFragment.this.contentFragment instanceof CloudFileFragment)))
        {
          CloudFileFragment localCloudFileFragment = (CloudFileFragment)CloudStorageFragment.this.contentFragment;
          if (!localCloudFileFragment.isAtRoot())
            bool = localCloudFileFragment.onBackPressed();
        }
        return bool;
      }
    });
    return this.rootView;
  }

  private void clearCloudPrefs()
  {
    SharedPreferences.Editor localEditor = this.activity.getSharedPreferences("CLOUD", 0).edit();
    localEditor.remove("DropboxTokenKey");
    localEditor.remove("DropboxTokenSecret");
    localEditor.apply();
  }

  @Override
  public void onActivityCreated(Bundle paramBundle)
  {
    super.onActivityCreated(paramBundle);
    // The stored Dropbox token entries are dropped on every activity creation, before login state
    // is read from the API.
    clearCloudPrefs();
    this.loggedIn = this.cloudApi.isAuthorized();
    updateToolbarLayout(getResources().getConfiguration().orientation);
    setLoggedIn(this.loggedIn);
    // A first start builds the list fresh; after a restore the fragment manager already holds the
    // previous list, which is reused.
    if (paramBundle == null)
    {
      applyFilter(-1, null);
      return;
    }
    Fragment localFragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
    if ((localFragment != null) && ((localFragment instanceof FileListFragment)))
    {
      this.contentFragment = ((FileListFragment)localFragment);
      return;
    }
  }

  /**
   * Returns 1 when any filter is in effect (non-zero index or non-empty text), else 0. For
   * example, index 0 with text "pdf" gives 1.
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
    // Catches a session that ended while the fragment was in the background, so the UI shows
    // signed out again.
    if (!this.cloudApi.isAuthorized())
      resetLogin();
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    paramBundle.putInt("cur_files_filter", this.filterIndex);
    paramBundle.putString("cur_files_text_filter", this.filterText);
  }

  public void setReloadEnabled(boolean paramBoolean)
  {
    // Ignored before the view exists, while signed out, or when the fragment is not added, so a
    // late callback from the list cannot enable reload.
    if ((this.reloadButton != null) && (this.loggedIn) && (isAdded()))
      this.reloadButton.setEnabled(paramBoolean);
  }

  @Override
  public void onConfigurationChanged(Configuration paramConfiguration)
  {
    super.onConfigurationChanged(paramConfiguration);
    updateToolbarLayout(paramConfiguration.orientation);
  }

  @Override
  public void onRefresh()
  {
    Fragment localFragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
    if (localFragment != null)
    {
      // Removes the list fragment without a transition; a failed commit is reported instead of
      // crashing the refresh.
      FragmentTransaction localn = getChildFragmentManager().beginTransaction();
      localn.setTransition(0);
      localn.remove(localFragment);
      try
      {
        localn.commit();
      }
      catch (Exception localException)
      {
        CrashReporter.reportException(localException);
        localException.printStackTrace();
      }
    }
  }

  public void resetLogin()
  {
    setLoggedIn(false);
    // Rebuilds the list with the current filters, so it reflects the signed-out state.
    applyFilter(-1, null);
  }

  public void showFilterDialog()
  {
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this.activity);
    localBuilder.setTitle(R.string.label_choose_filter);
    localBuilder.setItems(this.filterNames, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        CloudStorageFragment.this.applyFilter(paramInt, null);
      }
    }).show();
  }

  private void updateToolbarLayout(int paramInt)
  {
    View localView1 = this.rootView.findViewById(R.id.files_toolbar_v);
    View localView2 = this.rootView.findViewById(R.id.files_toolbar_h);
    // 2 is Configuration.ORIENTATION_LANDSCAPE; landscape uses the vertical toolbar and portrait
    // uses the horizontal one.
    this.landscape = (paramInt == 2);
    if (this.landscape)
    {
      localView1.setVisibility(0);
      localView2.setVisibility(8);
    }
    else
    {
      localView1.setVisibility(8);
      localView2.setVisibility(0);
    }
    // The search views are looked up again on each orientation change because every toolbar has
    // its own copies, and the listeners move with them.
    this.searchButton = this.rootView.findViewById(this.landscape ? R.id.item_search_button_v : R.id.item_search_button_h);
    this.searchButton.setOnClickListener(this.searchClickListener);
    this.searchText = ((EditText)this.rootView.findViewById(this.landscape ? R.id.item_search_text_v : R.id.item_search_text_h));
    this.searchText.setText(this.filterText);
    this.searchText.setOnEditorActionListener(this.editorActionListener);
    this.searchText.setOnKeyListener(this.keyListener);
    // Focus is handed to a placeholder view so the search field does not grab focus and open the
    // keyboard.
    this.searchText.clearFocus();
    this.rootView.findViewById(R.id.tmp_focus).requestFocus();
  }

  private View.OnClickListener searchClickListener = new View.OnClickListener()
  {
    public void onClick(View paramView)
    {
      try
      {
        View localView = CloudStorageFragment.this.getView().findFocus();
        if (localView != null)
        {
          InputMethodManager localInputMethodManager = (InputMethodManager)CloudStorageFragment.this.getActivity().getApplicationContext().getSystemService("input_method");
          if (localInputMethodManager != null)
            localInputMethodManager.hideSoftInputFromWindow(localView.getWindowToken(), 2);
        }
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
      CloudStorageFragment.this.applyFilter(-1, CloudStorageFragment.this.searchText.getText().toString());
    }
  };

  private void updateCaptions(int paramInt)
  {
    TextView localTextView1 = (TextView)this.rootView.findViewById(R.id.files_caption_textfilter);
    localTextView1.setText(this.filterText);
    TextView localTextView2 = (TextView)this.rootView.findViewById(R.id.files_caption_filter);
    localTextView2.setText(this.filterNames[this.filterIndex]);
    if (paramInt == 1)
    {
      localTextView2.setVisibility(0);
      localTextView1.setVisibility(0);
      return;
    }
    localTextView2.setVisibility(8);
    localTextView1.setVisibility(8);
  }

  public void applyFilter(int paramInt, String paramString)
  {
    // Skips work when the fragment is detached or the activity is closing, since a fragment
    // transaction then cannot be committed.
    if ((this.activity == null) || (this.activity.isFinishing()) || (!isAdded()))
      return;
    // A negative index or a null text keeps the current value, so (-1, null) only rebuilds the
    // list with the current filters.
    if (paramInt >= 0)
      this.filterIndex = paramInt;
    if (paramString != null)
      this.filterText = paramString;
    this.searchText.setText(this.filterText);
    ((TextView)this.rootView.findViewById(R.id.files_toolbar_button_filter_cloud).findViewById(R.id.files_toolbar_button_filter_text)).setText(this.filterNames[this.filterIndex]);
    for (DashboardButton localDashboardButton : this.filterViews)
      localDashboardButton.setChecked(((Integer)localDashboardButton.getTag()).intValue() == this.filterIndex);
    int i = computeFilterMode();
    updateCaptions(i);
    this.contentFragment = FileListFragment.newInstance(i, this.loggedIn, this.serviceName, this.hasCloudContent, this.type);
    FragmentTransaction localn = getChildFragmentManager().beginTransaction();
    localn.replace(R.id.files_cloud_storage_list, this.contentFragment);
    // 4099 is TRANSIT_FRAGMENT_FADE. The commit is asynchronous, so contentFragment is set before
    // the list is attached.
    localn.setTransition(4099);
    localn.commitAllowingStateLoss();
  }

  @Override
  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
    this.cloudApi.onActivityResult(paramInt1, paramInt2, paramIntent);
    if (this.cloudApi.isAuthorized())
    {
      this.loggedIn = true;
      // The whole tree is enabled again before setLoggedIn, because signing out had disabled
      // everything but the logout button.
      setEnabledRecursive(this.rootView, true);
      setLoggedIn(true);
      applyFilter(-1, null);
    }
  }

  private void setEnabledRecursive(View paramView, boolean paramBoolean)
  {
    paramView.setEnabled(paramBoolean);
    if ((paramView instanceof ViewGroup))
    {
      ViewGroup localViewGroup = (ViewGroup)paramView;
      for (int i = 0; i < localViewGroup.getChildCount(); i++)
        setEnabledRecursive(localViewGroup.getChildAt(i), paramBoolean);
    }
  }

  private View.OnKeyListener keyListener = new View.OnKeyListener()
  {
    public boolean onKey(View paramView, int paramInt, KeyEvent paramKeyEvent)
    {
      // Enter key: run the search when the key is released
      if (paramInt == 66)
      {
        if (paramKeyEvent.getAction() == 1)
          CloudStorageFragment.this.searchButton.performClick();
        // Both key actions for Enter are consumed so the field does not act on them; the search
        // runs only once, when the key is released.
        return true;
      }
      return false;
    }
  };
  private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
  {
    public boolean onEditorAction(TextView paramTextView, int paramInt, KeyEvent paramKeyEvent)
    {
      // IME search action
      if (paramInt == 3)
      {
        CloudStorageFragment.this.searchButton.performClick();
        return true;
      }
      return false;
    }
  };
}

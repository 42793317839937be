/*
 * Lists one remote folder in a file browser. A background thread loads an XML document for the
 * current directory, turns its child elements into FileEntry items, sorts them and prepends a ".."
 * entry below the root. The directory itself is held in static fields of FileBrowserFragment3.
 * folderList is a breadcrumb of visited folders that back navigation pops and the caption
 * concatenates. Each reload cancels any running scan, and a scan that is no longer the current
 * scanThread stops writing to the list. The finished list is posted to the UI thread, and the
 * parent fragment's reload button stays off while a scan runs.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.util.ListUtils;
import app.crash.CrashReporter;

public class LocalExplorerFragment
  extends FileBrowserFragment3
{
  boolean tablet;

  /**
   * Orders by isFile first, lower values ahead, then by name ignoring case.
   */
  Comparator<FileEntry> nameComparator = new Comparator<FileEntry>()
  {
    public int compare(FileEntry first, FileEntry second)
    {
      int order = first.isFile - second.isFile;
      if (0 == order)
        order = first.name.compareToIgnoreCase(second.name);
      return order;
    }
  };

  public LocalExplorerFragment()
  {
    this.folderList = ListUtils.newArrayList();
    // The root entry is named "/" and is never removed, so folderList is never empty and its last
    // element always exists.
    this.folderList.add(new FileEntry(FileBrowserFragment3.rootDir, "/", 0));
  }

  @Override
  public void onResume()
  {
    super.onResume();
    if (this.activity == null)
      this.activity = ((ActivityBase)getActivity());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    if (container == null)
      return null;
    prepareView();
    View view = inflater.inflate(R.layout.list_explorer, null);
    view.setOnKeyListener(new View.OnKeyListener()
    {
      public boolean onKey(View v, int keyCode, KeyEvent event)
      {
        boolean handled = false;
        // Back key released: go up one folder unless already at the root
        if ((KeyEvent.KEYCODE_BACK == keyCode) && (KeyEvent.ACTION_UP == event.getAction()) && (!LocalExplorerFragment.this.isAtRoot()))
          handled = LocalExplorerFragment.this.handleBackPress();
        return handled;
      }
    });
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    this.activity = ((ActivityBase)getActivity());
    // A fresh start parses the folder again; after a restore, reload(false) only rebuilds the
    // adapter from the entries already in fileList.
    if (savedInstanceState == null)
    {
      reload(true);
      return;
    }
    reload(false);
  }

  // Reads the tablet flag from the arguments before the list is inflated, as the SugarSync
  // device explorer does.
  private void prepareView()
  {
    this.tablet = isTablet();
  }

  public boolean isAtRoot()
  {
    return FileBrowserFragment3.rootDir.equals(FileBrowserFragment3.currentDir);
  }

  @Override
  public boolean handleBackPress()
  {
    boolean handled = false;
    // A leading ".." entry means the list is below the root. Example: folderList ["/", A] pops to
    // ["/"] and currentDir becomes the root path before a full reload.
    if ((this.fileList.size() > 0) && (this.fileList.get(0).name.equals("..")))
    {
      handled = true;
      if (this.folderList.size() > 1)
        this.folderList.remove(-1 + this.folderList.size());
      this.currentDirName = this.folderList.get(-1 + this.folderList.size()).name;
      FileBrowserFragment3.currentDir = this.folderList.get(-1 + this.folderList.size()).path;
      reload(true);
    }
    return handled;
  }

  @Override
  protected void reload(final boolean fullReload)
  {
    final CloudStorageFragment3 storageFragment = (CloudStorageFragment3)getParentFragment();
    if (storageFragment != null)
      storageFragment.setReloadEnabled(false);
    // Only a full reload starts an empty list; otherwise the existing entries are shown again.
    if (fullReload)
      this.fileList = ListUtils.newArrayList();
    setListAdapter(null);
    showScanning(true);
    // Cancels a running scan so only the newest thread fills the list and posts the adapter.
    if ((this.scanThread != null) && (this.scanThread.isAlive()))
    {
      this.scanThread.cancel();
      this.scanThread = null;
    }
    this.scanThread = new FileBrowserFragment3.CancellableThread()
    {
      public void run()
      {
        // No document is loaded for the directory "/contents", leaving the list empty apart from
        // the ".." entry.
        if ((fullReload) && (!"/contents".equals(FileBrowserFragment3.currentDir)))
        {
          try
          {
            Document document = LocalExplorerFragment.this.loadDocument(FileBrowserFragment3.currentDir);
            if (document != null)
            {
              NodeList elements = document.getDocumentElement().getChildNodes();
              // Stops early once this thread has been replaced by a newer scan.
              for (int i = 0; (i < elements.getLength()) && (LocalExplorerFragment.this.scanThread == this); i++)
              {
                Node element = elements.item(i);
                String elementName = element.getNodeName();
                // "collection" and "receivedShare" elements become folders; all other elements
                // become files.
                boolean isFolder = ("collection".equals(elementName)) || ("receivedShare".equals(elementName));
                NodeList fields = element.getChildNodes();
                String ref = "";
                int icon = 0;
                String displayName = "";
                for (int k = 0; k < fields.getLength(); k++)
                {
                  Node field = fields.item(k);
                  String fieldName = field.getNodeName();
                  // An element without a text child, or a non-numeric iconId, throws here; the
                  // catch below turns that into a pending error.
                  String value = field.getFirstChild().getNodeValue();
                  if ("displayName".equals(fieldName))
                    displayName = value;
                  else if (("ref".equals(fieldName)) || ("sharedFolder".equals(fieldName)))
                    ref = value;
                  else if ("iconId".equals(fieldName))
                    icon = 1 + Integer.valueOf(value).intValue();
                }
                if (isFolder)
                {
                  // Folder refs are normalised to end in "/contents" before use as a path.
                  if (!ref.endsWith("/contents"))
                    ref = ref + "/contents";
                  if (icon > 0)
                    LocalExplorerFragment.this.fileList.add(new FileEntry(ref + "?start=2", displayName, 0, icon));
                  else
                    LocalExplorerFragment.this.fileList.add(new FileEntry(ref, displayName, 0));
                }
                else
                {
                  LocalExplorerFragment.this.fileList.add(new FileEntry(ref, displayName, displayName));
                }
              }
            }
          }
          catch (Exception e)
          {
            CrashReporter.reportException(e);
            e.printStackTrace();
            LocalExplorerFragment.this.hasError = true;
            LocalExplorerFragment.this.errorResId = R.string.error_sugarsync;
            LocalExplorerFragment.this.errorMessage = null;
          }
          // A scan replaced by a newer one stops here and leaves the list to that scan.
          if (LocalExplorerFragment.this.scanThread != this)
            return;
          Collections.sort(LocalExplorerFragment.this.fileList, LocalExplorerFragment.this.nameComparator);
          if (!FileBrowserFragment3.currentDir.equals(FileBrowserFragment3.rootDir))
          {
            // The ".." entry is added after sorting so it stays first. The current folder is
            // pushed onto folderList, named by currentDirName, unless it is already the last
            // breadcrumb.
            LocalExplorerFragment.this.fileList.add(0, new FileEntry(FileBrowserFragment3.currentDir, "..", 9));
            if (!LocalExplorerFragment.this.folderList.get(-1 + LocalExplorerFragment.this.folderList.size()).path.equals(FileBrowserFragment3.currentDir))
              LocalExplorerFragment.this.folderList.add(new FileEntry(FileBrowserFragment3.currentDir, LocalExplorerFragment.this.currentDirName, 0));
          }
        }
        // Runs for full and partial reloads alike; nothing is posted when the host activity is
        // missing or finishing.
        final Activity hostActivity = LocalExplorerFragment.this.getActivity();
        if ((hostActivity != null) && (!hostActivity.isFinishing()))
        {
          hostActivity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              TextView captionView = (TextView)hostActivity.findViewById(R.id.files_caption_device);
              if (captionView != null)
              {
                String caption = "";
                // The caption joins the breadcrumb names, so "/" followed by "Docs" shows "/Docs".
                for (int i = 0; i < LocalExplorerFragment.this.folderList.size(); i++)
                  caption = caption + LocalExplorerFragment.this.folderList.get(i).name;
                captionView.setText(caption);
              }
              FileBrowserFragment3.FileListAdapter adapter = new FileBrowserFragment3.FileListAdapter(LocalExplorerFragment.this.getActivity(), LocalExplorerFragment.this.fileList);
              LocalExplorerFragment.this.setListAdapter(adapter);
              LocalExplorerFragment.this.showScanning(false);
              if (storageFragment != null)
                storageFragment.setReloadEnabled(true);
              if (LocalExplorerFragment.this.hasError)
              {
                if (LocalExplorerFragment.this.errorMessage == null)
                  LocalExplorerFragment.this.activity.showErrorResource(LocalExplorerFragment.this.errorResId);
                else
                  LocalExplorerFragment.this.activity.showErrorWithText(LocalExplorerFragment.this.errorResId, LocalExplorerFragment.this.errorMessage);
                // The error state is cleared after it is shown so the next scan does not repeat
                // it.
                LocalExplorerFragment.this.hasError = false;
                LocalExplorerFragment.this.errorResId = 0;
                LocalExplorerFragment.this.errorMessage = null;
              }
            }
          });
        }
      }
    };
    this.scanThread.start();
  }
}

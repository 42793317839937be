package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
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

/**
 * Folder browser that fills its list from an XML listing of the current directory on a worker
 * thread, then binds the result on the UI thread.
 */
public class LocalExplorerFragment
  extends FileBrowserFragment3
{
  boolean tablet;

  Comparator<FileEntry> nameComparator = new Comparator<FileEntry>()
  {
    public int compare(FileEntry paramAnonymousFileEntry1, FileEntry paramAnonymousFileEntry2)
    {
      // Folders sort before files, then by name ignoring case; isFile is an int, so subtracting
      // gives the order.
      int i = paramAnonymousFileEntry1.isFile - paramAnonymousFileEntry2.isFile;
      if (0 == i)
        i = paramAnonymousFileEntry1.name.compareToIgnoreCase(paramAnonymousFileEntry2.name);
      return i;
    }
  };

  public LocalExplorerFragment()
  {
    this.folderList = ListUtils.newArrayList();
    // folderList is the stack of folders from the root down; it always keeps this root entry, and
    // its names joined make the path caption.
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
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    if (paramViewGroup == null)
      return null;
    prepareView();
    View localView = paramLayoutInflater.inflate(R.layout.list_explorer, null);
    localView.setOnKeyListener(new View.OnKeyListener()
    {
      public boolean onKey(View paramAnonymousView, int paramAnonymousInt, KeyEvent paramAnonymousKeyEvent)
      {
        boolean bool = false;
        // Back key released: go up one folder unless already at the root
        if ((4 == paramAnonymousInt) && (1 == paramAnonymousKeyEvent.getAction()) && (!LocalExplorerFragment.this.isAtRoot()))
          bool = LocalExplorerFragment.this.handleBackPress();
        return bool;
      }
    });
    return localView;
  }

  @Override
  public void onActivityCreated(Bundle paramBundle)
  {
    super.onActivityCreated(paramBundle);
    this.activity = ((ActivityBase)getActivity());
    if (paramBundle == null)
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
    boolean bool = false;
    // Going up works only when a ".." entry heads the list, which happens only below the root.
    if ((this.fileList.size() > 0) && (this.fileList.get(0).name.equals("..")))
    {
      bool = true;
      // The root entry is never popped, so the stack cannot become empty.
      if (this.folderList.size() > 1)
        this.folderList.remove(-1 + this.folderList.size());
      this.currentDirName = this.folderList.get(-1 + this.folderList.size()).name;
      FileBrowserFragment3.currentDir = this.folderList.get(-1 + this.folderList.size()).path;
      reload(true);
    }
    return bool;
  }

  @Override
  protected void reload(final boolean paramBoolean)
  {
    final CloudStorageFragment3 localCloudStorageFragment3 = (CloudStorageFragment3)getParentFragment();
    if (localCloudStorageFragment3 != null)
      localCloudStorageFragment3.setReloadEnabled(false);
    // A full reload starts from a new list; without it the existing entries are shown again as
    // they are.
    if (paramBoolean)
      this.fileList = ListUtils.newArrayList();
    setListAdapter((ListAdapter)null);
    showScanning(true);
    // Any running scan is cancelled before a new one starts, so two threads do not fill fileList
    // at the same time.
    if ((this.scanThread != null) && (this.scanThread.isAlive()))
    {
      this.scanThread.cancel();
      this.scanThread = null;
    }
    this.scanThread = new FileBrowserFragment3.CancellableThread()
    {
      public void run()
      {
        // The listing is not fetched for "/contents", which then shows only the existing entries.
        if ((paramBoolean) && (!"/contents".equals(FileBrowserFragment3.currentDir)))
        {
          try
          {
            Document localDocument = LocalExplorerFragment.this.loadDocument(FileBrowserFragment3.currentDir);
            if (localDocument != null)
            {
              NodeList localNodeList1 = localDocument.getDocumentElement().getChildNodes();
              for (int i = 0; (i < localNodeList1.getLength()) && (LocalExplorerFragment.this.scanThread == this); i++)
              {
                Node localNode1 = localNodeList1.item(i);
                String str1 = localNode1.getNodeName();
                // collection and receivedShare elements become folders; every other child element
                // becomes a file entry.
                boolean bool = ("collection".equals(str1)) || ("receivedShare".equals(str1));
                NodeList localNodeList2 = localNode1.getChildNodes();
                String str2 = "";
                int j = 0;
                String str3 = "";
                for (int k = 0; k < localNodeList2.getLength(); k++)
                {
                  Node localNode2 = localNodeList2.item(k);
                  String str4 = localNode2.getNodeName();
                  // Each field element has to have a text child, or getFirstChild returns null and
                  // the whole listing ends up in the error path.
                  String str5 = localNode2.getFirstChild().getNodeValue();
                  if ("displayName".equals(str4))
                    str3 = str5;
                  else if (("ref".equals(str4)) || ("sharedFolder".equals(str4)))
                    str2 = str5;
                  else if ("iconId".equals(str4))
                    j = 1 + Integer.valueOf(str5).intValue();
                }
                if (bool)
                {
                  // Folder references are made to end in "/contents", so opening one requests its
                  // contents.
                  if (!str2.endsWith("/contents"))
                    str2 = str2 + "/contents";
                  if (j > 0)
                    LocalExplorerFragment.this.fileList.add(new FileEntry(str2 + "?start=2", str3, 0, j));
                  else
                    LocalExplorerFragment.this.fileList.add(new FileEntry(str2, str3, 0));
                }
                else
                {
                  LocalExplorerFragment.this.fileList.add(new FileEntry(str2, str3, str3));
                }
              }
            }
          }
          catch (Exception localException)
          {
            CrashReporter.reportException(localException);
            localException.printStackTrace();
            // Errors are only recorded here and shown later on the UI thread, which then clears
            // them.
            LocalExplorerFragment.this.hasError = true;
            LocalExplorerFragment.this.errorResId = R.string.error_sugarsync;
            LocalExplorerFragment.this.errorMessage = null;
          }
          // A scan replaced by a newer one stops here and leaves the list to that scan.
          if (LocalExplorerFragment.this.scanThread != this)
            return;
          // The list is sorted before ".." is added, so ".." always stays first.
          Collections.sort(LocalExplorerFragment.this.fileList, LocalExplorerFragment.this.nameComparator);
          if (!FileBrowserFragment3.currentDir.equals(FileBrowserFragment3.rootDir))
          {
            LocalExplorerFragment.this.fileList.add(0, new FileEntry(FileBrowserFragment3.currentDir, "..", 9));
            // A folder is pushed only if it is not already on top, so reloading the same directory
            // does not push it twice.
            if (!LocalExplorerFragment.this.folderList.get(-1 + LocalExplorerFragment.this.folderList.size()).path.equals(FileBrowserFragment3.currentDir))
              LocalExplorerFragment.this.folderList.add(new FileEntry(FileBrowserFragment3.currentDir, LocalExplorerFragment.this.currentDirName, 0));
          }
        }
        final Activity localActivity = LocalExplorerFragment.this.getActivity();
        // If the activity is gone or finishing, nothing is posted and the list stays unbound.
        if ((localActivity != null) && (!localActivity.isFinishing()))
        {
          localActivity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              TextView localTextView = (TextView)localActivity.findViewById(R.id.files_caption_device);
              if (localTextView != null)
              {
                String str = "";
                for (int i = 0; i < LocalExplorerFragment.this.folderList.size(); i++)
                  str = str + LocalExplorerFragment.this.folderList.get(i).name;
                localTextView.setText(str);
              }
              FileBrowserFragment3.FileListAdapter localFileListAdapter = new FileBrowserFragment3.FileListAdapter(LocalExplorerFragment.this.getActivity(), LocalExplorerFragment.this.fileList);
              LocalExplorerFragment.this.setListAdapter(localFileListAdapter);
              LocalExplorerFragment.this.showScanning(false);
              // Reload is enabled again only after the new adapter is bound, which matches its
              // disabling at the start.
              if (localCloudStorageFragment3 != null)
                localCloudStorageFragment3.setReloadEnabled(true);
              if (LocalExplorerFragment.this.hasError)
              {
                if (LocalExplorerFragment.this.errorMessage == null)
                  LocalExplorerFragment.this.activity.showErrorResource(LocalExplorerFragment.this.errorResId);
                else
                  LocalExplorerFragment.this.activity.showErrorWithText(LocalExplorerFragment.this.errorResId, LocalExplorerFragment.this.errorMessage);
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

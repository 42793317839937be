/*
 * Lists the readable folders and matching files of one directory on a background thread and lets
 * the user step into subfolders. loadEntries clears the list, shows the device label and path in
 * the caption, cancels any earlier ScanThread and starts a new one. That thread filters with
 * FileNameFilter, sorts folders before files by name, puts ".." first except at rootPath, and
 * posts an EntryAdapter to the UI thread. onListItemClick moves into a readable directory and
 * shares it through FilesFragment.selectedPath. The current folder survives rebuilds through the
 * saved state.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.DriveItemView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileBrowserFragment extends ListFragment {
	
	protected ArrayList<FileEntry> entries;
	/**
	 * Copied from FilesFragment's static fields when the fragment is constructed; later changes
	 * there are not seen by this instance.
	 */
	protected int filterType = FilesFragment.filterIndex;
	protected String nameFilter = FilesFragment.filterText;
	protected String currentPath = "/";
	protected String rootPath = "/";
	
	Comparator<FileEntry> entryComparator = new Comparator<FileEntry>() {
		@Override
		public int compare(FileEntry object1, FileEntry object2) {
			// An isFile of 0 sorts before 1, so folders come before files; ties compare names
			// case-insensitively. For example, "Docs" (0) against "b.txt" (1) gives -1, so Docs
			// comes first.
			int res = object1.isFile - object2.isFile;
			if (res == 0) {
				res = object1.name.compareToIgnoreCase(object2.name);
			}
			return res;
		}		
	};
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		FileEntry e = entries.get(position);
        File file = new File(e.path);
		// ".." holds the parent path, so it navigates up. Files and unreadable folders leave the
		// path unchanged.
		if (file.isDirectory() && file.canRead()) {
            
            currentPath = e.path;
            
            FilesFragment.selectedPath = currentPath;
            
            loadEntries();
		}
        
		super.onListItemClick(l, v, position, id);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The folder is set before super and the first scan so that scan starts there instead of
        // at "/": the default directory, or after a rebuild the folder that was being browsed.
        currentPath = savedInstanceState != null ? savedInstanceState.getString("currentPath", PrintHand.getDefaultDirectory()) : PrintHand.getDefaultDirectory();
        super.onActivityCreated(savedInstanceState);
        
        loadEntries();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentPath", currentPath);
    }
    
    public String getCurrentPath() {
        return currentPath;
    }
	
	protected void loadEntries() {
        // Each load gets a fresh list, so a slower earlier scan keeps writing into its own list
        // and not into the one this load will show.
        entries = com.torrofen.printhand.util.ListUtils.newArrayList();
		
		// Clearing the adapter removes the old listing while the new scan runs; if the scan finds
		// nothing readable, the list stays empty.
		setListAdapter(null); 
		
		Activity a = getActivity();
		
		if (null != a && !a.isFinishing()) {
			TextView caption_text = (TextView) a.findViewById(R.id.files_caption_device);
			if (null != caption_text) {
				caption_text.setText(com.torrofen.printhand.ui.FilesFragment.selectedDevice.label + " " + currentPath);
			}
		}		
		
		// An older scan is only flagged, even when it has ended but its list is not shown yet; it
		// stops at its next cancelled check rather than being interrupted.
		if (scanThread != null) {
			scanThread.cancel();
			scanThread = null;
		}
		
		// Captured so the thread works on this load's list and folder even if the fields change
		// before it finishes.
		final ArrayList<FileEntry> scanEntries = entries;
		final String scanPath = currentPath;
		scanThread = new ScanThread() {
			@Override
			public void run() {
				File path = new File(scanPath);
				File[] files = path.listFiles(new FileNameFilter(filterType, nameFilter));
				
				// listFiles returns null when the path is not a readable directory or cannot be
				// listed.
				if (null == files) {
					return;
				}
				
				for (File file : files) {
					if (file.isDirectory()) {
						scanEntries.add(new FileEntry(file.getPath(), file.getName(), 0));
					} else {
						scanEntries.add(new FileEntry(file.getPath(), file.getName(), 1, file.length(), com.torrofen.printhand.util.AppUtils.formatDateTime(file.lastModified(), getActivity())));
					}
					// Cancellation is checked after each entry, so a large folder stops early once
					// a newer load starts.
					if (cancelled) return;
				}
				Collections.sort(scanEntries, entryComparator);
				// ".." is added after sorting so it stays at the top, and it is left out at the
				// root.
				if (!scanPath.equals(rootPath)) {
					scanEntries.add(0, new FileEntry(path.getParent(), "..", 9));
				}
				if (cancelled) return;
                
                final Activity a = getActivity();
                
                // The activity may be gone or finishing by the time the scan ends; then nothing is
                // posted.
                if (a == null || a.isFinishing()) {
                    return;
                }

                a.runOnUiThread(new Runnable() {
                    
					@Override
					public void run() {
						// A scan cancelled by a newer load meanwhile does not replace its list.
						if (cancelled) return;
						EntryAdapter adapter = new EntryAdapter(getActivity(), scanEntries);
						setListAdapter(adapter);
					}
				});
			}
		};
		scanThread.start();		
	}
    
	public volatile ScanThread scanThread;
	
	/**
	 * Carries only the cancellation flag; loadEntries supplies run().
	 */
	protected class ScanThread extends Thread {

		protected boolean cancelled;
		
		public void cancel() {
			cancelled = true;
		}
	}
	
	private static class FileNameFilter implements FileFilter {
		
		int fileType;
		String nameFilter;
		
		public FileNameFilter(int fileType, String nameFilter) {
		    this.fileType = fileType;
		    this.nameFilter = nameFilter;
		}

		@Override
		public boolean accept(File file) {
		    if (file.isDirectory()) {
			return file.canRead();
		    }
		    if (!file.canRead()) {
			return false;
		    }
		    if ((nameFilter.length() != 0) && !file.getName().contains(nameFilter)) {
			return false;
		    }
		    // 1: images only, 2: documents only, anything else: all files
		    if (fileType == 1) {                
			String fileName = file.getName();
			int p = fileName.lastIndexOf('.');
			if (p < 0) {
			    return false;
			} else {
			    // The text after the last dot is lowercased, so "scan.tar.PDF" gives "pdf".
			    String extension = fileName.substring(p + 1).toLowerCase();
			    return ("jpg".equals(extension) || "png".equals(extension) || "gif".equals(extension) || "bmp".equals(extension) || "jpe".equals(extension) || "jpeg".equals(extension));
			}
		    } else if (fileType == 2) {                
			String fileName = file.getName();
			int p = fileName.lastIndexOf('.');
			if (p < 0) {
			    return false;
			} else {
			    String extension = fileName.substring(p + 1).toLowerCase();
			    return ("pdf".equals(extension) || "doc".equals(extension) || "xls".equals(extension) || "txt".equals(extension) || "ppt".equals(extension)
				    || "docx".equals(extension) || "xlsx".equals(extension) || "pptx".equals(extension) || "hwp".equals(extension));
			}
		    }
		    return true;
		}
	    }
	
    public static class EntryAdapter extends BaseAdapter {
        
        private Context context;
        
        private List<FileEntry> entries;
        
        public EntryAdapter(Context context, List<FileEntry> entries) {
            
            this.context = context;
            this.entries = entries;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows whose fileType is 1 are disabled.
            return entries.get(position).fileType != 1;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            FileEntry e = entries.get(position);
            
            DriveItemView view;
            // A recycled row has all three fields reset, so nothing from its previous entry shows;
            // the cast holds because this adapter only creates DriveItemViews.
            if (convertView == null) {
                view = new DriveItemView(context, e.name, e.fileType, e.details);
            } else {
                view = (DriveItemView)convertView;
                view.setName(e.name);
                view.setDescription(e.details);
                view.setType(e.fileType);
            }
            
            return view;
        }
    }
}

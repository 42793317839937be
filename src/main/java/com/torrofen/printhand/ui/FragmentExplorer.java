/*
 * Base list fragment for browsing files on the device. newInstance builds the search subclass for
 * SEARCH and the device subclass for any other type. The current folder is kept in mDir, and it is
 * also copied into FragmentDetailsFiles.mCurrentDir when the user opens a folder. Tapping a file
 * starts the image or file preview screen. A WorkThread is stopped by setting its exit flag, so
 * the loop inside the thread must check that flag.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torrofen.printhand.XFile;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.services.AdvancedSettingsManager;
import com.torrofen.printhand.ui.widget.FileView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FragmentExplorer extends ListFragment {

	public static final int DEVICE = 0;
	public static final int SEARCH = 1;
	
	public volatile WorkThread wt;
	/**
	 * File extensions in lower case, written without the leading dot.
	 */
	public static final String[] images = { "jpg", "png", "gif", "bmp", "jpe", "jpeg" };
	public static final String[] docs = { "pdf", "doc", "xls", "txt", "ppt", "docx", "xlsx", "pptx", "hwp" };

	protected ArrayList<XFile> fileList;
	
	/**
	 * The filters are copied from the static values in FragmentDetailsFiles when the fragment is
	 * constructed. Later changes to those statics do not reach an existing instance.
	 */
	protected int mFilter = FragmentDetailsFiles.mCurrentFilesFilter;
	protected String mTextFilter = FragmentDetailsFiles.mCurrentFilesTextFilter;

	/**
	 * mDir starts at the file system root, and so does mRoot.
	 */
	protected String mDir = "/";
	protected String mRoot = "/";
	
	public static FragmentExplorer newInstance(int type) {
		FragmentExplorer f;
		switch (type) {
		case SEARCH:
			f = new FragmentExplorerSearch();
			break;
		default:
			f = new FragmentExplorerDevice();
			break;
		}
		Bundle args = new Bundle();
		args.putInt("type", type);
		f.setArguments(args);
		return f;
	}

	/**
	 * Only asks the thread to stop. It does not wait for the thread to finish.
	 */
	public void destroy() {
		if (wt != null && wt.isAlive()) {
			wt.stopThread();
		}
	}

	/**
	 * Redraws list view
	 */
	protected void redraw() {
	}

	protected void setScanning(boolean scanning) {
		Activity activity = getActivity();
		// The indicator is looked up in the activity's layout. The call does nothing when the
		// fragment is detached, the activity is finishing, or the layout has no R.id.scanning
		// view.
		if (activity != null && !activity.isFinishing()) {
			View v = activity.findViewById(R.id.scanning);
			if (v != null) {
				v.setVisibility(scanning ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		XFile xfile = fileList.get(position);
		File file = new File(xfile.path);
		if (file.isDirectory()) {
			// Folders the app cannot read are ignored without any message.
			if (file.canRead()) {
				mDir = xfile.path;
				FragmentDetailsFiles.mCurrentDir = mDir;
				redraw();
			}
		} else {
			Intent intent = new Intent();
			ActivityBase activity = (ActivityBase) getActivity();
			// Type 2 items open the image preview. Every other file shows a status dialog and
			// opens the file preview, or the PDF viewer when native rendering is on and the path
			// ends in ".pdf" in any letter case.
			if (xfile.type == 2) {
				intent.setClass(activity, ActivityPreviewImages.class);
			} else {
				intent.setClass(activity, ActivityPreviewFiles.class);
				
				if (
					AdvancedSettingsManager.useNativePDFRendering() &&
					xfile.path.toLowerCase().endsWith(".pdf")
				) {
					intent.setClass(activity, ActivityPreviewFilesPDF.class);
				}
				
				activity.alertStatusDialog(getResources().getString(R.string.label_processing));
			}
			intent.putExtra("path", xfile.path);
			intent.putExtra("type", "files");
			startActivity(intent);
			// startActivity returns right away, so the status dialog is closed almost as soon as
			// it is shown.
			activity.stopStatusDialog();
		}
	}

	public static interface ISearchCallback {
		public void start();

		public void fileFound();

		public void finish();
	}

	protected static class FileAdapter extends BaseAdapter {
		private Context mContext;
		private List<XFile> mItems;

		public FileAdapter(Context context, List<XFile> items) {
			mContext = context;
			mItems = items;
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Rows whose XFile type is 1 are shown but cannot be tapped.
		 */
		public boolean isEnabled(int position) {
			XFile item = mItems.get(position);
			return item.type != 1;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			XFile file = mItems.get(position);
			FileView v;
			// Recycled rows are cast to FileView, so every row this adapter returns must be a
			// FileView.
			if (convertView == null) {
				v = new FileView(mContext, file.name, file.type, file.details);
			} else {
				v = (FileView) convertView;
				v.setName(file.name);
				v.setDescription(file.details);
				v.setType(file.type);
			}
			return v;
		}

	}
	
    /**
     * Message codes for the start, file-found and finish stages of a scan.
     */
    static final int MESSAGE_FILE_FOUND 	= 0;
    static final int MESSAGE_START 			= 1;
    static final int MESSAGE_FINISH 		= 2;


	/**
	 * Cooperative cancellation: stopThread only sets exit, and run() must check it to end.
	 */
	protected class WorkThread extends Thread {
		protected boolean exit;

		public void stopThread() {
			exit = true;
		}
	}
	
}

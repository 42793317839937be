/*
 * Runs on the UI thread after a directory load. It shows the folder name, binds a fresh adapter
 * over the loaded list and restores the scroll state. It then hides the spinner, re-enables reload
 * and reports any pending error once.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.widget.TextView;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.ItemListAdapter;

class DirectoryLoadUiUpdate implements Runnable {
	
	final DirectoryLoadTask task;
	final Activity activity;
	
	DirectoryLoadUiUpdate(DirectoryLoadTask task, Activity activity) {
		this.task = task;
		this.activity = activity;
	}

	@Override
	public void run() {
		TextView tv = (TextView)activity.findViewById(R.id.files_caption_device);
		if (tv != null) {
			tv.setText(task.fragment.currentDirName);
		}
		
		task.fragment.adapter = new ItemListAdapter(task.fragment.activity, task.fragment.fileList);
		task.fragment.setListAdapter(task.fragment.adapter);
		
		// Saved list state is reapplied only for a restore, not a reload, since a reload rebuilds
		// the list from empty.
		if ((!task.reload) && (task.fragment.listState != null)) {
			task.fragment.listView.onRestoreInstanceState(task.fragment.listState);
			
		}
		
		task.fragment.setScanningVisible(false);
		if (task.filesFragment != null) {
			task.filesFragment.setReloadEnabled(true);
		}
		if (task.fragment.hasError) {
			task.fragment.activity.showErrorResource(task.fragment.errorResId);
			// Clearing the flag keeps the same error from being shown again after the next load.
			task.fragment.hasError = false;
		}
	}
}

/*
 * Loads the current Evernote folder off the UI thread when reload is set, filling the fragment's
 * shared fileList and error fields. It then posts a DirectoryLoadUiUpdate that shows the results.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.premium.R;

import app.crash.CrashReporter;

class DirectoryLoadTask extends EvernoteBrowserFragment.LoaderThread {

	final EvernoteBrowserFragment fragment;
	final boolean reload;
	final EvernoteFilesFragment filesFragment;
	
	DirectoryLoadTask(EvernoteBrowserFragment fragment, boolean reload, EvernoteFilesFragment filesFragment) {
		// LoaderThread is an inner class of the fragment, so its constructor needs the fragment as
		// the enclosing instance.
		fragment.super();
		this.fragment = fragment;
		this.reload = reload;
		this.filesFragment = filesFragment;
	}

	@Override
	public void run() {
		
		if (reload) {
			if (fragment.isLoggedIn()) {
				try {
					fragment.loadEntries(fragment.currentDir);
				} catch (Exception e) {
					CrashReporter.reportException(e);
					e.printStackTrace();
					fragment.hasError = true;
					fragment.errorResId = R.string.error_evernote;
				}
				
				// Any folder other than root gets a leading type 9 row, which a click turns into a
				// return to root.
				if (!"root".equals(fragment.currentDir)) {
					// parent entry
					fragment.fileList.add(0, new FileEntry(fragment.currentDir, "..", 9));
				}
				
			}
		}
		
		Activity activity = fragment.getActivity();
		// The fragment may have been detached or its activity may be closing by the time loading
		// ends; then nothing is posted.
		if (activity == null) return;
		if (activity.isFinishing()) return;
		
		activity.runOnUiThread(new DirectoryLoadUiUpdate(this, activity));
	}
}

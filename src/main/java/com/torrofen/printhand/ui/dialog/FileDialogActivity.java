/*
 * Lets the user browse to a folder with a FileBrowserFragment. On OK, it saves the browsed path as
 * the app's output folder if that folder is writable; otherwise it shows a toast and stays open.
 */
package com.torrofen.printhand.ui.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityBase;
import com.torrofen.printhand.ui.FileBrowserFragment;

import java.io.File;

public class FileDialogActivity extends ActivityBase implements View.OnClickListener {

	FileBrowserFragment fileBrowser = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_dialog_activity);
				
		// Looks the fragment up by tag first, so a recreated activity reuses the restored browser
		// instead of adding a second one.
		fileBrowser = (FileBrowserFragment) getSupportFragmentManager().findFragmentByTag("fragment_explorer");
		if (fileBrowser == null) {
			fileBrowser = new FileBrowserFragment();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.files_view, fileBrowser, "fragment_explorer");
			ft.commit();
		}
		
		Button btnOK = (Button) findViewById(R.id.button_ok);
		btnOK.setOnClickListener(this);
		Button btnCancel = (Button) findViewById(R.id.button_cancel);
		btnCancel.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_cancel:
				finish();
				break;
			case R.id.button_ok:
				File f = new File(fileBrowser.getCurrentPath());
				// An unwritable folder is refused with a long toast naming the app, and the
				// activity stays open for another choice.
				if (f.canWrite()) {
					PrintHand.setOutputFolder(fileBrowser.getCurrentPath());
					finish();
				} else {
					String appName = getResources().getString(R.string.app_name);
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.label_cannot_write_folder, appName),Toast.LENGTH_LONG).show();
				}
				break;
		}
		
	}
	
}

/*
 * Builds one library row from the row_librarie layout and keeps its manage button label in step
 * with install state. The label reads delete when installed, install when the zip is bundled in
 * the assets, and download otherwise. The text and listener setters let LibraryAdapter reuse the
 * view for another entry.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;

public class LibraryItemView extends LinearLayout {
	
	Context context;
	Button manageButton;
	LibraryEntry library;
	TextView nameView;
	TextView sizeView;

	public LibraryItemView(Context context, LibraryEntry entry, boolean isInstalled) {
		super(context);
		this.context = context;
		this.library = entry;
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_librarie, this);
		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
		
		nameView = (TextView) findViewById(R.id.item_name);
		setName(entry.getName());
		sizeView = (TextView) findViewById(R.id.item_size);
		setSizeText(entry.getSize(), entry.isSizeInMb());
		
		manageButton = (Button) findViewById(R.id.button_manage);
		if (isInstalled) {
			manageButton.setText(R.string.settings_button_library_delete);
		}
		else {
			if (library.isAvailable()) {
				manageButton.setText(R.string.button_install);
			}
			else {
				manageButton.setText(R.string.settings_button_library_download);
			}
		}
		
	}
	
	public void setSizeText(double size, boolean isMb) {
		int stringId = isMb ? R.string.settings_library_size_mb : R.string.settings_library_size_kb;
		// The size is rounded to two decimals and inserted into a KB or MB template, so 3.5
		// becomes "3.50". The inner format uses the default locale, so the decimal separator may
		// be a comma.
		sizeView.setText(String.format(context.getString(stringId), String.format("%.2f", size)));
	}
	
	/**
	 * 
	 * @param install True if item installed.
	 */
	public void setInstalled(boolean install) {
		// Availability decides between install and download only when the library is not
		// installed.
		if (install) {
			manageButton.setText(R.string.settings_button_library_delete);
		}
		else {
			if (library.isAvailable()) {
				manageButton.setText(R.string.button_install);
			}
			else {
				manageButton.setText(R.string.settings_button_library_download);
			}
		}
	}
	
	public void setName(String name) {
		nameView.setText(name);
	}
	
	/**
	 * Replaces any listener set earlier, which lets a recycled row take a new one.
	 */
	public void setOnManageButtonClickListener(OnClickListener listener) {
		manageButton.setOnClickListener(listener);
	}
	
}

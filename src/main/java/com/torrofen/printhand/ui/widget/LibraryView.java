/*
 * Renders one row of the library manager from row_librarie, showing a Library's name, its size and
 * a manage button. The button label depends on the installed flag and on whether the zip is
 * bundled in assets. The caller attaches the click behaviour with setOnManageButtonClickListener
 * and updates the label with setInstalled after it installs or removes the library.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;

public class LibraryView extends LinearLayout {

    TextView mName;
    TextView mSize;
    Button manage;
    Library library;
    Context context;

    public LibraryView(Context context, Library library, boolean installed) {
        super(context);

        this.context = context;

        this.library = library;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_librarie, this);
        // The background follows the app-wide dark theme flag, which is read only when the row is
        // built.
        setBackgroundDrawable(getResources().getDrawable(PrintHand.isBlackTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
        setMinimumHeight((int)getResources().getDimension(R.dimen.large_list_item_height));

        mName = (TextView) findViewById(R.id.item_name);
        setName(library.getName());
        mSize = (TextView) findViewById(R.id.item_size);
        setSize(library.getSize(), library.isSizeInMb());

        manage = (Button) findViewById(R.id.button_manage);
        // Installed libraries offer removal. Otherwise the label reads install when the zip is
        // bundled in assets, and download when it must be fetched.
        if (installed) {
            manage.setText(R.string.settings_button_library_delete);
        } else {
            if (library.isInAssets()) {
                manage.setText(R.string.button_install);
            } else {
                manage.setText(R.string.settings_button_library_download); 
            }
        }
    }

    public void setName(String name) {
        mName.setText(name);
    }

    /**
     * The size is first rounded to two decimals in the default locale, so 3.14159 becomes "3.14"
     * (or "3,14" in comma locales). It is then placed in either the MB or the KB resource string.
     */
    public void setSize(double size, boolean sizeInMb) {
        mSize.setText(String.format(
                context.getString(sizeInMb ? R.string.settings_library_size_mb : R.string.settings_library_size_kb),
                String.format("%.2f", size)));
    }

    public void setInstalled(boolean installed) {
        // Same label choice as the constructor, so a row can be updated in place after its install
        // state changes.
        if (installed) {
            manage.setText(R.string.settings_button_library_delete);
        } else {
            if (library.isInAssets()) {
                manage.setText(R.string.button_install);
            } else {
                manage.setText(R.string.settings_button_library_download); 
            }
        }
    }

    public void setOnManageButtonClickListener(View.OnClickListener onClickListener) {
        manage.setOnClickListener(onClickListener);
    }

}

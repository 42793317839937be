package com.torrofen.printhand.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * setAdapter must be called before the view is created, since onCreateView binds whatever
 * listAdapter holds at that moment.
 */
public class PrinterChooserDialog extends PopupDialog {
    /**
     * position is the row index in the adapter given to setAdapter.
     */
    public interface OnPrinterSelectedListener {
        void onPrinterSelected(int position);
    }

    /**
     * This is a plain field and is not stored in the arguments bundle.
     */
    private OnPrinterSelectedListener itemListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        // If setAdapter was not called before this point, listAdapter is null and the list stays
        // empty. This also holds after the dialog is recreated.
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is optional. dismiss() runs whether or not it is set.
                if (itemListener != null) {
                    itemListener.onPrinterSelected(position);
                }
                dismiss();
            }
        });

        return contentView;
    }

    public void setAdapter(BaseAdapter adapter) {
        listAdapter = adapter;
    }

    /**
     * The listener is lost when the dialog is recreated, so the owner must set it again on the new
     * instance.
     */
    public void setOnPrinterSelectedListener(OnPrinterSelectedListener itemListener) {
        this.itemListener = itemListener;
    }
}

package com.torrofen.printhand.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * setListAdapter must be called before the view is created, since onCreateView binds whatever
 * listAdapter holds at that moment.
 */
public class SelectionListDialog extends AnchoredListDialog {
    public interface ItemSelectListener {
        void onItemSelected(int position);
    }

    /**
     * This is a plain field and is not stored in the arguments bundle.
     */
    private ItemSelectListener itemListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener is optional. q0() runs whether or not it is set.
                if (itemListener != null) {
                    itemListener.onItemSelected(position);
                }
                q0();
            }
        });

        return contentView;
    }

    public void setListAdapter(BaseAdapter adapter) {
        listAdapter = adapter;
    }

    public void setItemListener(ItemSelectListener itemListener) {
        this.itemListener = itemListener;
    }
}

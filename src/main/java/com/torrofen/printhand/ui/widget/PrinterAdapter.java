/*
 * Lists IPrinter entries as PrinterView rows and marks the printer that PrintHand.printersManager
 * reports as current. The dialog, menu and recent flags are passed to newly built rows, and the
 * two-argument constructor leaves them false. In recent mode every non-current row gets a remove
 * button, which deletes that printer from this list and from the manager's recent printers.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.IPrinter;

import java.util.List;

public class PrinterAdapter extends BaseAdapter {

	private Context mContext;
	private List<IPrinter> mItems;
	private boolean mIsDialog;
	private boolean mIsMenu;
	private boolean mIsRecent;

	public PrinterAdapter(Context context, List<IPrinter> items) {
		mContext = context;
		this.mItems = items;
	}
	
	public PrinterAdapter(Context context, List<IPrinter> items, boolean isDialog, boolean isMenu, boolean isRecent) {
		mContext = context;
		mItems = items;
		mIsDialog = isDialog;
		mIsMenu = isMenu;
		mIsRecent = isRecent;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final IPrinter iprinter = mItems.get(position);

		PrinterView v;
		if (convertView == null) {
			v = new PrinterView(mContext, iprinter, mIsDialog, mIsMenu, mIsRecent);
		} else {
			v = (PrinterView) convertView;
			v.setName(iprinter.getName());
			v.setOwner(iprinter.getOwner(), iprinter.getDescription());
			v.setType(iprinter.getType());
		}

		// The checked state is recomputed and the row re-enabled on every bind, because a recycled
		// view can carry another printer's state.
		IPrinter cur = PrintHand.printersManager.getCurrentPrinter();
		boolean isCurrent = false;
		if (cur != null) {
			isCurrent = cur.equals(iprinter);
		}
		
		v.setChecked(isCurrent);
		v.setEnabled(true);
		
		if (mIsRecent && !isCurrent) {
			v.setRemoveable(true);
			v.setOnRemoveButtonClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Removes the entry at the position captured at bind time.
					// notifyDataSetChanged then rebinds the rows, so the remaining listeners
					// capture their updated positions.
					mItems.remove(position);
					PrintHand.printersManager.removeRecentPrinter(iprinter);
					
					notifyDataSetChanged();
				}
			});
		} else {
			v.setRemoveable(false);
		}
		return v;
	}



}

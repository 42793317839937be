/*
 * Feeds a ListView with a mixed list of SMB browse entries: printers, SMB files or servers, and an
 * up entry. getView picks the row class from the item's runtime type. It reuses the recycled view
 * and re-binds its fields only when that view is already of the right class; otherwise it builds a
 * new row. Printer rows also get a check mark when they equal the current printer held by
 * PrintHand.printersManager.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.FragmentPrinterDetailsSMB;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.ISmbFile;

import java.util.List;

public class SmbAdapter extends BaseAdapter {

	private List<Object> mItems;
	private Context mContext;
	
	public SmbAdapter(Context context, List<Object> items) {
		mContext = context;
		// Keeps the caller's list reference, so later changes to that list show up once the
		// adapter is notified.
		mItems = items; 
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
		// Ids are just positions, so they do not stay attached to an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = mItems.get(position);
		View v;
		
		if (item instanceof IPrinter) {
			IPrinter iprinter = (IPrinter) item;
			
			// A recycled PrinterView is rebound in place; a recycled SmbView would fail the cast,
			// so a new row is built instead.
			if( 
					( 
							convertView ==  null 
					) 
					|| 
					! (convertView instanceof PrinterView ) 
			) {
				v = new PrinterView(mContext, iprinter);
			} else {
				v = (PrinterView) convertView;
				((PrinterView) v).setName(iprinter.getName());
				((PrinterView) v).setOwner(iprinter.getOwner(), iprinter.getDescription());
				((PrinterView) v).setType(iprinter.getType());
			}

			// Recomputed on every bind so a reused row never keeps a stale check mark; when there
			// is no current printer, nothing is checked.
			IPrinter cur = PrintHand.printersManager.getCurrentPrinter();
			((PrinterView) v).setChecked(cur != null ? cur.equals(iprinter) : false);
		
		} else if (item instanceof ISmbFile) {
			
			ISmbFile smbFile = (ISmbFile) item;
			
			if ( 
					( 
							convertView == null  
					) 
					|| 
					! (convertView instanceof SmbView ) 
			) {
				v = new SmbView(mContext, smbFile);
			} else {
				v = (SmbView) convertView;
				((SmbView) v).setName(smbFile.getServer());
				((SmbView) v).setDescription(smbFile.getPath());
				((SmbView) v).setType(smbFile.getType());
			}
			
		} else  {
			// Any item that is neither a printer nor an SMB file is cast to the up entry type, so
			// the list must hold only these three kinds.
			FragmentPrinterDetailsSMB.Up up = (FragmentPrinterDetailsSMB.Up) item; 
			if( 
					(
							convertView == null 
							) 
							|| 
							! (convertView instanceof SmbView ) 
					) {
				v = new SmbView(mContext, up);
			} else {
				v = (SmbView) convertView;
				((SmbView) v).setName("..");
				((SmbView) v).setDescription(null);
				((SmbView) v).setType(99);
			}
		}

		
		
		return v;
		
	}

}

/*
 * Backs a mail list with a Vector of Message objects and renders each one as a row_mail row
 * showing subject, sender, sent date, star and attachment icon. Callers fill it through clearData
 * and the two addData overloads, and each of these notifies the registered DataSetObservers. The
 * adapter keeps its own observer list instead of extending BaseAdapter. Rendering the last row
 * also asks the owning FragmentDetailsEmails to load the next batch, so scrolling to the end pulls
 * in more messages.
 */
package com.torrofen.printhand.ui.widget;

import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.mail.Address;
import com.torrofen.printhand.mail.Flag;
import com.torrofen.printhand.mail.Message;
import com.torrofen.printhand.ui.FragmentDetailsEmails;
import com.torrofen.printhand.util.Lists;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class MailAdapter implements ListAdapter {
	
    /**
     * Date patterns used by getView: df1 for messages sent today, df2 for earlier dates in the
     * same year and df3 for other years. All three use US month names whatever the device locale
     * is.
     */
    public final static SimpleDateFormat df1 = new SimpleDateFormat("h:mm a", new DateFormatSymbols(Locale.US));
    public final static SimpleDateFormat df2 = new SimpleDateFormat("MMM d", new DateFormatSymbols(Locale.US));
    public final static SimpleDateFormat df3 = new SimpleDateFormat("M/d/yyyy", new DateFormatSymbols(Locale.US));
	
	private List<DataSetObserver> observers;
	private FragmentDetailsEmails fragment;
	private boolean isTablet;
	
	private volatile Vector<Message> data;

	public MailAdapter(FragmentDetailsEmails fragment) {
		// The observer list is created on first registration, so every method that uses it checks
		// for null.
		this.observers = null;
		this.fragment = fragment;
		this.data = new Vector<Message>();
		this.isTablet = fragment.isTablet();
	}
	
	public void clearData() {
		data.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Inserts one message at index i, which must be in the range 0..size. An index outside that
	 * range is dropped without notice and observers are not notified. A null item is ignored.
	 */
	public void addData(Message item, int i) {
		if (item != null) {
			try {
				data.add(i, item);
				notifyDataSetChanged();
			} catch (ArrayIndexOutOfBoundsException e) {};
		}
	}
	
	/**
	 * Works like the single insert but for a batch. For example, a position equal to getCount()
	 * appends the whole array at the end.
	 */
	public void addData(Message[] items, int position) {
		if (items != null) {
			try {
				data.addAll(position, Arrays.asList(items));
				notifyDataSetChanged();
			} catch (ArrayIndexOutOfBoundsException e) {};
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Message getItem(int position) {
			return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return (getCount() == 0);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if (observers == null) {
			observers = Lists.newArrayList();
		}
		// A duplicate registration is ignored, so each observer gets each change once.
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observers != null) {
			observers.remove(observer);
		}
	}

	public void notifyDataSetChanged() {
		if (observers != null) {
			for (DataSetObserver observer : observers) {
				observer.onChanged();
			}
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Reaching the last row starts a load that uses the current count as its offset: with 50
		// rows, binding row 49 requests conversations from index 50. It fires only while
		// fragment.wt is null and the fragment is not fully loaded.
		if (position == getCount() - 1 && fragment.wt == null && !fragment.isFullyLoaded) {
			// load next conversations
			fragment.mLoading.setText(R.string.label_loading);
			fragment.loadConversations(fragment.currentFolder, getCount());
			
		}
		
		if (convertView == null) {
            final LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
            convertView = inflater.inflate(R.layout.row_mail, parent, false);
        }

		Message m = getItem(position);

		String subject = m.getSubject();
		
		TextView sn = (TextView) convertView.findViewById(R.id.snippet);
		// A message without the SEEN flag shows its subject in bold.
		if (m.isSet(Flag.SEEN)) sn.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		else sn.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		sn.setText(subject);
		
		Address[] addresses = m.getFrom();
		String addrs = Address.toString(addresses);
		TextView fr = (TextView) convertView.findViewById(R.id.from);
		fr.setText(addrs);
		
		Date dt = m.getSentDate();
		// The format is chosen by comparing with the current date. A different year uses df3, the
		// same month and day uses the df1 time, and any other day in the same year uses df2. A
		// null sent date leaves the date view untouched and d empty.
		String d = "";
		if (dt != null) {
			Date nd = new Date();
			if (nd.getYear() != dt.getYear()) {
				d = MailAdapter.df3.format(dt);
			} else if (nd.getMonth() == dt.getMonth() && nd.getDate() == dt.getDate()) {
				d = MailAdapter.df1.format(dt);
			} else {
				d = MailAdapter.df2.format(dt);
			}
			TextView dv = (TextView) convertView.findViewById(R.id.date);
			dv.setText(d);
			
		}
		
		ImageView star = (ImageView) convertView.findViewById(R.id.star);
		star.setImageResource(m.isSet(Flag.FLAGGED) ? R.drawable.ps_star_on : R.drawable.ps_star_off);
		
		convertView.findViewById(R.id.labels).setVisibility(View.GONE);
		convertView.findViewById(R.id.paperclip).setVisibility(m.hasAttachments() ? View.VISIBLE : View.GONE);
		// Stores the three displayed strings (subject, sender text, date text) on the row view as
		// its tag.
		convertView.setTag(new String[] {subject, addrs, d});
		
		return convertView;
	}
}

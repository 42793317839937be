/*
 * Adapts a growing list of mail threads, added page by page through addData, to mail rows.
 * Observers sit in a lazily created list, and each data change calls onChanged on all of them.
 * getView also acts as the paging trigger: binding the last row starts the next page when the
 * fragment reports threads left. Rows show star, subject, senders, unread bolding, a date whose
 * format depends on recency, and an attachment clip.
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
import com.torrofen.printhand.gmail.Gmail;
import com.torrofen.printhand.ui.FragmentDetailsGmail;
import com.torrofen.printhand.util.Lists;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class ConversationAdapter implements ListAdapter {

	public final static SimpleDateFormat df1 = new SimpleDateFormat("h:mm a",
	Locale.US);
	public final static SimpleDateFormat df2 = new SimpleDateFormat("MMM d",
	Locale.US);
	public final static SimpleDateFormat df3 = new SimpleDateFormat("M/d/yyyy",
	Locale.US);

	private FragmentDetailsGmail fragment;
	private List<DataSetObserver> observers = null;

	/**
	 * Vector methods synchronize each add, clear and get individually.
	 */
	private volatile Vector<Gmail.ThreadInfo> data;

	
	public ConversationAdapter(FragmentDetailsGmail fragment) {
		this.fragment = fragment;
		data = new Vector<Gmail.ThreadInfo>();
	}

	/**
	 * Empties the list and notifies observers so the view redraws with no rows.
	 */
	public void clearData() {
		data.clear();
		fireOnChanged();
	}

	/**
	 * Null threads are ignored; each added thread sends its own notification.
	 */
	public void addData(Gmail.ThreadInfo threadId) {
		if (threadId != null) {
			data.add(threadId);
			fireOnChanged();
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
	public Object getItem(int position) {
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
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// The list is created on first registration, and an observer already present is not added
		// twice.
		if (observers == null)
			observers = Lists.<DataSetObserver> newArrayList();

		if (!observers.contains(observer))
			observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observers != null)
			observers.remove(observer);
	}

	public void fireOnChanged() {
		if (observers != null) {
			int count = observers.size();
			for (int i = 0; i < count; i++) {
				observers.get(i).onChanged();
			}
		}
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		Gmail.ThreadInfo currentThread = (Gmail.ThreadInfo) getItem(position);

		// last row shown: load the next page of threads
		if (position == getCount()-1 && fragment.areThreadsLeft()) {
			// A non-null fragment.wt skips the request, so rebinding the last row starts no second
			// load; the loading footer is added only once.
			if (fragment.wt == null) {
				fragment.mLoading.setText(R.string.label_loading);
				if (fragment.mList.getFooterViewsCount() == 0) {
					fragment.mList.addFooterView(fragment.mLoading);
				}
				fragment.loadConversations();
			}
		}

		// Recycled rows are reused; every field below is set on each bind so nothing carries over
		// from the previous thread.
		if (rowView == null) {
			LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
			rowView = inflater.inflate(R.layout.row_mail, parent, false);
		}

		ImageView star = (ImageView) rowView.findViewById(R.id.star);
		boolean is_starred = currentThread.isStarred;
		if (is_starred) {
			star.setImageResource(R.drawable.ps_star_on);
		} else {
			star.setImageResource(R.drawable.ps_star_off);
		}

		TextView labels = (TextView) rowView.findViewById(R.id.labels);
		labels.setVisibility(View.GONE);

		TextView subject = (TextView) rowView.findViewById(R.id.snippet);
		subject.setText(currentThread.subject);

		TextView from = (TextView) rowView.findViewById(R.id.from);
		from.setText(currentThread.senders);

		boolean is_unread = currentThread.isUnread;
		if (is_unread) {
			subject.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			from.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		} else {
			subject.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			from.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		}

		String date;
		Date threadDate = currentThread.date;
		Date currentDate = new Date();
		// A different year shows M/d/yyyy, and the same year but another month or day shows MMM d.
		// The same day shows only the time, so 14:05 becomes 2:05 PM in the fixed US locale.
		if (currentDate.getYear() != threadDate.getYear())
		{
			date = df3.format(threadDate);
		}
		else
		{
			if (currentDate.getMonth() != threadDate.getMonth()
			|| currentDate.getDate() != threadDate.getDate())
				date = df2.format(threadDate);
			else
				date = df1.format(threadDate);
		}
		
		TextView date_view = (TextView) rowView.findViewById(R.id.date);
		date_view.setText(date);

		rowView.findViewById(R.id.paperclip).setVisibility(
				currentThread.hasAttachment ? View.VISIBLE : View.GONE);

		rowView.setTag("thread");
		return rowView;
	}
}

/*
 * Lists mail thread summaries held in a Vector. It implements ListAdapter directly, keeping its
 * own observer list instead of extending BaseAdapter. add appends a thread and clear empties the
 * list, and both notify observers. Binding the last row, when the fragment is authorized and no
 * worker thread is running, shows a loading footer and asks the fragment for more conversations.
 * Each row shows a star, the subject, the senders (bold when unread), an attachment clip and a
 * date whose format depends on the thread's age.
 */
package com.torrofen.printhand.ui.widget;

import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torrofen.printhand.gmail.Gmail.ThreadSummary;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.GmailFragment;
import com.torrofen.printhand.util.ListUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class MailListAdapter implements ListAdapter {
	
    public final static SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
    public final static SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM d", Locale.US);
    public final static SimpleDateFormat dateFormat = new SimpleDateFormat("M/d/yyyy", Locale.US);

	private List<DataSetObserver> observers = null;
	private GmailFragment fragment;
	private volatile Vector<ThreadSummary> messages;
	
	public MailListAdapter(GmailFragment fragment) {
		this.fragment = fragment;
		messages = new Vector<ThreadSummary>();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	public void clear() {
		messages.clear();
		notifyObservers();
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ThreadSummary conversation = (ThreadSummary) getItem(position);
		
		// Only the last row triggers paging, and the null worker-thread check keeps a second load
		// from starting while one runs; the footer is added only if none is present.
		if ((position == getCount() - 1) && (fragment.isAuthorized()) && (fragment.workerThread == null)) {
			fragment.loadingView.setText(R.string.label_loading);
			if (fragment.listView.getFooterViewsCount() == 0) {
				fragment.listView.addFooterView(fragment.loadingView);
			}
			fragment.loadConversations();
		}
		
		View view = null;
		if (convertView == null) {
			view = fragment.getActivity().getLayoutInflater().inflate(R.layout.row_mail, parent, false);
		} else {
			view = convertView;
		}
		
		ImageView star = (ImageView) view.findViewById(R.id.star);
		if (conversation.starred) {
			star.setImageResource(R.drawable.ps_star_on);
		} else {
			star.setImageResource(R.drawable.ps_star_off);
		}
		
		TextView labels = (TextView) view.findViewById(R.id.labels);
		labels.setVisibility(View.GONE);
		
		TextView snippet = (TextView) view.findViewById(R.id.snippet);
		snippet.setText(conversation.subject);
		
		TextView from = (TextView) view.findViewById(R.id.from);
		from.setText(conversation.senders);
		
		if (conversation.unread) {
			snippet.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			from.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		} else {
			snippet.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
			from.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		}
		
		// Dates from another year show month/day/year, today shows the time of day, and other days
		// this year show the month and day; "today" requires both month and day to match.
		Date date = conversation.date;
		Date now = new Date();
		String dateText;
		if (now.getYear() != date.getYear()) {
			dateText = dateFormat.format(date);
		} else if ((now.getMonth() == date.getMonth()) && (now.getDate() == date.getDate())) {
			dateText = timeFormat.format(date);
		} else {
			dateText = monthDayFormat.format(date);
		}
		TextView dateView = (TextView) view.findViewById(R.id.date);
		dateView.setText(dateText);
			
		view.findViewById(R.id.paperclip).setVisibility(conversation.hasAttachment ? View.VISIBLE : View.GONE);

		view.setTag("thread");
		
		return view;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * Ids are positions; threads are only appended or all cleared, so a position keeps its thread
	 * until clear.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	/**
	 * The list is created on the first registration and holds each observer once, so registering
	 * twice doesn't cause duplicate notifications.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if (observers == null) {
			observers = ListUtils.newList();
		}
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observers == null) {
			return;
		}
		observers.remove(observer);
	}
	
	/**
	 * Null summaries are ignored; every added thread notifies the observers, so the list refreshes
	 * once per thread.
	 */
	public void add(ThreadSummary summary) {
		if (summary != null) {
			messages.add(summary);
			notifyObservers();
		}
	}

	public void notifyObservers() {
		if (observers != null) {
			for (int i = 0, size = observers.size(); i < size; i++) {
				observers.get(i).onChanged();
			}
			
		}
	}

}

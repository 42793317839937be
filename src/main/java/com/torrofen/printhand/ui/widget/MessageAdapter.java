package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Rows of the messages pane, one MessageView per thread.
 */
public class MessageAdapter extends BaseAdapter {
	private final Context context;
	private final List<MessageHeader> headers;

	public MessageAdapter(Context context, List<MessageHeader> headers) {
		this.context = context;
		this.headers = headers;
	}

	@Override
	public int getCount() {
		return headers.size();
	}

	@Override
	public Object getItem(int position) {
		return headers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The thread id serves as the row id, so click callbacks get the thread rather than the
		// position.
		return headers.get(position).thread_id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageHeader header = headers.get(position);
		if (convertView == null) {
			// A new view is built from the header, while recycled ones are refreshed field by
			// field below. A field added to the view must be set in both places.
			return new MessageView(context, header);
		}
		MessageView view = (MessageView) convertView;
		view.setFrom(header.from, header.message_count);
		view.setSubject(header.subject);
		view.setDate(header.date);
		view.setRead(header.read);
		return view;
	}
}

/*
 * Shows one message header as a checkable list row inflated from row_message, with sender and
 * message count, subject, date, an unread indicator and a check icon. The constructor fills every
 * view from a MessageHeader, and the setters update the row afterwards. The checked state lives in
 * the isChecked field, and setChecked copies it into the check icon.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;

public class MessageView extends LinearLayout implements Checkable {
	
	boolean isChecked;
	
	TextView mFrom;
	TextView mSubject;
	TextView mDate;
	View mUnreadIndicator;
	
	ImageView mChecked;

	public MessageView(Context context, MessageHeader message) {
		super(context);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_message, this);

		// The background follows the app-wide PrintHand.isBlackTheme flag at the time the row is
		// built.
		setBackgroundDrawable(getResources().getDrawable(PrintHand.isBlackTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int)getResources().getDimension(R.dimen.simple_list_item_height));
		
		mFrom = (TextView)findViewById(R.id.item_from);
		// The count is appended only when message_count is above 1: a count of 3 gives the sender
		// followed by " (3) ", while a count of 1 shows the sender alone.
		mFrom.setText(message.from + (message.message_count > 1 ? " (" + message.message_count + ") " : ""));
		
		mSubject = (TextView)findViewById(R.id.item_subject);
		mSubject.setText(message.subject);
		
		mDate = (TextView)findViewById(R.id.item_date);
		mDate.setText(message.date);
		
		mUnreadIndicator = findViewById(R.id.unread_indicator);
		setRead(message.read);

		mChecked = (ImageView)findViewById(R.id.item_checked);
	}
	
	public void setFrom(String from, int message_count) {
		mFrom.setText(from + (message_count > 1 ? " (" + message_count + ")" : ""));
	}
	
	public void setSubject(String subject) {
		mSubject.setText(subject);
	}
	
	/**
	 * Read rows hide the indicator with INVISIBLE, which keeps its space so the text does not
	 * shift between read and unread rows.
	 */
	public void setRead(boolean read) {
		mUnreadIndicator.setVisibility((read ? View.INVISIBLE : View.VISIBLE));
	}
	
	public void setDate(String date) {
		mDate.setText(date);
	}

	@Override
	public void setChecked(boolean checked) {
		isChecked = checked;
		mChecked.setImageDrawable(getResources().getDrawable((checked ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3)));
	}

	@Override
	public boolean isChecked() {
		return isChecked;
	}

	@Override
	public void toggle() {
		// Flips the field first. setChecked then writes it back and swaps the icon between
		// icon_ok3 and icon_not_ok3.
		isChecked = !isChecked;
		setChecked(isChecked);
	}

}

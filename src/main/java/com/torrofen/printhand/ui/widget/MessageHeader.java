package com.torrofen.printhand.ui.widget;

import java.io.Serializable;

/**
 * One SMS/MMS thread as the messages pane lists it and hands it to the messages preview.
 */
public class MessageHeader implements Serializable {
	/**
	 * Keep this fixed unless the fields change, because headers are handed on in serialized form.
	 */
	private static final long serialVersionUID = 1L;

	public long thread_id;
	/** Contact names of the thread, comma separated. */
	public String from;
	/** Semicolon separated addresses of the thread. */
	public String number;
	public String subject;
	public String date;
	public boolean read;
	public boolean error;
	public int message_count;
	public boolean isChecked;
}

/*
 * Feeds mail message rows to a list view from a synchronized Vector and asks the host fragment to
 * load the next page when the last row is drawn. Loaded batches come back through addMessages,
 * which inserts them at a position and notifies registered observers; clearMessages empties the
 * list the same way. Each row shows the snippet, in bold until the message is seen. It also shows
 * the sender, a date formatted by how recent it is, a star and an attachment clip.
 */
package com.torrofen.printhand.ui.widget;

import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torrofen.printhand.mail.AddressFormatter;
import com.torrofen.printhand.mail.Flag;
import com.torrofen.printhand.mail.MailMessage;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.MailFolderFragment;
import com.torrofen.printhand.util.ListUtils;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class MessageListAdapter implements ListAdapter {
    
    //Contains the MailMessages shown in this adapter
    private volatile Vector<MailMessage> messages;
    
    /**
     * Supplies the inflater, the loading-state flags, the footer text and the loader that pages in
     * more messages.
     */
    private MailFolderFragment host;
    
    /** Observers to notify about data change */
	private List<DataSetObserver> observers = null;
	
	/**Format for the time of day for messages that were sent today*/
	public static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", new DateFormatSymbols(Locale.US));
	
	/**Format for the date for messages that were sent this year.*/
	public static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM d", new DateFormatSymbols(Locale.US));
	
	/**Format for the date for messages that were sent in other years.*/
	public static final SimpleDateFormat fullDateFormat = new SimpleDateFormat("M/d/yyyy", new DateFormatSymbols(Locale.US));
    

    
    public MessageListAdapter(MailFolderFragment host){
        this.host = host;
        messages = new Vector<MailMessage>();
        host.isTablet();

    }
    
    /**
     * Clears the set of messages currently displayed.
     */
    public void clearMessages(){
        messages.clear();
        notifyDataChanged();
    }
    
    public void notifyDataChanged(){
		if (observers != null) {
			for (DataSetObserver observer : observers) {
				observer.onChanged();
			}
		}
    }

    //------------------------------------
    //Overridden ListAdapter methods
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        
    	//Start loading more messages
    	if (position == getCount() - 1 && host.loaderThread == null && !host.allLoaded){
    		host.footerText.setText(R.string.label_loading);
    		host.loadMessagesFrom(host.currentFolder, getCount());
    	}
        if (view == null){
            view = host.getActivity().getLayoutInflater().inflate(R.layout.row_mail, parent, false);
        }
        
        MailMessage message = getItem(position);
        
        String snippetText = message.getSnippet();
        TextView snippet = (TextView)view.findViewById(R.id.snippet);
        if (message.isSet(Flag.SEEN)){
            snippet.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        } else {
            snippet.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        }
        snippet.setText(snippetText);
        
        String fromText = AddressFormatter.format(message.getFrom());
        TextView from = (TextView)view.findViewById(R.id.from);
        from.setText(fromText);
                
        String dateText = "";
        
        Date date = message.getSentDate();
        if (date != null){
	        Date currentDate = new Date();
	        // Picks the coarsest format that differs. Another year shows the full date; the same
	        // year but another day shows month and day; today shows the time. Date's deprecated
	        // getters compare in the local time zone.
	        if (currentDate.getYear() != date.getYear()){
	        	dateText = MessageListAdapter.fullDateFormat.format(date);
	        } else if (currentDate.getMonth() != date.getMonth() || currentDate.getDate() != date.getDate()){
	        	dateText = MessageListAdapter.monthDayFormat.format(date);
	        } else {
	        	dateText = MessageListAdapter.timeFormat.format(date);
	        }
	        TextView dateView = (TextView)view.findViewById(R.id.date);
	        dateView.setText(dateText);
        }
        
        ImageView star = (ImageView)view.findViewById(R.id.star);
        star.setImageResource(message.isSet(Flag.FLAGGED) ? R.drawable.ps_star_on : R.drawable.ps_star_off);
        
        view.findViewById(R.id.labels).setVisibility(View.GONE);
        
        view.findViewById(R.id.paperclip).setVisibility(message.hasAttachments() ? View.VISIBLE : View.GONE);
        
        // The tag carries the displayed snippet, sender and date strings for code that reads the
        // row later.
        view.setTag(new String[]{snippetText, fromText, dateText});
        
        return view;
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
		if (observers == null) {
			observers = ListUtils.newList();
		}
		// Duplicates are ignored, so each observer is notified once per change.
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

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public MailMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int id) {
        return id;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Inserts the batch at position and notifies observers; null arrays are ignored. When position
     * is past the end, Vector throws ArrayIndexOutOfBoundsException, which is caught, so the batch
     * is dropped without notification.
     */
    public void addMessages(MailMessage[] messages, int position){
        if (messages != null){
        	try {
	            this.messages.addAll(position, Arrays.asList(messages));
	            notifyDataChanged();
        	} catch(ArrayIndexOutOfBoundsException e){
        		// position out of range, skip this batch
        	}
        }
    }
}

/*
 * Backs a contacts ListView from a cursor and draws each row's name, checked state, alphabet
 * section header and contact photo. Section lookups go through an AlphabetIndexer that is rebuilt
 * on every changeCursor, and each section's start position is cached the first time it is asked
 * for. Photos come from a soft-reference cache keyed by contact id. On a miss, the row shows a
 * default icon while a BitmapLoader runs on a three-thread pool held in ContactsFragment; the
 * loader caches the bitmap and posts a message that BitmapHandler uses to set it. Flinging shuts
 * the pool down and drops queued messages, and the next non-fling scroll state retries every
 * pending icon.
 */
package com.torrofen.printhand.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ContactsFragment;
import com.torrofen.printhand.util.ContactsUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executors;

public class ContactAdapter extends androidx.cursoradapter.widget.ResourceCursorAdapter implements SectionIndexer, AbsListView.OnScrollListener {

	/**
	 * Starts true, so isEmpty reports non-empty until setLoading(false) and the empty view stays
	 * hidden before the first query completes.
	 */
	private boolean loading = true;
	
	private BitmapLoader loadTask;
	private BitmapHandler imageHandler;
	private String alphabet;
	/**
	 * Last state seen by onScrollStateChanged; bindView starts no photo load while this equals
	 * SCROLL_STATE_FLING.
	 */
	public int scrollState;
	private Activity activity;
	private ListView listView;
	/**
	 * Soft references let the VM reclaim bitmaps, so an entry whose referent is gone is removed
	 * when it is found. Pool threads and the handler both use the map, so each access synchronizes
	 * on it.
	 */
	public HashMap<Long, SoftReference<Bitmap>> bitmapCache = null;
	private CharSequence unknownName;
	/**
	 * Icons still showing the default image; an icon leaves this set only when BitmapHandler sets
	 * its photo.
	 */
	private HashSet<ImageView> pendingViews = null;
	
	private ContactsFragment fragment;

	public ContactAdapter(ContactsFragment fragment, ListView listView) {
		super(fragment.getActivity(), R.layout.row_contact, null, false);
		this.fragment = fragment;
		this.activity = fragment.getActivity();
		this.listView = listView;
		imageHandler = new BitmapHandler();
		alphabet =  fragment.getActivity().getString(R.string.fast_scroll_alphabet);
		unknownName = fragment.getActivity().getText(android.R.string.unknownName);
		setViewResource(R.layout.row_contact);
		bitmapCache = new HashMap<Long, SoftReference<Bitmap>>();
		pendingViews = new HashSet<ImageView>();
	}
	
	private SectionIndexer sectionIndexer;
	
	/**
	 * Start position of each section, where -1 means the indexer has not been asked yet.
	 */
	private int[] sectionPositions;

	private SectionIndexer createIndexer(Cursor cursor){
		// cursor column holding the sort key for the current sort order
		int sortKey = fragment.getSortOrder() == 1 /* ContactsContract.Preferences.SORT_ORDER_PRIMARY, a hidden constant */ ? 2 : 1;
		return new AlphabetIndexer(cursor, sortKey, alphabet);
	}

	/**
	 * Clears every cached start so positions from the old cursor are never returned, and reuses
	 * the array when the section count is unchanged.
	 */
	private void resetSections(Cursor cursor) {
		sectionIndexer = createIndexer(cursor);
		int sectionCount = sectionIndexer.getSections().length;
		if (sectionPositions == null || sectionPositions.length != sectionCount) {
			sectionPositions = new int[sectionCount];
		}
		for (int i = 0; i < sectionCount; i++) {
			sectionPositions[i] = -1;
		}
	}

	@Override
	public int getPositionForSection(int section) {
		if (section < 0 || section >= sectionPositions.length) {
			return -1;
		}
		// If there is no indexer, one is built from the current cursor; with no cursor at all,
		// every valid section maps to position 0.
		if (sectionIndexer == null) {
			Cursor cursor = getCursor();
			if (cursor == null) {
				return 0;
			}
			sectionIndexer = createIndexer(cursor);
		}
		int position = sectionPositions[section];
		if (position == -1) {
			position = sectionPositions[section] = sectionIndexer.getPositionForSection(section);
		}
		return position;
	}

	/**
	 * Finds the last section whose start is at most position, assuming starts grow with the
	 * section index. Each pivot sits a quarter of the way into the remaining range, or at start
	 * once fewer than four sections remain. With starts [0,0,3,5] and position 4, pivots 1, 2 and
	 * 3 leave start at 3, so section 2 is returned; a position before the first start gives -1.
	 */
	@Override
	public int getSectionForPosition(int position) {
		int start = 0;
		int end = sectionPositions.length;
		while (start != end) {
			int pivot = start + (end - start) / 4;
			int value = getPositionForSection(pivot);
			if (value <= position) {
				start = pivot + 1;
			} else {
				end = pivot;
			}
		}
		return start - 1;
	}

	@Override
	public Object[] getSections() {
		return (Object []) sectionIndexer.getSections();
	}

	/**
	 * Binds the row here instead of in the superclass so that bindSectionHeader runs after
	 * bindView; a cursor that can't reach the position throws rather than binding stale data.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Cursor cursor = getCursor();
		if (!cursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}
		View v;
		if (convertView == null) {
			v = newView(this.activity, cursor, parent);
		} else {
			v = convertView;
		}
		bindView(v, this.activity, cursor);
		bindSectionHeader(v, position);
		return v;
	}

	@Override
	public boolean isEmpty() {
		if (loading) {
			// We don't want the empty state to show when loading.
			return false;
		} else {
			return super.isEmpty();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * A fling stops all photo work; any other state starts a load for every pending icon, even
	 * ones already queued.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			cancelLoading();
		} else {
			loadVisibleImages(view);
		}
	}
	
	private void loadVisibleImages(AbsListView view) {
		for (ImageView imageView: pendingViews) {
			loadImage(imageView);
		}
	}    

	/**
	 * A content change makes the fragment run a fresh query instead of requerying the current
	 * cursor.
	 */
	@Override
	protected void onContentChanged() {
		fragment.startQuery();
	}
	
	/**
	 * Shutting the pool down interrupts running loaders, and nulling it makes the next loadImage
	 * build a new pool; queued handler messages are dropped too. The activity object is the lock
	 * shared with loadImage.
	 */
	public void cancelLoading() {
		// ensure one shared fixed threadpool among all instances running
		synchronized (this.activity) {
			if (ContactsFragment.sharedExecutor != null) {
				ContactsFragment.sharedExecutor.shutdownNow();
				ContactsFragment.sharedExecutor = null;
			}
		}
		imageHandler.cancelPending();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View root = super.newView(context, cursor, parent);
		ViewHolder holder = new ViewHolder();
		holder.headerView = root.findViewById(R.id.header);
		holder.headerText = (TextView) root.findViewById(R.id.header_text);
		holder.itemName = (TextView) root.findViewById(R.id.item_name);
		holder.itemIcon = (ImageView) root.findViewById(R.id.item_icon);
		holder.checkedIcon = (ImageView) root.findViewById(R.id.item_checked);
		root.setTag(holder);
		return root;
	}
	
	@Override
	public void changeCursor(Cursor newCursor) {
		super.changeCursor(newCursor);
		resetSections(newCursor);
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}
	
	/**
	 * The header shows only on the first row of its section, so each group gets one label; a label
	 * that is blank after trimming hides it.
	 */
	private void bindSectionHeader(View itemView, int position) {
		ViewHolder holder = (ViewHolder) itemView.getTag();
		final int section = getSectionForPosition(position);
		if (getPositionForSection(section) == position) {
			String title = sectionIndexer.getSections()[section].toString().trim();
			if (TextUtils.isEmpty(title)) {
				holder.headerView.setVisibility(View.GONE);
			} else {
				holder.headerText.setText(title);
				holder.headerView.setVisibility(View.VISIBLE);
			}
		} else {
			holder.headerView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stored on the icon so that async results can tell which contact the view shows now; only the
	 * contact id is kept.
	 */
	static final class ItemTag {
		
		public long contactId;
		 
		public ItemTag(int position, long contactId) {
			this.contactId = contactId;
		}
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Get the views to bind to
		ViewHolder holder = (ViewHolder)view.getTag();
		
		// Set the name
		int nameIndex = fragment.getDisplayOrder() == 1 /* ContactsContract.Preferences.DISPLAY_ORDER_PRIMARY, a hidden constant */ ? 2 : 1;
		// Copies into the holder's reusable buffer instead of allocating a String; when no
		// characters are copied, as with a null name, the platform's unknown-name text is shown.
		cursor.copyStringToBuffer(nameIndex, holder.nameBuffer);
		if (holder.nameBuffer.sizeCopied != 0) {
			holder.itemName.setText(holder.nameBuffer.data, 0, holder.nameBuffer.sizeCopied);
		} else {
			holder.itemName.setText(unknownName);
		}

		// The checked mark comes from the ListView's choice state at this position, not from the
		// cursor.
		holder.checkedIcon.setImageDrawable(activity.getResources().getDrawable(listView.isItemChecked(cursor.getPosition()) ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3));

		// photo
		ImageView icon = holder.itemIcon;
		icon.setVisibility(View.VISIBLE);
		int position = cursor.getPosition();
		// Column 3 holds the contact id; a null id becomes 0, and a zero or negative id shows the
		// default picture and starts no load.
		long contactId = cursor.isNull(3) ? 0l : cursor.getLong(3);
		ItemTag itemTag = new ItemTag(position, contactId);
		icon.setTag(itemTag);
		if (contactId <= 0) {
			icon.setImageResource(R.drawable.contact);
		} else {
			Bitmap image = null;
			// show photo if in cache
			SoftReference<Bitmap> bitmapRef;
			synchronized (bitmapCache) {
				bitmapRef = bitmapCache.get(contactId);
			}
			// A cleared soft reference is removed from the map and treated as a miss.
			if (bitmapRef != null) {
				image = bitmapRef.get();
				if (image == null) {
					synchronized (bitmapCache) {
						bitmapCache.remove(contactId);
					}
				}
			}
			if (image != null) {
				icon.setImageBitmap(image);
			} else {
				icon.setImageResource(R.drawable.contact);
				// The icon is recorded even during a fling so that the next non-fling scroll state
				// can load it.
				pendingViews.add(icon);
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING) {					
					loadImage(icon);
				}
			}
		}
	}
	
	/**
	 * Reads the contact from the icon's current tag, so a recycled view loads the contact it shows
	 * now. The pool is created lazily under the same activity lock as cancelLoading, so a task is
	 * never handed to a pool that was just shut down.
	 */
	private void loadImage(ImageView icon) {
		ItemTag itemTag = (ItemTag)icon.getTag();
		if (itemTag == null) {
			return;
		}
		long contactId = itemTag.contactId;
		if (contactId <= 0) {
			return;
		}
		loadTask = new BitmapLoader(contactId, icon);
		// ensure one shared fixed threadpool among all instances running
		synchronized (this.activity) {
			if (ContactsFragment.sharedExecutor == null) {
				ContactsFragment.sharedExecutor = Executors.newFixedThreadPool(3);
			}
			ContactsFragment.sharedExecutor.execute(loadTask);
		}
	}
	
	/**
	 * Loads one contact photo off the main thread. It stops early if the activity is finishing or
	 * the thread was interrupted, and an OutOfMemoryError or a null photo ends it silently. The
	 * bitmap is cached before the second interrupt check, so an interrupted load still leaves its
	 * photo for later binds.
	 */
	private class BitmapLoader implements Runnable {

		long contactId;
		
		private ImageView target;

		public BitmapLoader(long contactId, ImageView target) {
			this.contactId = contactId;
			this.target = target;
		}
		
		@Override
		public void run() {
			if (ContactAdapter.this.activity.isFinishing()) {
				return;
			}
			if (Thread.interrupted()) {
				return;
			}
			Bitmap image = null;
			try {
				image = ContactsUtils.loadContactPhoto(ContactAdapter.this.activity, contactId, null);
			} catch(OutOfMemoryError e) { }
			if (image == null) {
				return;
			}
			synchronized (bitmapCache) {
				bitmapCache.put(contactId, new SoftReference<Bitmap>(image));
			}
			if (Thread.interrupted()) {
				return;
			}
			// Only the view is sent; the handler reads the bitmap again from the cache.
			Message message = new Message();
			message.what = 1;
			message.obj = target;
			imageHandler.sendMessage(message);
		}
	}
	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates the adapter; a message with what 1 carries the ImageView to update.
	 */
	private class BitmapHandler extends Handler {

		public void cancelPending() {
			removeMessages(1);
		}

		@Override
		public void handleMessage(Message msg) {
			if (ContactAdapter.this.activity.isFinishing()) {
				return;
			}
			if (msg.what == 1) {
				ImageView imageView = (ImageView) msg.obj;
				if (imageView == null) {
					return;
				}
				ItemTag tag = (ItemTag) imageView.getTag();
				if (tag == null) {
					return;
				}
				long contactId = tag.contactId;
				if (contactId <= 0) {
					return;
				}
				// The photo shown is the one cached for the view's current contact, so a recycled
				// view never gets another contact's photo; a missing or cleared entry leaves the
				// default icon and keeps the view pending.
				SoftReference<Bitmap> bitmapRef;
				synchronized (bitmapCache) {
					bitmapRef = bitmapCache.get(contactId);
				}
				if (bitmapRef == null) {
					return;
				}
				Bitmap image = bitmapRef.get();
				if (image == null) {
					synchronized (bitmapCache) {
						bitmapCache.remove(contactId);
					}
					return;
				}
				synchronized (imageView) {
					tag = (ItemTag) imageView.getTag();
					if (tag.contactId == contactId) {
						imageView.setImageBitmap(image);
						pendingViews.remove(imageView);
					}
				}
			}
		}
	}
}

/*
 * Backs an image gallery grid with a cursor whose first column holds each image id, and tracks a
 * checked flag per id. bindView shows a cached bitmap, or shows a placeholder and queues the view
 * for loading. Loads run on the fragment's shared single-thread executor, store the result in
 * bitmapCache and post the view to a Handler, which applies the bitmap only if the view still
 * shows that id. A fling cancels loading, and the next scroll state change retries every pending
 * view.
 */
package com.torrofen.printhand.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.GridView;
import android.widget.ImageView;

import com.torrofen.printhand.AppEnvironment;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ImageGalleryFragment;
import com.torrofen.printhand.util.BitmapCache;
import com.torrofen.printhand.util.ListUtils;
import com.torrofen.printhand.util.LongMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Executors;

public class ImageAdapter extends androidx.cursoradapter.widget.ResourceCursorAdapter implements OnScrollListener {

	private ImageGalleryFragment host;
	private Activity activity;
	public int scrollState;
	/**
	 * Maps each image id of the current cursor to whether it is checked; rebuilt with every id
	 * unchecked on each non-null changeCursor.
	 */
	public LongMap<Boolean> selection;
	private ThumbnailHandler handler;
	private ThumbnailLoader loadTask;
	public BitmapCache bitmapCache;
	/**
	 * Image ids in cursor order, so index n is the id at cursor position n; bindView and
	 * toggleSelection rely on this.
	 */
	private ArrayList<Long> itemIds;
	/**
	 * Views showing the placeholder while they wait for a thumbnail; an entry leaves only when the
	 * handler applies its bitmap.
	 */
	private HashSet<ImageView> pendingImages = null;
	/**
	 * Starts true, so isEmpty reports false until setLoading(false) and the grid's empty view
	 * stays hidden during the first load.
	 */
	private boolean loading = true;

	public class ThumbnailHolder {
		public ImageView thumbnail;
		public ImageView checkMark;
	}

	public ImageAdapter(ImageGalleryFragment host, GridView gridView) {

		super(host.getActivity(), R.layout.checkable_image_view_2, null, 0);
		this.host = host;
		this.activity = host.getActivity();

		// The Handler binds to the looper of the thread running this constructor, so posted
		// thumbnails are applied on that thread.
		handler = new ThumbnailHandler();
		
		
		setViewResource(R.layout.checkable_image_view_2);
		bitmapCache = new BitmapCache();
		
		pendingImages = new HashSet<ImageView>();
		
		selection = new LongMap<Boolean>();
		itemIds = new ArrayList<Long>();

	}

	
	
	public int getCheckedCount() {
		int count = 0;
		try {
			for (int i = 0, l = selection.size(); i < l; i++) {
				if (selection.valueAt(i).booleanValue())
					count++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	public ArrayList<Long> getCheckedIds() {
		ArrayList<Long> ids = ListUtils.newLongList();
		try {
			// Walks itemIds rather than the map so the result keeps cursor order; any exception is
			// printed, and the ids gathered so far are returned.
			for (int i = 0, l = itemIds.size(); i < l; i++) {
				long id = itemIds.get(i);
				if (selection.get(id).booleanValue()) {
					ids.add(id);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ids;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		Cursor cursor = this.getCursor();
		
		if (cursor == null || !cursor.moveToPosition(position)) {
			throw new IllegalStateException("Couldn't move cursor to position " + position);
		}
		

		View view = null;

		if (convertView == null) {

			view = newView(activity, cursor, parent);
		} else {
			view = convertView;
		}
		bindView(view, activity, cursor);
		return view;
	}

	@Override
	public boolean isEmpty() {
		if (loading)
			return false;
		return super.isEmpty();
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		// A fling stops all loading; any other state, including idle, retries every pending view.
		if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
			cancelLoading();
		} else {
			loadVisibleThumbnails(view);
		}
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		
		super.changeCursor(cursor);
		
		// A null cursor keeps the previous selection and id list.
		if(cursor == null) {
			return;
		}
		
		selection = new LongMap<Boolean>();
		itemIds  = new ArrayList<Long>();
		if(cursor.moveToFirst()) {
			do {
				// Column 0 is taken as the image id; every id starts unchecked, so earlier checks
				// are lost unless setCheckedIds restores them.
				selection.put(cursor.getLong(0), false);
				itemIds.add(cursor.getLong(0));
			} while(cursor.moveToNext());
		}
	}
	
	@Override
	protected void onContentChanged() {
		host.loadImages();
	}

	public void cancelLoading() {
		// The activity is the lock shared with loadThumbnail. shutdownNow interrupts the running
		// loader and drops queued ones, and clearing the field makes the next load create a fresh
		// pool.
		synchronized (activity) {
			if (ImageGalleryFragment.executor != null) {
				ImageGalleryFragment.executor.shutdownNow();
				ImageGalleryFragment.executor = null;
			}
		}
		handler.cancelPending();
	}

	public void toggleSelection(int position) {
		long itemId = itemIds.get(position);
		selection.put(itemId, !selection.get(itemId).booleanValue());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View newView = super.newView(context, cursor, parent);

		ThumbnailHolder holder = new ThumbnailHolder();
		holder.thumbnail = (ImageView) newView.findViewById(R.id.item_image);
		holder.checkMark = (ImageView) newView.findViewById(R.id.check_image);

		newView.setTag(holder);

		return newView;

	}
	
	public void setAllChecked(boolean value) {
		try {
			for (int i = 0, l = selection.size(); i < l; i++) {
				selection.setValueAt(i, value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setLoading(boolean value) {
		loading = value;
	}

	public void setCheckedIds(ArrayList<Long> ids) {
		if (ids == null || ids.size() == 0)
			return;

		try {
			for (long id : ids) {
				// Ids absent from the current cursor are ignored, so call this after changeCursor(Cursor).
				if (selection.indexOfKey(id) >= 0) {
					selection.put(id, true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
ThumbnailHolder holder = (ThumbnailHolder) view.getTag();
		
		int position = cursor.getPosition();
		long itemId = itemIds.get(position);
		
		Boolean isSelected = selection.get(itemId);
		holder.checkMark.setImageDrawable(activity.getResources().getDrawable(
				(isSelected != null && isSelected.booleanValue()) ? R.drawable.icon_ok4 : R.drawable.icon_not_ok4));
		
		ImageView imageView = holder.thumbnail;
		// The tag records which id this view now shows; the handler compares it later, so a
		// recycled view is not given another item's bitmap.
		imageView.setTag(new ItemTag(position, itemId));

		

		if (itemId == 0) {
			imageView.setImageResource(R.drawable.thumbnail);
		} else {
			Bitmap cachedThumbnail = bitmapCache.get(itemId);
			if (cachedThumbnail != null) {
				imageView.setImageBitmap(cachedThumbnail);
			} else {
				imageView.setImageResource(R.drawable.thumbnail);
				// Added even while flinging, so the view is loaded once scrolling settles.
				pendingImages.add(imageView);
				if (scrollState != OnScrollListener.SCROLL_STATE_FLING) {
					loadThumbnail(imageView);
				}

			}

		}
		
		
		
	}
	
	private void loadVisibleThumbnails(AbsListView view) {
		for (ImageView imageView : pendingImages) {
			loadThumbnail(imageView);
		}
	}

	private void loadThumbnail(ImageView imageView) {
		ItemTag tag = (ItemTag)imageView.getTag();
		if (tag == null) {
			return;
		}
		
		long itemId = tag.itemId;
		if (itemId == 0) {
			return;
		}

		loadTask = new ThumbnailLoader(itemId, imageView);
		synchronized (activity) {
			// A pool of one thread runs loads one at a time in queue order; it is created lazily
			// because cancelLoading may have discarded the previous one.
			if (ImageGalleryFragment.executor == null) {
				ImageGalleryFragment.executor = Executors.newFixedThreadPool(1);
			}
			ImageGalleryFragment.executor.execute(loadTask);
		}
	}

	static final class ItemTag {
		public long itemId;

		public ItemTag(int position, long itemId) {
			this.itemId = itemId;
		}
	}
	
	private class ThumbnailHandler extends Handler {

		public void cancelPending() {
			removeMessages(1);
		}
		
		// Message 1 carries the ImageView whose thumbnail has just been cached
		public void handleMessage(Message msg) {

			if (activity.isFinishing()) {
				return;
			}

			if (msg.what == 1) {
				ImageView imageView = (ImageView) msg.obj;
				
				if (imageView == null) {
					return;
				}

				ItemTag tag = (ItemTag)imageView.getTag();
				if (tag == null) {
					return;
				}
				
				long itemId = tag.itemId;
				

				if (itemId == 0) {
					return;
				}

				Bitmap tempBitmap = bitmapCache.get(itemId);

				// If the cache no longer returns a bitmap, the id is removed and the view keeps
				// its placeholder.
				if (tempBitmap == null) {
					bitmapCache.remove(itemId);
				} else {
					synchronized (imageView) {
						ItemTag tagAfter = (ItemTag)imageView.getTag();
						// If the view was rebound to another id while loading, the bitmap is not
						// shown here, but it stays cached for that item's next bind.
						if (tagAfter.itemId == itemId) {
							imageView.setImageBitmap(tempBitmap);
							pendingImages.remove(imageView);
						}
					}
				}
			}
		}
	};

	private class ThumbnailLoader implements Runnable {

		private ImageView targetView;
		long itemId;

		public ThumbnailLoader(long itemId, ImageView targetView) {
			this.itemId = itemId;
			this.targetView = targetView;
		}

		@Override
		public void run() {

			if (activity.isFinishing()) {
				return;
			}

			// Thread.interrupted also clears the flag; an interrupt such as one from shutdownNow
			// in cancelLoading ends the task before any work.
			if (Thread.interrupted()) {
				return;
			}

			Bitmap thisThumbnail = null;

			thisThumbnail = AppEnvironment.getSecondaryService().loadThumbnail(itemId, activity);

			if (thisThumbnail == null)
				return;
			
			// The bitmap is cached before the second interrupt check, so even a cancelled load
			// serves later binds from the cache.
			bitmapCache.put(itemId, thisThumbnail);

			if (Thread.interrupted()) {
				return;
			}
			
			Message message = new Message();
			message.what = 1;
			message.obj = targetView;
			handler.sendMessage(message);

		}
	}

	

}

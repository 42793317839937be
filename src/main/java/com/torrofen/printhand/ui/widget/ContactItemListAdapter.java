/*
 * Binds a contacts cursor to a checkable ListView. Each row shows the contact's name, a checked or
 * unchecked mark taken from the list, a photo, and an alphabetical section header on the first row
 * of each section. bindView serves photos from a soft-reference cache keyed by photo id. On a miss
 * it queues an ImageDbFetcher on a three-thread pool kept statically in FragmentDetailsContacts.
 * The fetcher fills the cache and posts a message, and the handler then sets the bitmap. A fling
 * tears the pool down, and any other scroll state re-requests every view still missing its photo.
 */
package com.torrofen.printhand.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.FragmentDetailsContacts;
import com.torrofen.printhand.util.ContactHelper;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Executors;

public class ContactItemListAdapter extends ResourceCursorAdapter implements
		SectionIndexer, AbsListView.OnScrollListener {

	/**
	 * Background task that loads one contact photo into mBitmapCache, skipping the work once the
	 * activity is finishing or its pool thread has been interrupted, as shutdownNow in
	 * clearImageFetching does.
	 */
	private class ImageDbFetcher implements Runnable {
		private ImageView mImageView;
		long mPhotoId;

		public ImageDbFetcher(long photoId, ImageView imageView) {
			mPhotoId = photoId;
			mImageView = imageView;
		}

		public void run() {

			if (!mActivity.isFinishing() && !Thread.interrupted()) {
				Bitmap photo = null;

				// An OutOfMemoryError while loading leaves photo null, so nothing is cached or
				// posted and the view keeps its placeholder.
				try {
					photo = ContactHelper.loadContactPhoto(mActivity, mPhotoId,
							null);
				} catch (OutOfMemoryError e) {
					// no op
				}

				if (photo != null) {

					synchronized (mBitmapCache) {
						mBitmapCache.put(mPhotoId, new SoftReference<Bitmap>(photo));
					}

					// Checked again after the load so a fetch cancelled while decoding posts
					// nothing; the photo still stays cached for a later bind.
					if (!Thread.interrupted()) {
						Message message = new Message();
						message.what = FETCH_IMAGE_MSG;
						// The message carries the target view, not the bitmap; the handler looks
						// the bitmap up again by the view's current photo id.
						message.obj = mImageView;
						mHandler.sendMessage(message);
					}
				}
			}
		}
	}

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the adapter, and photos are applied on that thread.
	 */
	private class ImageFetchHandler extends Handler {

		@Override
		public void handleMessage(Message message) {

			if (mActivity.isFinishing()) {
				return;
			}

			if (message.what == FETCH_IMAGE_MSG) {
				ImageView imageView = (ImageView) message.obj;
				if (imageView == null) {
					return;
				}

				PhotoInfo photoData = (PhotoInfo) imageView.getTag();

				if (photoData == null) {
					return;
				}

				long photoId = photoData.photoId;
				if (photoId <= 0) {
					return;
				}

				SoftReference<Bitmap> ref;
				synchronized (mBitmapCache) {
					ref = mBitmapCache.get(photoId);
				}
				if (ref == null) {
					return;
				}

				Bitmap photo = ref.get();
				// The garbage collector cleared the soft reference, so the stale entry is dropped
				// and the placeholder stays.
				if (photo == null) {
					synchronized (mBitmapCache) {
						mBitmapCache.remove(photoId);
					}
					return;
				}

				// The row may have been recycled for another contact after the fetch was queued;
				// the photo is applied only if the tag still names the same photo id.
				synchronized (imageView) {
					photoData = (PhotoInfo) imageView.getTag();
					long currentPhotoId = photoData.photoId;

					if (currentPhotoId != photoId) {
						return;
					}
					// referencing the correct ImageView
					// apply photo to image view
					imageView.setImageBitmap(photo);
					// remove the imageView from the set of views still
					// missing a photo
					mItemsMissingImages.remove(imageView);
				}
			}
		}

		/**
		 * Drops photo messages not yet handled, so no queued result lands on a view after fetching
		 * is cleared.
		 */
		public void clearImageFecthing() {
			removeMessages(FETCH_IMAGE_MSG);
		}
	}

	/**
	 * Tag stored on each photo ImageView, recording which cursor row and photo id the view
	 * currently shows.
	 */
	static final class PhotoInfo {
		public long photoId;
		public int position;

		public PhotoInfo(int position, long photoId) {
			this.position = position;
			this.photoId = photoId;
		}
	}

	/** Alphabet used for fast-scroll section indexing. */
	private String mAlphabet;
	private Activity mActivity;
	private FragmentDetailsContacts mFragment;

	private boolean mLoading = true;

	private SectionIndexer mIndexer;

	/**
	 * First list position of each section, where -1 means the indexer has not been asked yet;
	 * updateIndexer sizes and resets it.
	 */
	private int[] mSectionPositions;

	private CharSequence mUnknownNameText;

	private ListView mListView;

	/**
	 * Last state seen by onScrollStateChanged; bindView reads it to hold off photo fetches during
	 * a fling.
	 */
	public int mScrollState;

	private static final int FETCH_IMAGE_MSG = 1;

	// cache of loaded contact photos keyed by photo id
	public HashMap<Long, SoftReference<Bitmap>> mBitmapCache = null;

	// allocate image view container for delayed loading
	private HashSet<ImageView> mItemsMissingImages = null;

	private ImageFetchHandler mHandler;

	private ImageDbFetcher mImageFetcher;

	public ContactItemListAdapter(FragmentDetailsContacts fragment,
			ListView list) {
		super(fragment.getActivity(), R.layout.row_contact, null, false);

		mFragment = fragment;
		mActivity = fragment.getActivity();
		mListView = list;
		mHandler = new ImageFetchHandler();
		mAlphabet = fragment.getActivity().getString(
				R.string.fast_scroll_alphabet);
		mUnknownNameText = fragment.getActivity().getText(
				android.R.string.unknownName);

		setViewResource(R.layout.row_contact);

		mBitmapCache = new HashMap<Long, SoftReference<Bitmap>>();
		mItemsMissingImages = new HashSet<ImageView>();
	}

	public void onScroll(AbsListView absListView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * A fling stops the pool and drops pending messages; idle or touch scrolling re-sends a fetch
	 * for every view in mItemsMissingImages.
	 */
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		mScrollState = scrollState;

		if (mScrollState == SCROLL_STATE_FLING) {
			clearImageFetching();
		} else {
			processMissingImageItems(absListView);
		}
	}

	private void processMissingImageItems(AbsListView absListView) {
		final Iterator<ImageView> viewsMissingImages = mItemsMissingImages
				.iterator();
		while (viewsMissingImages.hasNext()) {
			sendFetchImageMessage(viewsMissingImages.next());
		}
	}

	/**
	 * An out-of-range section gives -1 and a missing cursor gives 0; otherwise each section is
	 * asked of the indexer once and cached until the next cursor change.
	 */
	public int getPositionForSection(int sectionIndex) {
		if (sectionIndex < 0 || sectionIndex >= mSectionPositions.length) {
			return -1;
		}

		if (mIndexer == null) {
			Cursor cursor = getCursor();
			if (cursor == null) {
				return 0;
			}
			mIndexer = getNewIndexer(cursor);
		}

		int position = mSectionPositions[sectionIndex];
		if (position == -1) {
			position = mIndexer.getPositionForSection(sectionIndex);
			mSectionPositions[sectionIndex] = position;
		}

		return position;
	}

	/**
	 * Indexes cursor column 2 when the fragment sorts by primary order, otherwise column 1, with
	 * the fast-scroll alphabet as section labels.
	 */
	private SectionIndexer getNewIndexer(Cursor cursor) {
		int index = 1;
		if (mFragment.getSortOrder() == ContactsContract.Preferences.SORT_ORDER_PRIMARY)
			index = 2;

		return new AlphabetIndexer(cursor, index, mAlphabet);
	}

	/**
	 * Narrows [start, end) to the last section starting at or before position. With starts 0, 5, 9
	 * and position 6, pivot 0 sets start 1, pivot 1 sets start 2, pivot 2 (9 > 6) sets end 2,
	 * returning 1.
	 */
	public int getSectionForPosition(int position) {
		int start = 0, end = mSectionPositions.length;
		while (start != end) {
			int pivot = start + (end - start) / 4;
			if (getPositionForSection(pivot) <= position) {
				start = pivot + 1;
			} else {
				end = pivot;
			}
		}

		return start - 1;
	}

	public Object[] getSections() {
		return mIndexer.getSections();
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// Rebuilding the indexer discards section positions cached for the old rows.
		updateIndexer(cursor);
	}

	private void updateIndexer(Cursor cursor) {
		mIndexer = getNewIndexer(cursor);

		int sections = mIndexer.getSections().length;
		// The array is reallocated only when the section count changes; either way every entry is
		// reset to -1.
		if (mSectionPositions == null || mSectionPositions.length != sections) {
			mSectionPositions = new int[sections];
		}

		for (int i = 0; i < sections; i++) {
			mSectionPositions[i] = -1;
		}
	}

	public void setLoading(boolean loading) {
		mLoading = loading;
	}

	@Override
	public boolean isEmpty() {
		if (mLoading) {
			// We don't want the empty state to show when loading.
			return false;
		} else {
			return super.isEmpty();
		}
	}

	@Override
	protected void onContentChanged() {
		// A content change asks the fragment to start its query again instead of using the default
		// handling.
		mFragment.startQuery();
	}

	/**
	 * Overridden so every row, new or recycled, also gets its section header; a cursor that cannot
	 * reach position throws instead of yielding a blank row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Obtain the correct cursor
		Cursor cursor = getCursor();

		if (cursor.moveToPosition(position)) {
			View v;
			if (convertView == null) {
				v = newView(mActivity, cursor, parent);
			} else {
				v = convertView;
			}
			bindView(v, mActivity, cursor);
			bindSectionHeader(v, position);

			return v;
		} else {
			throw new IllegalStateException("couldn't move cursor to position "
					+ position);
		}
	}

	/**
	 * The header shows only on a section's first row: if section B starts at position 5, row 5
	 * shows B and row 6 hides it. A blank title also hides it.
	 */
	private void bindSectionHeader(View itemView, int position) {
		ContactListItemCache cache = (ContactListItemCache) itemView.getTag();
		int section = getSectionForPosition(position);
		if (getPositionForSection(section) == position) {
			String title = mIndexer.getSections()[section]
					.toString().trim();
			if (!TextUtils.isEmpty(title)) {
				cache.headerText.setText(title);
				cache.header.setVisibility(View.VISIBLE);
			} else {
				cache.header.setVisibility(View.GONE);
			}
		} else {
			cache.header.setVisibility(View.GONE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The ContactListItemCache tag lets bindView and bindSectionHeader reach child views
		// without looking them up again.
		View view = super.newView(context, cursor, parent);

		ContactListItemCache cache = new ContactListItemCache();
		cache.header = view.findViewById(R.id.header);
		cache.headerText = (TextView) view.findViewById(R.id.header_text);
		cache.nameView = (TextView) view.findViewById(R.id.item_name);
		cache.nonQuickContactPhotoView = (ImageView) view
				.findViewById(R.id.item_icon);
		cache.selectedView = (ImageView) view.findViewById(R.id.item_checked);

		view.setTag(cache);

		return view;
	}

	@Override
	public void bindView(View itemView, Context context, Cursor cursor) {
		ContactListItemCache cache = (ContactListItemCache) itemView.getTag();

		// Set the name
		int index = 1;
		// Column 2 under primary display order, otherwise column 1; an empty copy shows the system
		// unknown-name text.
		if (mFragment.getDisplayOrder() == ContactsContract.Preferences.DISPLAY_ORDER_PRIMARY)
			index = 2;

		cursor.copyStringToBuffer(index, cache.nameBuffer);
		int size = cache.nameBuffer.sizeCopied;
		if (size != 0) {
			cache.nameView.setText(cache.nameBuffer.data, 0, size);
		} else {
			cache.nameView.setText(mUnknownNameText);
		}

		ImageView mChecked = cache.selectedView;
		// The mark follows the ListView's checked state for this cursor position, so selection is
		// held by the list, not the adapter.
		mChecked.setImageDrawable(mActivity
				.getResources()
				.getDrawable(
						mListView.isItemChecked(cursor.getPosition()) ? R.drawable.icon_ok3
								: R.drawable.icon_not_ok3));

		ImageView viewToUse = cache.nonQuickContactPhotoView;
		cache.nonQuickContactPhotoView.setVisibility(View.VISIBLE);

		long photoId = 0;
		// Column 3 holds the photo id; null or a value of 0 or less shows the default contact
		// image and starts no fetch.
		if (!cursor.isNull(3)) {
			photoId = cursor.getLong(3);
		}

		// Replaced on every bind so a pending fetch for a recycled view can see the view now shows
		// another contact.
		viewToUse.setTag(new PhotoInfo(cursor.getPosition(), photoId));

		if (photoId <= 0) {
			// no photo is available
			viewToUse.setImageResource(R.drawable.contact);
		} else {

			SoftReference<Bitmap> ref;
			synchronized (mBitmapCache) {
				ref = mBitmapCache.get(photoId);
			}
			Bitmap photo = null;
			if (ref != null) {
				photo = ref.get();

				if (photo == null) {
					synchronized (mBitmapCache) {
						mBitmapCache.remove(photoId);
					}
				}
			}

			if (photo != null) {
				viewToUse.setImageBitmap(photo);
			} else {
				viewToUse.setImageResource(R.drawable.contact);
				// Remembered as missing so a later scroll-state change can fetch it; during a
				// fling no fetch starts now.
				mItemsMissingImages.add(viewToUse);
				if (mScrollState != SCROLL_STATE_FLING) {
					sendFetchImageMessage(viewToUse);
				}
			}
		}
	}

	/**
	 * Queues a background load for the view's current photo id, creating the shared pool on demand
	 * because clearImageFetching sets it to null.
	 */
	private void sendFetchImageMessage(ImageView imageView) {
		PhotoInfo photoInfo = (PhotoInfo) imageView.getTag();
		if (photoInfo != null) {
			long photoId = photoInfo.photoId;

			if (photoId > 0) {
				mImageFetcher = new ImageDbFetcher(photoId, imageView);

				// Locking on the activity keeps clearImageFetching from swapping the static pool
				// out between the null check and execute.
				synchronized (mActivity) {
					if (FragmentDetailsContacts.sImageFetchThreadPool == null) {
						// image fetching uses at most 3 threads
						FragmentDetailsContacts.sImageFetchThreadPool = Executors.newFixedThreadPool(3);
					}

					FragmentDetailsContacts.sImageFetchThreadPool.execute(mImageFetcher);
				}
			}
		}
	}

	/**
	 * Besides stopping the pool, removes queued photo messages, so views keep placeholders until
	 * mItemsMissingImages is processed again.
	 */
	public void clearImageFetching() {
		synchronized (mActivity) {
			if (FragmentDetailsContacts.sImageFetchThreadPool != null) {
				// shutdownNow - Attempts to stop all actively executing tasks,
				// halts
				// the processing of waiting tasks, and returns a list of the
				// tasks that were awaiting execution.
				// Then set to null so we know to recreate it if need be.
				FragmentDetailsContacts.sImageFetchThreadPool.shutdownNow();
				FragmentDetailsContacts.sImageFetchThreadPool = null;
			}
		}
		mHandler.clearImageFecthing();
	}

}

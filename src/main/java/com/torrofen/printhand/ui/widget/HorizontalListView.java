package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The strip of page previews: the adapter's items side by side, all as wide as the first one,
 * scrolled sideways with a finger. Only the items in sight are views; an item that leaves the
 * sight goes to the scrap heap (the recycler listener hears of it) and is given back to the
 * adapter for the next item that comes in. In MULTIPLE mode the checked pages are kept by
 * position, as the pages report them.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	public enum ChoiceMode {
		NONE, SINGLE, MULTIPLE
	}

	public interface RecyclerListener {
		void onMovedToScrapHeap(View view);
	}

	private ListAdapter adapter;
	private ChoiceMode choiceMode = ChoiceMode.NONE;
	private SparseBooleanArray checkedItems = new SparseBooleanArray();
	private RecyclerListener recyclerListener;

	/**
	 * The views in sight, by adapter position; only these are children.
	 */
	private final SparseArray<View> activeViews = new SparseArray<View>();
	/**
	 * Given-up views, reused last in, first out by obtainView.
	 */
	private final List<View> scrapViews = new ArrayList<View>();
	private int itemWidth;
	private boolean dragging;
	private final int touchSlop;
	private final GestureDetector gestureDetector;

	/**
	 * Any data change drops all views and the measured item width, so the next layout starts over.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			resetViews();
		}

		@Override
		public void onInvalidated() {
			resetViews();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, which scrolls toward later
				// items; the result is held within the content.
				scrollTo(clampScroll(getScrollX() + (int) distanceX), 0);
				fillViews();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Adding scrollX turns view x into content x. Example: with itemWidth 200, scroll
				// 350 and a tap at 100, 450 / 200 gives position 2.
				int position = positionAt((int) e.getX() + getScrollX());
				View child = activeViews.get(position);
				// A tap past the last item finds no view and is ignored.
				if (child != null && adapter != null) {
					performItemClick(child, position, adapter.getItemId(position));
				}
				return true;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// A new adapter starts unchecked and scrolled to the start, and the old adapter's scrapped
		// views are not offered to it.
		checkedItems.clear();
		scrapViews.clear();
		scrollTo(0, 0);
		resetViews();
	}

	@Override
	public int getCount() {
		return adapter == null ? 0 : adapter.getCount();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		// Before the first measure no width is known, so the call does nothing.
		if (itemWidth > 0) {
			scrollTo(clampScroll(position * itemWidth), 0);
			fillViews();
		}
	}

	public void setChoiceMode(ChoiceMode choiceMode) {
		this.choiceMode = choiceMode;
	}

	public ChoiceMode getChoiceMode() {
		return choiceMode;
	}

	public void setRecyclerListener(RecyclerListener listener) {
		recyclerListener = listener;
	}

	public SparseBooleanArray getCheckedItemPositions() {
		return checkedItems;
	}

	/**
	 * A page's check mark was clicked: the page's own state is recorded for its position. With
	 * a single choice, the other pages are unchecked.
	 */
	public void onPageChecked(PagePreviewItem item, int position) {
		if (choiceMode == ChoiceMode.NONE) {
			return;
		}
		boolean checked = item.isChecked();
		// Only a check clears the others; unchecking in SINGLE mode just records false.
		if (choiceMode == ChoiceMode.SINGLE && checked) {
			// Positions out of sight have no view. Clearing the map is what unchecks them when
			// applyChecked binds them again.
			checkedItems.clear();
			for (int i = 0; i < activeViews.size(); i++) {
				View view = activeViews.valueAt(i);
				if (view != item && view instanceof Checkable) {
					((Checkable) view).setChecked(false);
				}
			}
		}
		checkedItems.put(position, checked);
	}

	/** The check mark of a page view was clicked: its state is recorded for its position. */
	public void toggleChild(View child, int position) {
		if (choiceMode != ChoiceMode.NONE && child instanceof Checkable) {
			checkedItems.put(position, ((Checkable) child).isChecked());
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable("super", super.onSaveInstanceState());
		// Kept as two parallel arrays of keys and values, which restore reads back in pairs.
		int[] positions = new int[checkedItems.size()];
		boolean[] values = new boolean[checkedItems.size()];
		for (int i = 0; i < positions.length; i++) {
			positions[i] = checkedItems.keyAt(i);
			values[i] = checkedItems.valueAt(i);
		}
		state.putIntArray("checked_positions", positions);
		state.putBooleanArray("checked_values", values);
		state.putInt("scroll", getScrollX());
		return state;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof Bundle)) {
			super.onRestoreInstanceState(state);
			return;
		}
		Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("super"));
		// A fresh map, so the one returned earlier by getCheckedItemPositions is no longer
		// updated.
		checkedItems = new SparseBooleanArray();
		int[] positions = bundle.getIntArray("checked_positions");
		boolean[] values = bundle.getBooleanArray("checked_values");
		if (positions != null && values != null) {
			for (int i = 0; i < positions.length; i++) {
				checkedItems.put(positions[i], values[i]);
			}
		}
		// Views already in sight get the restored marks; later ones get them in obtainView.
		for (int i = 0; i < activeViews.size(); i++) {
			applyChecked(activeViews.keyAt(i), activeViews.valueAt(i));
		}
		scrollTo(bundle.getInt("scroll"), 0);
		requestLayout();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The detector also sees the intercepted events, so a scroll is already tracked when the
		// gesture is taken over.
		gestureDetector.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			dragging = false;
			downX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only sideways movement past the touch slop takes the gesture from the pages; taps
			// stay with them.
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
			}
			break;
		default:
			break;
		}
		return dragging;
	}

	private float downX;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The first item is made once to learn the width that all items share, and it is kept as
		// the child for position 0.
		if (itemWidth == 0 && getCount() > 0) {
			View first = obtainView(0);
			measureChild(first, heightMeasureSpec);
			// At least 1, so the width counts as measured and is not measured again on every pass.
			itemWidth = Math.max(1, first.getMeasuredWidth());
			// Without an exact height, the strip takes the first item's height.
			if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
				height = first.getMeasuredHeight();
			}
			addChild(0, first);
		} else if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && activeViews.size() > 0) {
			height = activeViews.valueAt(0).getMeasuredHeight();
		}
		// When unconstrained, the strip is as wide as all its items: 10 items of 200 px give 2000.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? itemWidth * getCount() : MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		fillViews();
	}

	private void measureChild(View child, int heightMeasureSpec) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		// A fixed size from the item's layout params is used exactly. Otherwise the width is free
		// and the height is at most the strip's.
		int widthSpec = params != null && params.width > 0
				? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec = params != null && params.height > 0
				? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
		child.measure(widthSpec, heightSpec);
	}

	private int clampScroll(int x) {
		// The last scroll puts the last item's right edge at the view's right edge. Example: 10
		// items of 200 px in a 600 px view give 0 to 1400.
		int max = Math.max(0, itemWidth * getCount() - getWidth());
		return Math.max(0, Math.min(x, max));
	}

	private int positionAt(int x) {
		return itemWidth > 0 ? x / itemWidth : 0;
	}

	/** Drops every item view to the scrap heap, so the next layout asks the adapter again. */
	private void resetViews() {
		for (int i = 0; i < activeViews.size(); i++) {
			scrap(activeViews.valueAt(i));
		}
		activeViews.clear();
		removeAllViewsInLayout();
		// The width is measured again from the new first item at the next measure.
		itemWidth = 0;
		// Only an empty adapter resets the scroll; otherwise the old offset is kept.
		if (getCount() == 0) {
			scrollTo(0, 0);
		}
		requestLayout();
		invalidate();
	}

	/** Makes views for the items in sight and gives up those that left it. */
	private void fillViews() {
		int count = getCount();
		if (itemWidth <= 0 || count == 0 || getWidth() == 0) {
			return;
		}
		int first = positionAt(getScrollX());
		// These are the positions whose items overlap the view. Example: itemWidth 200, scroll 350
		// and width 600 give 1 to min(count - 1, 4).
		int last = Math.min(count - 1, positionAt(getScrollX() + getWidth()));
		// Walked backwards, since removeAt shifts the later entries.
		for (int i = activeViews.size() - 1; i >= 0; i--) {
			int position = activeViews.keyAt(i);
			if (position < first || position > last) {
				View view = activeViews.valueAt(i);
				activeViews.removeAt(i);
				removeViewInLayout(view);
				scrap(view);
			}
		}
		for (int position = first; position <= last; position++) {
			View child = activeViews.get(position);
			if (child == null) {
				child = obtainView(position);
				addChild(position, child);
			}
			// Measured at every layout, so a page whose content changed gets its new height,
			// capped at the strip's.
			measureChild(child, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
			int x = position * itemWidth;
			// Every item gets itemWidth, whatever it measured, and is placed in content
			// coordinates; the scroll offset moves it on screen.
			child.layout(x, 0, x + itemWidth, Math.min(getHeight(), child.getMeasuredHeight()));
		}
	}

	private View obtainView(int position) {
		// The last scrapped view goes first; null makes the adapter build a new one.
		View convertView = scrapViews.isEmpty() ? null : scrapViews.remove(scrapViews.size() - 1);
		View child = adapter.getView(position, convertView, this);
		// A recycled view still carries its old mark, so the mark for this position is set on
		// every bind.
		applyChecked(position, child);
		return child;
	}

	private void addChild(int position, View child) {
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		// The in-layout add requests no new layout, since this runs during measure and layout.
		addViewInLayout(child, -1, params, true);
		activeViews.put(position, child);
	}

	private void applyChecked(int position, View child) {
		if (child instanceof Checkable) {
			((Checkable) child).setChecked(checkedItems.get(position));
		}
	}

	private void scrap(View view) {
		scrapViews.add(view);
		if (recyclerListener != null) {
			// The listener hears of each view as it leaves sight.
			recyclerListener.onMovedToScrapHeap(view);
		}
	}
}

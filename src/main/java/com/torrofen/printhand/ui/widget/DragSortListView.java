package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A list whose rows can be moved: a long press picks a row up, the finger carries it (the row
 * follows it), and lifting the finger over another row reports the move to the drop listener,
 * which reorders the adapter.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener dropListener;
	private boolean dragEnabled;
	private int dragFrom = INVALID_POSITION;
	private View dragView;
	private float dragStartY;

	public DragSortListView(Context context) {
		super(context);
		init();
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (!dragEnabled) {
					return false;
				}
				dragFrom = position;
				dragView = view;
				// This is the centre of the picked row in list coordinates. Offsetting by the
				// finger's distance from it keeps the row's centre under the finger.
				dragStartY = view.getTop() + view.getHeight() / 2f;
				view.setAlpha(0.6f);
				return true;
			}
		});
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
		// Turning drag off in the middle of a drag puts the carried row back and reports no drop.
		if (!enabled) {
			endDrag();
		}
	}

	public boolean isDragEnabled() {
		return dragEnabled;
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	/**
	 * Moves the checked state along with a moved row: the rows between the two positions shift
	 * by one toward the gap, as the adapter's rows do.
	 */
	public void moveCheckedState(int from, int to) {
		SparseBooleanArray checked = getCheckedItemPositions();
		if (checked == null || from == to) {
			return;
		}
		boolean moved = checked.get(from);
		// Example: moving 1 to 3 gives 1 the state of 2 and 2 the state of 3, then gives 3 the
		// moved state.
		if (from < to) {
			for (int i = from; i < to; i++) {
				setItemChecked(i, checked.get(i + 1));
			}
		} else {
			for (int i = from; i > to; i--) {
				setItemChecked(i, checked.get(i - 1));
			}
		}
		setItemChecked(to, moved);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While a row is carried, every event goes to onTouchEvent here, so the rows and the
		// list's own scrolling see none of it.
		if (dragFrom != INVALID_POSITION) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (dragView != null) {
				dragView.setTranslationY(ev.getY() - dragStartY);
			}
			return true;
		case MotionEvent.ACTION_UP:
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (to == INVALID_POSITION) {
				// Released outside any row: above the list it drops at the first visible row,
				// otherwise at the last visible row.
				to = ev.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
			}
			// Kept before endDrag, which resets dragFrom.
			int from = dragFrom;
			endDrag();
			if (dropListener != null && to != INVALID_POSITION) {
				dropListener.drop(from, to);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			return true;
		default:
			return true;
		}
	}

	private void endDrag() {
		if (dragView != null) {
			dragView.setTranslationY(0);
			dragView.setAlpha(1f);
		}
		dragView = null;
		dragFrom = INVALID_POSITION;
	}
}

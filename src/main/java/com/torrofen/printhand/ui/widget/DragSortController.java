package com.torrofen.printhand.ui.widget;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

/**
 * Touch controller for a {@link DragSortListView}. Vertical moves on the sort
 * handle start a sort drag, horizontal moves start a swipe that can remove the
 * item by a fling or by moving it past half the list width, and a single tap on
 * the click handle removes the item.
 */
public class DragSortController extends FloatViewManager implements View.OnTouchListener, GestureDetector.OnGestureListener {

	private DragSortListView listView2;
	
	// 0: start drag on down, 1: on vertical move, 2: on long press
	private int dragMode = 0;
	
	// 0: remove by tapping the click handle, 1: remove by swipe/fling
	private int removeMode;
	
	/** Enable/Disable sorting **/
	private boolean sortEnabled = true;
	
	/** Enable/Disable swipe **/
	private boolean swipeEnabled=false; 
	/** swiping is true if the actual move is swipe **/
	private boolean swiping=false;
	
	// Touching parameters, all updated on touch down.
	private int touchPosition = -1;
	private int dragPosition = -1;
	private int tapPosition = -1;
	
	private int longPressX;
	private int longPressY;
	
	/**
	 * Screen location of the touched handle view
	 */
	private int[] relativePosition=new int[2];
	
	private boolean dragging = false;
	
	private int touchSlop;

	private int sortHandleId;
	
	// variables for float view
	private int floatX;
	private int itemLeft;
	private int itemTop;
	
	private GestureDetector longPressDetector;
	
	private float flingVelocity=500;
	
	/**
	 * This listener is fed only while a swipe-remove drag is active (see onTouch). A fast
	 * horizontal fling removes the item unless it has already been dragged more than a fifth of
	 * the list width against the fling's direction.
	 */
	private GestureDetector.OnGestureListener flingListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public final boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
			
			if (!swipeEnabled || !swiping) return false;
     
			// For example, on a 1000 px list a left-to-right fling removes the item only if floatX
			// is greater than -200.
			int thresh = listView2.getWidth()/5; 
			
			//fling from left to right
			if (velocityX > flingVelocity ) {
				if (floatX > -thresh) {
					listView2.stopDragWithVelocity(true, velocityX);
				}
			}
			//fling from right to left
			else if (velocityX < -flingVelocity ) {
				if (floatX < thresh) {
					listView2.stopDragWithVelocity(true, velocityX);
				}
			}
			
			// The swipe ends on any fling, even one that was too slow to remove the item.
			swiping = false;
			return false;
		}
	};
	
	/**
	 * True while the current gesture may still start a drag or a swipe.
	 */
	private boolean scrolling;
	
	private GestureDetector gestureDetector;
	private int clickHandleId;
	private int dragHandleId;
	
	
	/**
	 * 
	 * @param listView
	 * 		The underlying {@link DragSortListView}.
	 * @param sortHandleId
	 * 		The resource id of the sort handle
	 * @param clickHandleId
	 * 		The resource id of the click remove button in this ListView
	 * 		layout.
	 */
	public DragSortController(DragSortListView listView, int sortHandleId, int dragMode,
			int removeMode, int clickHandleId,int dragHandleId) {
		super(listView);
		listView2=listView;
		// The first detector handles taps, scrolls and long presses. The second only watches for
		// flings during a swipe, so long press is turned off on it.
		gestureDetector = new GestureDetector(listView.getContext(), this);
		longPressDetector = new GestureDetector(listView.getContext(), flingListener);
		longPressDetector.setIsLongpressEnabled(false);
		touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
		this.sortHandleId=sortHandleId;
		this.clickHandleId=clickHandleId;
		this.dragHandleId=dragHandleId;

		setRemoveMode(removeMode);
		setDragMode(dragMode);

	}

	@Override
	public void onDragFloatView(View v, Point p, Point touch) {
		// If we're swiping set the correct offset independent from 
		// the snapping point
		if (swipeEnabled && swiping) {
			floatX = p.x;
		}
	}
	
    public void setSortEnabled(boolean enabled) {
    	sortEnabled = enabled;
    }
    
    public void setDragMode(int mode) {
    	this.dragMode = mode;
    }
    
    public void setRemoveMode(int mode) {
    	this.removeMode = mode;
    }
    
    public void setSwipeEnabled(boolean enabled) {
    	swipeEnabled = enabled;
    }
    
    public boolean onTouch(View v, MotionEvent ev) {
       // Returning false everywhere lets the list keep processing the event itself.
       if (!listView2.isDragEnabled() || listView2.listViewIntercepted()) {
            return false;
        }
       
		gestureDetector.onTouchEvent(ev);
		// Only a drag that is already running with swipe removal is passed to the fling detector.
		if (swipeEnabled && dragging && removeMode==1) {
			longPressDetector.onTouchEvent(ev);
		}
   	
		int action = ev.getAction(); 
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: 
			longPressX= (int) ev.getX();
			longPressY= (int) ev.getY();
			break;
		case MotionEvent.ACTION_UP: 
			
			if (swipeEnabled && swiping) {
				// When the finger lifts and the swipe has moved past half the list width in either
				// direction, the item is removed. A shorter swipe lets the drag end normally.
				int x=floatX<0?-floatX:floatX; 
	            if (x > listView2.getWidth()/2) {
					listView2.stopDragWithVelocity(true, 0);
	            }

			}
			// fall through
		case MotionEvent.ACTION_CANCEL: 
			swiping = false;
			dragging = false;
			break;

		}
		
		return false;
		
    }
    
    /**
     * Return the position of the item whose sort handle was touched,
     * or -1 if no sort handle was touched.
     * @param ev Touch down event.
     */
	public int getTouchPosition(MotionEvent ev) {
		return getSortHandlePosition(ev);
	}
    
	public int getSortHandlePosition(MotionEvent ev) {
		return findItemPosition(ev, sortHandleId);
	}
    
	public int getDragHandlePosition(MotionEvent ev) {
		return findItemPosition(ev, dragHandleId);
	}
	
	@Override
	public boolean onDown(MotionEvent ev) {

		// The clicked position is captured on down, so onSingleTapUp can remove the item that was
		// under the click handle.
		if (swipeEnabled && removeMode == 0) {
			// Get the item's position for removal
			tapPosition = findItemPosition(ev, clickHandleId);
		}

		// Get the item's position for dragging
		touchPosition = getTouchPosition(ev);
		
		// In mode 0 the drag starts immediately. The offsets are relative to the item found by
		// getTouchPosition, because findItemPosition updated itemLeft and itemTop.
		if (touchPosition != -1) {
			if (dragMode == 0) {
				startDragging(touchPosition, (int) ev.getX() - itemLeft,
						(int) ev.getY() - itemTop);
			}
		 }

		swiping=false;
		scrolling=true;
		floatX=0;
		// This is called last, so itemLeft and itemTop end up describing the drag-handle hit when
		// there is one.
		dragPosition=getDragStartPosition(ev);
		
		return true;
	}

	@Override
	public void onLongPress(MotionEvent ev) {

		if (touchPosition != -1) {
			if (dragMode == 2) {
				listView2.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				// The coordinates saved on ACTION_DOWN are used here, because the long-press event
				// may not carry the original touch point.
				startDragging(touchPosition, longPressX - itemLeft,
						longPressY - itemTop);
			}
		}

	}

	/**
	 * A vertical move on a sort handle starts sorting, a horizontal move
	 * starts a swipe of the item under the drag handle. A vertical move
	 * outside any sort handle ends the chance to start a drag in this gesture.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		int x1=(int)e1.getX();
		int y1=(int)e1.getY();
		int x2=(int)e2.getX();
		int y2 = (int)e2.getY();
		int deltaX = x2 - itemLeft;
		int deltaY = y2 - itemTop;

        // A new drag is considered at most once per gesture, and only while no drag is running.
        if (scrolling && !dragging && (touchPosition != -1 || dragPosition != -1)) {
        	
			if (touchPosition != -1) {

				if (dragMode == 1 && Math.abs(y2 - y1) > touchSlop && sortEnabled) {
					startDragging(touchPosition, deltaX, deltaY);
				}
				else if (dragMode != 0
						&& Math.abs(x2 - x1) > touchSlop && swipeEnabled) {
					swiping = true;
					startDragging(dragPosition, deltaX, deltaY);
				} 
			} 
			//both click and swipe
			else if (dragPosition != -1) {
				if (Math.abs(x2 - x1) > touchSlop && swipeEnabled) {

					swiping = true;
					startDragging(dragPosition, deltaX, deltaY);

				}
				else if (Math.abs(y2 - y1) > touchSlop) {
					// Once vertical scrolling starts outside a sort handle, no swipe can begin
					// later in the same gesture.
					scrolling = false;
				}
			}
		}
	    
		return false;
	}
	
	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent ev) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent ev) {
		if (swipeEnabled) {
			if (removeMode == 0 && tapPosition != -1) {
				// The position in tapPosition counts header views, while removeItem expects an
				// adapter position without them.
				listView2.removeItem(tapPosition - listView2.getHeaderViewsCount());
			}
		}
		return true;
	}
	
    /**
     * Return the position of the item whose drag handle was touched when
     * removing by swipe, else -1.
     */
    public int getDragStartPosition(MotionEvent ev) {
        if (removeMode == 1) {
            return getDragHandlePosition(ev);
        } else {
            return -1;
        }
    }

    /**
     * Return the position of the item whose view with the given id (or the
     * whole item when id is 0) contains the touch, or -1.
     * @param ev
     */
	public int findItemPosition(MotionEvent ev, int viewId) {

		int x = (int) ev.getX();
		int y = (int) ev.getY();

		int pos = listView2.pointToPosition(x, y);
		int header = listView2.getHeaderViewsCount();
		int footer = listView2.getFooterViewsCount();
		int count = listView2.getCount();
		// Touches on headers, footers or outside any item report -1.
		if (pos == AdapterView.INVALID_POSITION || pos < header
				|| pos >= count - footer) {
			return -1;
		}

		// getChildAt takes an index among the visible children, so the first visible position is
		// subtracted.
		View item = listView2.getChildAt(pos
				- listView2.getFirstVisiblePosition());

		int rawX = (int) ev.getRawX();
		int rawY = (int) ev.getRawY();

		View dragBox = (viewId == 0 ? item : (View) item.findViewById(viewId));
		if (dragBox != null) {
			dragBox.getLocationOnScreen(relativePosition);
			// The comparisons are strict, so a touch exactly on the view's border does not count
			// as a hit.
			if (rawX > relativePosition[0]
					&& rawY > relativePosition[1]
					&& rawX < relativePosition[0] + dragBox.getWidth()
					&& rawY < relativePosition[1]
							+ dragBox.getHeight()) {

				// These fields are only updated on a hit. They give the item origin used to
				// compute grab offsets in startDragging.
				itemLeft = (int) item.getLeft();
				itemTop = (int) item.getTop();

				return pos;
			}

		}

		return -1;
	}

	public boolean startDragging(int position, int x, int y) {
		// Sorting and swiping set different flag bits. A swipe uses only the horizontal bits, so a
		// swiped item does not move vertically.
		int flags = 0;
		// vertical drag in both directions
		if (sortEnabled && !swiping)
			flags |= 12;

		// horizontal drag in both directions
		if (swipeEnabled && swiping)
			flags |= 1 | 2;

		// The list takes positions without headers. If the drag is refused, dragging stays false,
		// so onScroll may try again.
		dragging = listView2.startDrag(position
				- listView2.getHeaderViewsCount(), flags, x, y);

		return dragging;
	}
	
}

package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The page strip: only the pages in sight are views, pages that leave the sight go to the scrap
 * heap, and the checked pages are kept by position.
 */
@RunWith(RobolectricTestRunner.class)
public class HorizontalListViewTest {

	/** Pages 100 pixels wide, each a check box. */
	static class Pages extends BaseAdapter {
		final Context context;
		final int count;

		Pages(Context context, int count) {
			this.context = context;
			this.count = count;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view comes back here as convertView and is reused, so a scrapped box
			// reappears with new text.
			CheckBox box = convertView != null ? (CheckBox) convertView : new CheckBox(context);
			// The fixed 100 px width is what the scroll figures below are built on.
			box.setLayoutParams(new ViewGroup.LayoutParams(100, 80));
			box.setText("page " + position);
			return box;
		}
	}

	private static void layout(HorizontalListView list, int width) {
		list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, width, 80);
	}

	@Test
	public void onlyPagesInSightAreViewsAndScrolledOutOnesAreRecycled() {
		Context context = RuntimeEnvironment.getApplication();
		HorizontalListView list = new HorizontalListView(context);
		final List<View> scrapped = new ArrayList<View>();
		list.setRecyclerListener(new HorizontalListView.RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				scrapped.add(view);
			}
		});
		list.setAdapter(new Pages(context, 10));
		// At 250 px wide, pages 0 and 1 fit whole and page 2 is cut off, which makes 3 child views
		// out of 10 pages.
		layout(list, 250);

		assertEquals(10, list.getCount());
		assertEquals(3, list.getChildCount());
		assertEquals("page 0", ((CheckBox) list.getChildAt(0)).getText().toString());

		list.setSelection(5);
		// Selecting page 5 scrolls to 5 × 100 = 500. Pages 0 to 4 leave the sight and go to the
		// scrap heap.
		assertEquals(500, list.getScrollX());
		assertFalse(scrapped.isEmpty());
		assertEquals(3, list.getChildCount());

		// The end of the strip stops the scroll.
		list.setSelection(9);
		// The strip is 10 × 100 = 1000 px wide, so the scroll stops at 1000 − 250 = 750 rather
		// than at page 9's 900.
		assertEquals(1000 - 250, list.getScrollX());
	}

	@Test
	public void checkedPagesAreKeptByPositionAcrossSavedState() {
		Context context = RuntimeEnvironment.getApplication();
		HorizontalListView list = new HorizontalListView(context);
		list.setChoiceMode(HorizontalListView.ChoiceMode.MULTIPLE);
		list.setAdapter(new Pages(context, 4));
		layout(list, 400);

		CheckBox second = (CheckBox) list.getChildAt(1);
		// The box is checked by hand, and then the list is told about the change for position 1.
		second.setChecked(true);
		list.toggleChild(second, 1);
		assertTrue(list.getCheckedItemPositions().get(1));
		assertFalse(list.getCheckedItemPositions().get(0));

		Parcelable state = list.onSaveInstanceState();
		// A new adapter starts with no checks. Only the restored state brings position 1 back.
		list.setAdapter(new Pages(context, 4));
		assertFalse(list.getCheckedItemPositions().get(1));
		list.onRestoreInstanceState(state);
		// A second layout rebuilds the children, so the restored check shows on the new box.
		layout(list, 400);
		assertTrue(list.getCheckedItemPositions().get(1));
		assertTrue(((CheckBox) list.getChildAt(1)).isChecked());
	}

	@Test
	public void withoutAChoiceModeChecksAreNotKept() {
		Context context = RuntimeEnvironment.getApplication();
		HorizontalListView list = new HorizontalListView(context);
		list.setAdapter(new Pages(context, 2));
		layout(list, 200);
		CheckBox first = (CheckBox) list.getChildAt(0);
		first.setChecked(true);
		// With no choice mode set, the toggle is not recorded at all.
		list.toggleChild(first, 0);
		assertEquals(0, list.getCheckedItemPositions().size());
	}
}

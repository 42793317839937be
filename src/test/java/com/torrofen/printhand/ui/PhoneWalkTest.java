/*
 * Walks the app by touch from its launch screen, keeping a stack of Robolectric activity
 * controllers whose last entry is the screen on top. Every tap and back is followed by follow(),
 * which starts the activities the app asked for and pops the ones that finished, so top() matches
 * what the app shows. shown() waits until a text appears on the topmost window of that screen,
 * then runs the layout check on that window. tap() first hit-tests the point itself, then sends a
 * down and an up event to the window's root view.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static android.os.Looper.getMainLooper;
import static com.torrofen.printhand.LooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ways in from the start, by touch, on a phone of 360 x 740 dp: the welcome dialog, the
 * dashboard, a pane, the printer chooser and a printer pane, and the settings. On each screen every
 * control and text that shows has a size and lies on the screen, and each tap reaches its control.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-port")
public class PhoneWalkTest {

	/**
	 * Stack of started screens, oldest first; follow() never pops the first one, so top() always
	 * has a screen to return.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	/** The host hands every app its restrictions; Robolectric's host has none set. */
	@Before
	public void hostRestrictions() {
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
	}

	@Test
	public void everyControlOnTheWayInShowsAndTakesATouch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() drives the launched activity through create, start and resume, so its views are
		// laid out before the first lookup.
		screens.add(Robolectric.buildActivity(ActivityMain.class, launcher).setup());
		// with no printer yet, the start opens the welcome dialog over the dashboard
		tap(shown(app.getString(R.string.button_skip)));
		tap(shown(app.getString(R.string.btn_files)));
		// tap() has already run follow(), so the activity the button started is on the stack by
		// now.
		assertEquals(ActivityDetails.class, top().getClass());
		shown(app.getString(R.string.label_sd_card));
		back();
		tap(shown(app.getString(R.string.label_setup_printer)));
		tap(shown(app.getString(R.string.prnt_wifi)));
		assertEquals(ActivityPrinterDetails.class, top().getClass());
		shown(app.getString(R.string.button_manual_setup));
		back();
		// These backs return to the dashboard, where the printer item is looked up again below.
		back();
		// the settings item sits next to the printer item in the action bar
		View printerItem = (View) shown(app.getString(R.string.label_setup_printer)).getParent();
		ViewGroup bar = (ViewGroup) printerItem.getParent();
		// Relies on the settings item being the printer item's next sibling in the same bar.
		tap(bar.getChildAt(bar.indexOfChild(printerItem) + 1));
		assertEquals(ActivitySettings.class, top().getClass());
		// The settings screen was reached by tap() alone, which never checks the layout, so it is
		// checked here.
		checkScreen();
	}

	private Activity top() {
		return screens.get(screens.size() - 1).get();
	}

	/** The window on top: the screen's last dialog or popup that shows, or else the screen itself. */
	private View window() {
		String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
		// Roots are scanned from the last name back, so the most recently added window is tried
		// first.
		for (int i = names.length - 1; i >= 0; i--) {
			View root = WindowManagerGlobal.getInstance().getRootView(names[i]);
			Context context = root.getContext();
			// Dialog and popup roots can carry wrapped contexts, so the wrappers are peeled off
			// until the owning activity is found.
			while (!(context instanceof Activity) && context instanceof ContextWrapper) {
				context = ((ContextWrapper) context).getBaseContext();
			}
			// The screen's own decor view is skipped here so it serves only as the fallback;
			// detached or hidden roots are ignored.
			if (context == top() && root != top().getWindow().getDecorView() && root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE) {
				return root;
			}
		}
		return top().getWindow().getDecorView();
	}

	/** Waits for the text on the window on top, and checks that window's controls. */
	private TextView shown(String text) throws Exception {
		// One-element array, because the lambda can only write to a captured array, not reassign a
		// local.
		TextView[] found = new TextView[1];
		waitFor(text, 60000, () -> {
			// Each try runs follow() first, so a screen started while waiting is already on top
			// before the window is chosen.
			follow();
			return (found[0] = find(window(), text)) != null;
		});
		checkScreen();
		return found[0];
	}

	private static TextView find(View view, String text) {
		// A view that is not shown, itself or through an ancestor, hides its whole subtree, so the
		// search stops here.
		if (!view.isShown()) {
			return null;
		}
		// contentEquals compares characters, so styled or spanned text still matches the plain
		// string.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Every shown control and text on the window on top has a size and lies on the screen. */
	private void checkScreen() {
		List<String> faults = new ArrayList<>();
		View root = window();
		check(root, root, faults);
		assertTrue(faults.toString(), faults.isEmpty());
	}

	private static void check(View root, View view, List<String> faults) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// A view counts as a control if it is clickable, has non-empty text, or is a list with
		// items.
		boolean control = view.isClickable() || view instanceof TextView && ((TextView) view).getText().length() > 0
				|| view instanceof AbsListView && ((AbsListView) view).getCount() > 0;
		// The root is skipped because its own size is the bounds everything else is measured
		// against.
		if (control && view != root) {
			int[] at = new int[2];
			view.getLocationInWindow(at);
			String name = view.getClass().getSimpleName() + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
					+ " " + view.getWidth() + "x" + view.getHeight() + " at " + at[0] + "," + at[1];
			if (view.getWidth() == 0 || view.getHeight() == 0) {
				faults.add(name + ": 0 px");
			} else if (!scrolls(view) && (at[0] < 0 || at[1] < 0 || at[0] + view.getWidth() > root.getWidth() || at[1] + view.getHeight() > root.getHeight())) {
				faults.add(name + ": off the screen");
			}
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			check(root, ((ViewGroup) view).getChildAt(i), faults);
		}
	}

	private static boolean scrolls(View view) {
		// The walk stops at the first parent that is not a View, which is the window's root
		// holder.
		for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
			if (parent instanceof ScrollView || parent instanceof HorizontalScrollView || parent instanceof AbsListView) {
				return true;
			}
		}
		return false;
	}

	/** A finger's tap at the control's centre, which must reach the control first. */
	private void tap(View view) throws Exception {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// A view at 100,200 that is 80 by 40 px is tapped at 140,220.
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		View root = view.getRootView();
		View target = touched(root, x, y);
		// The tap may land on the view or on a child of it, or on an ancestor it lies in, such as
		// a clickable row around a label.
		assertTrue("a tap at " + x + "," + y + " reaches " + target + ", not " + view, within(target, view) || within(view, target));
		long now = SystemClock.uptimeMillis();
		// Window coordinates serve as the root's own coordinates, because root is the window's top
		// view. Down and up use the same point, 50 ms apart.
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// a list's click runs after the tap timeout
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		// follow() here puts any screen the tap started onto the stack.
		follow();
	}

	/** Whether the view is the ancestor or lies in it. */
	private static boolean within(View view, View ancestor) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v == ancestor) {
				return true;
			}
		}
		return false;
	}

	/** The view that takes a touch at the point: the topmost clickable one there. */
	private static View touched(View view, float x, float y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Out of bounds or not visible means no part of this subtree can take the touch.
		if (view.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) {
			return null;
		}
		// Children are tried from last to first, because later children are drawn over earlier
		// ones.
		for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
			View child = touched(((ViewGroup) view).getChildAt(i), x, y);
			if (child != null) {
				return child;
			}
		}
		// A list takes the touch even when it is not clickable, because it handles item taps
		// itself.
		return view.isClickable() || view instanceof AbsListView ? view : null;
	}

	private void back() throws Exception {
		top().onBackPressed();
		follow();
	}

	/** Starts, as the host does, the screens that the app asked for, and drops the finished ones with their results. */
	@SuppressWarnings("unchecked")
	private void follow() throws Exception {
		// Idling first runs queued work, so startActivity and finish calls made by posted code are
		// recorded.
		shadowOf(getMainLooper()).idle();
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0);
			// Only the app's own activities are built; intents for other packages are consumed and
			// dropped.
			if (info != null && info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
				screens.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name), next).setup());
			}
		}
		while (screens.size() > 1 && top().isFinishing()) {
			Activity done = top();
			// The finished screen is taken down through pause, stop and destroy before its result
			// goes to the screen beneath.
			screens.remove(screens.size() - 1).pause().stop().destroy();
			try {
				shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
			} catch (RuntimeException notForAResult) {
				// a screen started with no request code hands back nothing
			}
		}
		// A second idle runs the work the newly started or resumed screens posted.
		shadowOf(getMainLooper()).idle();
	}
}

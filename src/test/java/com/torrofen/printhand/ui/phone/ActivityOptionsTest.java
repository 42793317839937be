package com.torrofen.printhand.ui.phone;

import static org.robolectric.Shadows.shadowOf;
import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import android.os.Bundle;
import android.content.RestrictionsManager;
import android.content.Context;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.OptionsFragment;
import com.torrofen.printhand.ui.ScanOptionsFragment;
import com.torrofen.printservice.ContextType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The options screen shows the document options the preview passes, and a value chosen there is
 * kept for that kind of document.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityOptionsTest {

	/** The host hands every app its restrictions; Robolectric's host has none set. */
	@Before
	public void hostRestrictions() {
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		// An empty bundle, not a missing one, is what a device without managed settings answers,
		// and the screens read it while they are built.
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
	}

	/**
	 * Two options in the order the screen lists them: orientation keyed 0 to 2 and margins keyed 0
	 * to 1. The test below picks margins key 1.
	 */
	private static ArrayList<PrintOption> options() {
		SparseArray<String> orientation = new SparseArray<String>();
		orientation.put(0, "Auto");
		orientation.put(1, "Portrait");
		orientation.put(2, "Landscape");
		SparseArray<String> margins = new SparseArray<String>();
		margins.put(0, "None");
		margins.put(1, "1/4\"");
		ArrayList<PrintOption> list = new ArrayList<PrintOption>();
		list.add(new PrintOption("orientation", "Orientation", orientation));
		list.add(new PrintOption("margins", "Margins", margins));
		return list;
	}

	/**
	 * The extras a preview passes. The "type" value "files" is also the preference key that the
	 * chosen values are kept under.
	 */
	private static Intent intent(Class<?> screen) {
		return new Intent().setClass(org.robolectric.RuntimeEnvironment.getApplication(), screen)
				.putExtra("type", "files")
				.putExtra("context_type", ContextType.FILES)
				.putExtra("is_preview", true)
				.putParcelableArrayListExtra("options", options());
	}

	@Test
	public void optionsScreenHostsTheOptionsPane() {
		ActivityOptions activity = Robolectric.buildActivity(ActivityOptions.class, intent(ActivityOptions.class)).setup().get();
		Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.details_content);
		assertTrue(pane instanceof OptionsFragment);
		assertEquals("files", ((OptionsFragment) pane).getType());
	}

	@Test
	public void scanOptionsScreenHostsTheScanOptionsPane() {
		ActivityOptionsScan activity = Robolectric.buildActivity(ActivityOptionsScan.class, intent(ActivityOptionsScan.class)).setup().get();
		Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.details_content);
		assertTrue(pane instanceof ScanOptionsFragment);
	}

	@Test
	public void chosenValueIsKeptForTheDocumentType() {
		ActivityOptions activity = Robolectric.buildActivity(ActivityOptions.class, intent(ActivityOptions.class)).setup().get();
		// Runs the main looper's pending tasks so the option rows exist before they are counted:
		// one row per option, so 2.
		ShadowLooper.idleMainLooper();
		ViewGroup documentOptions = (ViewGroup) activity.findViewById(R.id.document_options);
		assertEquals(2, documentOptions.getChildCount());

		// choosing the second row of the second option selects its key 1
		documentOptions.getChildAt(1).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView choices = dialog.getListView();
		// Position 1 and id 1 are the second choice of the margins dialog, the value keyed 1.
		choices.performItemClick(choices.getChildAt(1), 1, 1);
		ShadowLooper.idleMainLooper();

		String kept = PreferenceManager.getDefaultSharedPreferences(activity).getString("files", "");
		// Kept as title;key pairs in option order. Orientation was never touched and keeps key 0,
		// and margins now holds 1.
		assertEquals("Orientation;0;Margins;1", kept);
	}
}

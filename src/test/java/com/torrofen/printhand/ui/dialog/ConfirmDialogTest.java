package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.torrofen.printhand.premium.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import androidx.fragment.app.FragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The confirm dialog with a "don't ask again" box: ticking it is remembered, and from then on the
 * dialog is skipped and the caller told so.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

	@Test
	public void dontAskAgainSkipsTheNextDialog() {
		Context context = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final int[] skipped = {0};
		ConfirmDialog.ConfirmCallback callback = new ConfirmDialog.ConfirmCallback() {
			@Override
			public void onDontAskSkipped() {
				skipped[0]++;
			}
		};

		ConfirmDialog first = new ConfirmDialog(context, "Delete?", R.string.button_ok, null, R.string.button_cancel);
		first.setDontAskOption("Don't ask again", "dont_ask_delete", callback);
		AlertDialog shown = first.show();
		assertNotNull(shown);
		CheckBox box = (CheckBox) shown.findViewById(R.id.checkbox_dontask);
		assertEquals(View.VISIBLE, box.getVisibility());
		assertFalse(box.isChecked());
		box.setChecked(true);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dont_ask_delete", false));

		ConfirmDialog second = new ConfirmDialog(context, "Delete?", R.string.button_ok, null, R.string.button_cancel);
		second.setDontAskOption("Don't ask again", "dont_ask_delete", callback);
		assertNull(second.show());
		assertEquals(1, skipped[0]);
	}

	@Test
	public void withoutTheOptionTheBoxStaysHidden() {
		Context context = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		AlertDialog shown = new ConfirmDialog(context, "Retry?", R.string.button_ok, null, 0).show();
		assertEquals(View.GONE, shown.findViewById(R.id.checkbox_dontask).getVisibility());
	}
}

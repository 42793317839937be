package com.torrofen.printhand.ui;

import org.robolectric.RuntimeEnvironment;
import org.junit.Before;
import android.os.Bundle;
import android.content.RestrictionsManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen lists its pages and shows each one; the theme page keeps the chosen theme.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

	/** The host hands every app its restrictions; Robolectric's host has none set. */
	@Before
	public void hostRestrictions() {
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
	}

	@After
	public void lightTheme() {
		PrintHand.theme = 0;
		PrintHand.darkTheme = PrintHand.isBlackTheme = false;
	}

	private static ActivitySettings open(String page) {
		Intent intent = new Intent();
		if (page != null) {
			intent.putExtra("type", page);
		}
		return Robolectric.buildActivity(ActivitySettings.class, intent).setup().get();
	}

	@Test
	public void phoneListOpensEachPageOnItsOwnScreen() {
		ActivitySettings activity = open(null);
		ListView pages = (ListView) activity.findViewById(R.id.settings_pages);
		assertEquals(ActivitySettings.PAGES.length, pages.getAdapter().getCount());

		pages.performItemClick(null, 5, 5);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivitySettings.class.getName(), started.getComponent().getClassName());
		assertEquals("theme", started.getStringExtra("type"));
	}

	@Test
	public void pageScreenShowsOnlyThePage() {
		ActivitySettings activity = open("theme");
		assertEquals(View.GONE, activity.findViewById(R.id.settings_pages).getVisibility());
		Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.details);
		assertTrue(page instanceof ThemeSettingsFragment);
		assertEquals("theme", ((SettingsPageFragment) page).getType());
	}

	@Test
	public void chosenThemeIsKeptAndTheAppRestarts() {
		ActivitySettings activity = open("theme");
		ShadowLooper.idleMainLooper();
		Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.details);
		ListView themes = (ListView) page.getView();
		themes.performItemClick(null, 1, 1);

		assertEquals(1, PrintHand.theme);
		assertTrue(PrintHand.darkTheme);
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("theme", 0));
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals("recreate", restart.getAction());
		assertTrue(activity.isFinishing());
	}
}

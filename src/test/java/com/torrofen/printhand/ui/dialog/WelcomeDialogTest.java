package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.ActivitySplash;
import com.torrofen.printhand.ui.wizard.ActivityWizard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first start with no printer known: the main screen opens the splash, whose welcome dialog
 * asks to set up a printer. Yes opens the wizard; skip closes the splash and the app goes on, and
 * with "don't ask again" ticked the next start asks no more.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeDialogTest {

	@Before
	public void setUp() {
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
	}

	/** The splash request the main screen made at its start, or null if it made none. */
	private static ShadowActivity.IntentForResult splashRequest(ActivityMain main) {
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
			if (ActivitySplash.class.getName().equals(started.intent.getComponent().getClassName())) {
				return started;
			}
		}
		return null;
	}

	private static ActivityMain startMain() {
		return Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	/** Opens the splash as the main screen asks for it and returns its welcome dialog. */
	private static AlertDialog openWelcome(ActivitySplash[] splash) {
		ShadowActivity.IntentForResult request = splashRequest(startMain());
		assertNotNull("the main screen did not open the splash", request);
		assertEquals(89, request.requestCode);
		splash[0] = Robolectric.buildActivity(ActivitySplash.class, request.intent).setup().get();
		shadowOf(getMainLooper()).idle();
		shadowOf(splash[0]).clearNextStartedActivities();
		DialogFragment welcome = (DialogFragment) splash[0].getSupportFragmentManager().findFragmentByTag("welcome");
		AlertDialog dialog = (AlertDialog) welcome.getDialog();
		assertTrue(dialog.isShowing());
		String title = splash[0].getString(R.string.label_welcome, splash[0].getString(R.string.app_name));
		assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
		assertEquals(splash[0].getString(R.string.dialog_ask_setup_printer_text),
				((TextView) dialog.findViewById(R.id.welcome_message)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.banner_image).getVisibility());
		// It reads as words, not as the names of its texts.
		assertEquals("Welcome to PrintHand", String.valueOf(shadowOf(dialog).getTitle()));
		assertEquals("Manage printers", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Printer setup wizard", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("Skip", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		return dialog;
	}

	@Test
	public void setUpOpensTheWizard() {
		ActivitySplash[] splash = new ActivitySplash[1];
		AlertDialog dialog = openWelcome(splash);

		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(getMainLooper()).idle();

		Intent started = shadowOf(splash[0]).getNextStartedActivity();
		assertEquals(ActivityWizard.class.getName(), started.getComponent().getClassName());
		assertTrue(splash[0].isFinishing());
		// Nothing was ticked, so the next start asks again.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(splash[0]).getBoolean("DontAskSetupPrinter", true));
	}

	@Test
	public void turningTheScreenKeepsTheWelcome() {
		ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class).setup();
		shadowOf(getMainLooper()).idle();
		ActivitySplash turned = splash.get();
		Configuration landscape = new Configuration(turned.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		splash.configurationChange(landscape);
		shadowOf(getMainLooper()).idle();
		// the screen that was turned and the one made anew are one screen to the system: finishing either ends it
		assertFalse(turned.isFinishing());
		assertTrue(((DialogFragment) splash.get().getSupportFragmentManager().findFragmentByTag("welcome")).getDialog().isShowing());
	}

	@Test
	public void skipWithDontAskGoesOnAndIsNotAskedAgain() {
		ActivitySplash[] splash = new ActivitySplash[1];
		AlertDialog dialog = openWelcome(splash);

		((CheckBox) dialog.findViewById(R.id.check_dontask)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();

		assertNull(shadowOf(splash[0]).getNextStartedActivity());
		assertTrue(splash[0].isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(splash[0]).getResultCode());
		assertNull("asked again after don't ask", splashRequest(startMain()));
	}
}

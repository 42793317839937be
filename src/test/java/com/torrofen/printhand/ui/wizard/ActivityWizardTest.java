package com.torrofen.printhand.ui.wizard;

import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torrofen.printhand.premium.R;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The printer setup wizard: it opens on the connection step, each choice pushes the next step on
 * a back stack named after the step, and back walks the stack until the wizard closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityWizardTest {

	/** A device without managed restrictions answers an empty bundle. */
	@Before
	public void noAppRestrictions() {
		RestrictionsManager restrictions = (RestrictionsManager) RuntimeEnvironment.getApplication().getSystemService(Context.RESTRICTIONS_SERVICE);
		shadowOf(restrictions).setApplicationRestrictions(new Bundle());
	}

	private static Fragment currentStep(ActivityWizard wizard) {
		shadowOf(getMainLooper()).idle();
		return wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
	}

	@Test
	public void wizardStartsOnTheConnectionStep() {
		ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();

		Fragment step = currentStep(wizard);
		assertTrue(step instanceof WizardConnectionFragment);
		FragmentManager fragments = wizard.getSupportFragmentManager();
		assertEquals(1, fragments.getBackStackEntryCount());
		assertEquals("connection", fragments.getBackStackEntryAt(0).getName());
		assertEquals("#1", ((WizardStepFragment) step).stepText.getText().toString());
	}

	@Test
	public void nextWithoutAChoiceStaysOnTheConnectionStep() {
		ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
		WizardStepFragment step = (WizardStepFragment) currentStep(wizard);

		step.nextButton.performClick();

		assertEquals(wizard.getString(R.string.toast_choose_connection_capabilities), ShadowToast.getTextOfLatestToast());
		assertTrue(currentStep(wizard) instanceof WizardConnectionFragment);
		assertEquals(1, wizard.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void cableChoiceLeadsToTheComputerStepAndBackReturns() {
		ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
		WizardStepFragment step = (WizardStepFragment) currentStep(wizard);

		RadioButton withCable = (RadioButton) step.contentView.findViewById(R.id.with_cable);
		assertEquals("Cable to a computer", withCable.getText().toString());
		withCable.setChecked(true);
		step.nextButton.performClick();

		assertTrue(currentStep(wizard) instanceof WizardComputerFragment);
		// The bold markers of the choice are taken out of the text.
		assertEquals("Windows computer", ((RadioButton) ((WizardStepFragment) currentStep(wizard)).contentView.findViewById(R.id.windows)).getText().toString());
		FragmentManager fragments = wizard.getSupportFragmentManager();
		assertEquals(2, fragments.getBackStackEntryCount());
		assertEquals("computer", fragments.getBackStackEntryAt(1).getName());

		wizard.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(currentStep(wizard) instanceof WizardConnectionFragment);
		assertFalse(wizard.isFinishing());

		// With only the first step left, back closes the wizard instead of emptying it.
		wizard.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(wizard.isFinishing());
	}

	@Test
	public void connectionStepOffersOnlyWhatTheDeviceHas() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, false);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
		ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class).setup().get();
		WizardStepFragment step = (WizardStepFragment) currentStep(wizard);

		assertEquals(View.VISIBLE, step.contentView.findViewById(R.id.wifi).getVisibility());
		assertEquals(View.VISIBLE, step.contentView.findViewById(R.id.with_cable).getVisibility());
		assertEquals(View.GONE, step.contentView.findViewById(R.id.bluetooth).getVisibility());
		assertEquals(View.GONE, step.contentView.findViewById(R.id.via_usb).getVisibility());
	}

	@Test(expected = NullPointerException.class)
	public void unknownStepTypeHasNoFragment() {
		WizardStepFragment.createStep("no_such_step", null);
	}

	@Test
	public void stepValueTravelsInTheArguments() {
		WizardStepFragment step = WizardStepFragment.createStep("driver", "NO_DRIVER_SELECTION");
		assertTrue(step instanceof WizardDriverFragment);
		assertEquals("driver", step.getType3());
		assertEquals("NO_DRIVER_SELECTION", step.getValue());
		assertEquals(null, WizardStepFragment.createStep("wifi", null).getValue());
		assertTrue(WizardStepFragment.createStep("smb", null) instanceof WifiWizardFragment);
	}
}

package com.torrofen.printhandutils.settings;

import android.content.res.Resources;

import com.torrofen.printhandutils.settings.ISettingsManager.ISetting;
import com.torrofen.printhandutils.settings.ISettingsManager.ISettingCategory;
import com.torrofen.printhandutils.settings.ISettingsManager.SettingType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The settings file keeps what is set: values written by one manager are read back by the next,
 * values of the wrong kind are refused, and a damaged file falls back to the defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

	private static final ISettingCategory NETWORK = new ISettingCategory() {
		@Override
		public String getID() {
			return "network";
		}

		@Override
		public String getName() {
			return "Network";
		}
	};

	private static final ISettingCategory PRINT = new ISettingCategory() {
		@Override
		public String getID() {
			return "print";
		}

		@Override
		public String getName() {
			return "Print";
		}
	};

	private File file;

	@Before
	public void setUp() throws Exception {
		file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings-test.xml");
		// Each test starts with no settings file, so nothing saved by an earlier test is read
		// back. The false that delete returns when there is no file is ignored.
		file.delete();
	}

	/**
	 * Every manager registers the same five settings before initialize, on the same path, so a
	 * reopened manager matches the keys an earlier one saved.
	 */
	private SettingsManager open() {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		SettingsManager manager = new SettingsManager(file.getPath(), resources, new ISettingCategory[]{NETWORK, PRINT});
		manager.addSetting("timeout", NETWORK, SettingType.INTEGER, 0, 0, 5000);
		manager.addSetting("gamma", PRINT, SettingType.FLOAT, 0, 0, 1.0f);
		manager.addSetting("raw", PRINT, SettingType.BOOLEAN, 0, 0, false);
		manager.addSetting("queue", NETWORK, SettingType.STRING, 0, 0, "lp");
		manager.addSetting("quality", Arrays.asList("draft", "normal", "best"), PRINT, 0, 0, "normal");
		manager.initialize();
		return manager;
	}

	/**
	 * A missing key fails the test with its name instead of a null further on.
	 */
	private static ISetting find(SettingsManager manager, String key) {
		for (ISetting setting : manager.getSettings()) {
			if (setting.getKey().equals(key)) {
				return setting;
			}
		}
		throw new AssertionError("no setting " + key);
	}

	@Test
	public void whatIsSetIsReadBackByTheNextManager() {
		SettingsManager first = open();
		// initialize alone writes the file, before any value is set.
		assertTrue(file.exists());
		find(first, "timeout").setAndSaveValue(12000);
		find(first, "gamma").setAndSaveValue(1.8f);
		find(first, "raw").setAndSaveValue(true);
		find(first, "queue").setAndSaveValue("office2");
		find(first, "quality").setAndSaveValue("best");

		SettingsManager second = open();

		assertEquals(12000, second.getIntValue("timeout", 1));
		assertEquals(1.8f, second.getFloatValue("gamma", 0f), 0.0001f);
		assertTrue(second.getBooleanValue("raw", false));
		assertEquals("office2", second.getStringValue("queue", "x"));
		assertEquals("best", second.getStringValue("quality", "x"));
	}

	@Test
	public void aValueLeftAtItsDefaultGivesTheCallersDefault() {
		SettingsManager manager = open();

		// The caller's default comes back for a value left at its registered default, for an
		// unknown key, and for a setting of another type.
		assertEquals(7, manager.getIntValue("timeout", 7));
		assertEquals(7, manager.getIntValue("no-such-key", 7));
		// A setting of another kind is not read as an integer.
		assertEquals(7, manager.getIntValue("queue", 7));
	}

	@Test
	public void valuesOfTheWrongKindAreRefusedAndNotSaved() {
		SettingsManager manager = open();
		ISetting timeout = find(manager, "timeout");
		ISetting queue = find(manager, "queue");
		ISetting quality = find(manager, "quality");

		// Each bad value is tried on its own, so one refusal cannot hide the acceptance of
		// another.
		for (Runnable bad : new Runnable[]{
				() -> timeout.setAndSaveValue("fast"),
				() -> queue.setAndSaveValue("two words"),
				() -> quality.setAndSaveValue("photo")}) {
			try {
				bad.run();
				fail("accepted a bad value");
			} catch (IllegalArgumentException expected) {
			}
		}

		// A fresh manager reads the file, so this shows the refused values never reached it.
		SettingsManager reopened = open();
		assertEquals(5000, find(reopened, "timeout").getValue());
		assertEquals("lp", find(reopened, "queue").getValue());
		assertEquals("normal", find(reopened, "quality").getValue());
	}

	@Test
	public void resettingACategoryKeepsTheOtherCategorysValues() {
		SettingsManager manager = open();
		find(manager, "timeout").setAndSaveValue(100);
		find(manager, "raw").setAndSaveValue(true);

		// Reset takes the category ID, not its display name.
		manager.resetValues("network");

		SettingsManager reopened = open();
		assertEquals(5000, find(reopened, "timeout").getValue());
		assertEquals(true, find(reopened, "raw").getValue());
		List<String> keys = new ArrayList<String>();
		for (ISetting setting : reopened.getSettings("print")) {
			keys.add(setting.getKey());
		}
		// The settings of a category come back in the order they were registered.
		assertEquals(Arrays.asList("gamma", "raw", "quality"), keys);
	}

	@Test
	public void aDamagedFileFallsBackToTheDefaults() throws Exception {
		FileWriter writer = new FileWriter(file);
		// This document has no closing tag and a non-numeric integer.
		writer.write("<parameters><parameter><key>timeout</key><type>INTEGER</type><value>abc</value></parameter>");
		writer.close();

		SettingsManager manager = open();

		assertEquals(5000, find(manager, "timeout").getValue());
		assertFalse(manager.getBooleanValue("raw", false));
		// The damaged file was written anew, whole.
		assertEquals(5000, find(open(), "timeout").getValue());
	}

	@Test
	public void aRefusedValueKeepsTheValuesSavedAfterIt() throws Exception {
		FileWriter writer = new FileWriter(file);
		// The refused value comes first, so loading must go on past it to keep raw.
		writer.write("<parameters>"
				+ "<parameter><key>queue</key><type>STRING</type><value>two words</value></parameter>"
				+ "<parameter><key>raw</key><type>BOOLEAN</type><value>true</value></parameter>"
				+ "</parameters>");
		writer.close();

		SettingsManager manager = open();

		assertEquals("lp", find(manager, "queue").getValue());
		assertEquals(true, find(manager, "raw").getValue());
		// The file written anew keeps the saved value.
		assertEquals(true, find(open(), "raw").getValue());
	}
}

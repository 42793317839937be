package app.common.settings;

import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.XmlParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

	/**
	 * Id and name are both the constant's name, so getSettingsInCategory("GENERAL") finds it.
	 */
	enum Cat implements Settings2.Category {
		GENERAL;

		@Override
		public String getId() {
			return name();
		}

		@Override
		public String getName() {
			return name();
		}
	}

	private File file;
	private Resources resources;

	@Before
	public void setUp() throws Exception {
		file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "advancedsettings.xml");
		// Each test starts with no settings file.
		file.delete();
		resources = RuntimeEnvironment.getApplication().getResources();
	}

	/**
	 * Each call builds a fresh manager over the same file, so a second manager reads what the
	 * first one saved.
	 */
	private SettingsManager manager() {
		SettingsManager manager = new SettingsManager(file.getPath(), resources, Cat.values());
		manager.addSetting("timeout_wprt", Cat.GENERAL, Settings2.SettingType.INTEGER, 0, 0, 30000);
		manager.addEnumSetting("default_paper", Arrays.asList("None", "A4", "Letter"), Cat.GENERAL, 0, 0, "None");
		return manager;
	}

	private void write(String xml) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void aMissingFileIsWrittenWithTheDefaults() {
		SettingsManager manager = manager();
		manager.load();
		assertTrue(file.exists());
		assertEquals("30000", XmlParser.getChildText(XmlParser.parse(file).getDocumentElement().getElementsByTagName("parameter").item(0), "value"));
		assertEquals(30000L, manager.getLong("timeout_wprt"));
	}

	@Test
	public void storedValuesAreReadBack() throws Exception {
		write("<parameters><parameter><key>timeout_wprt</key><type>INTEGER</type><value>5000</value></parameter>"
				+ "<parameter><key>default_paper</key><type>STRING_ENUM</type><value>A4</value></parameter></parameters>");
		SettingsManager manager = manager();
		manager.load();
		assertEquals(5000, manager.getInt("timeout_wprt"));
		assertEquals(5000L, manager.getLong("timeout_wprt"));
		assertEquals("A4", manager.getString("default_paper"));
	}

	@Test
	public void aValueOutsideTheEnumIsSkippedAndTheFileIsRewritten() throws Exception {
		write("<parameters><parameter><key>default_paper</key><type>STRING_ENUM</type><value>B5</value></parameter>"
				+ "<parameter><key>timeout_wprt</key><type>INTEGER</type><value>5000</value></parameter></parameters>");
		SettingsManager manager = manager();
		manager.load();
		assertEquals("None", manager.getString("default_paper"));
		assertEquals(5000, manager.getInt("timeout_wprt"));
		assertEquals(2, XmlParser.parse(file).getElementsByTagName("parameter").getLength());
	}

	@Test
	public void aBooleanSetIsSavedAndReadBack() {
		SettingsManager manager = manager();
		manager.addSetting("show_hints", Cat.GENERAL, Settings2.SettingType.BOOLEAN, 0, 0, true);
		manager.load();
		manager.setBoolean("show_hints", false);

		SettingsManager reopened = manager();
		reopened.addSetting("show_hints", Cat.GENERAL, Settings2.SettingType.BOOLEAN, 0, 0, true);
		reopened.load();
		Object stored = null;
		for (Settings2.Setting setting : reopened.getSettingsInCategory("GENERAL")) {
			if (setting.getKey().equals("show_hints")) stored = setting.getValue();
		}
		assertEquals(Boolean.FALSE, stored);
	}

	@Test
	public void aLoadedValueSurvivesACommit() throws Exception {
		write("<parameters><parameter><key>timeout_wprt</key><type>INTEGER</type><value>5000</value></parameter>"
				+ "<parameter><key>default_paper</key><type>STRING_ENUM</type><value>A4</value></parameter></parameters>");
		SettingsManager manager = manager();
		manager.load();
		for (Settings2.Setting setting : manager.getSettingsInCategory("GENERAL")) {
			setting.commit();
		}
		assertEquals(5000, manager.getInt("timeout_wprt"));
		assertEquals("5000", XmlParser.getChildText(XmlParser.parse(file).getDocumentElement().getElementsByTagName("parameter").item(0), "value"));
	}

	@Test
	public void wrongKindsAndUnknownKeysAreRejected() {
		SettingsManager manager = manager();
		try {
			manager.getString("timeout_wprt");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			manager.getLong("nothing");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}

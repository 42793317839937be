/*
 * Registers the fixed set of settings, loads their saved values from an XML file in the app's
 * files directory, and rewrites that file when it is missing, malformed or incomplete, or holds
 * bad entries. The map is published in a static field, so all callers share it and each new
 * manager replaces it. The typed getters return the caller's fallback unless the stored value
 * differs from the setting's default. Every save, whether from a setting or from a reset, rebuilds
 * the whole file from the current in-memory values.
 */
package com.torrofen.printservice.settings;

import android.content.Context;

import com.torrofen.printservice.ISettingsManager;
import com.torrofen.printservice.R;
import com.torrofen.printservice.util.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SettingsManager implements ISettingsManager {

	public static final String FILENAME = "advancedsettings.xml";
	
	/**
	 * Replaced on each construction. Insertion order sets both the listing order and the order of
	 * entries in the saved file.
	 */
	public static Map<String, ISetting> PARAMETERS;
	
	/**
	 * Settings read their display strings through this.
	 */
	public Context context;
	
	public SettingsManager(Context context) {
		this.context = context;
		Map<String, ISetting> map;

		// The integer literals below box to Integer, which is what checkValue requires for INTEGER
		// settings.
		map = new LinkedHashMap<String, ISetting>();
		
		map.put("timeout_wifi_discover", new Setting("timeout_wifi_discover", Setting.SettingCategory.GENERAL, SettingType.INTEGER, R.string.advanced_parameter_timeout_wifi_discover_title, R.string.advanced_parameter_timeout_wifi_discover_description, 15000, this));
		map.put("timeout_bluetooth_discover", new Setting("timeout_bluetooth_discover", Setting.SettingCategory.GENERAL, SettingType.INTEGER, R.string.advanced_parameter_timeout_bluetooth_discover_title, R.string.advanced_parameter_timeout_bluetooth_discover_description, 15000, this));
		map.put("timeout_init_discover", new Setting("timeout_init_discover", Setting.SettingCategory.GENERAL, SettingType.INTEGER, R.string.advanced_parameter_timeout_init_discover_title, R.string.advanced_parameter_timeout_init_discover_description, 4000, this));
		map.put("timeout_init_bluetooth_discover", new Setting("timeout_init_bluetooth_discover", Setting.SettingCategory.GENERAL, SettingType.INTEGER, R.string.advanced_parameter_timeout_init_bluetooth_discover_title, R.string.advanced_parameter_timeout_init_bluetooth_discover_description, 10000, this));
		map.put("default_paper", new SettingStringEnum("default_paper", Arrays.asList(new String[] {"None", "A4", "Letter", "4\"x6\" (10x15 cm)"}), Setting.SettingCategory.GENERAL, R.string.advanced_parameter_default_paper, R.string.advanced_parameter_default_paper_description, "None", this));
		
		map.put("timeout_bjnp_connect", new Setting("timeout_bjnp_connect", Setting.SettingCategory.TRANSPORT, SettingType.INTEGER, R.string.advanced_parameter_timeout_bjnp_connect_title, R.string.advanced_parameter_timeout_bjnp_connect_description, 180000, this));
		map.put("timeout_bjnp_check", new Setting("timeout_bjnp_check", Setting.SettingCategory.TRANSPORT, SettingType.INTEGER, R.string.advanced_parameter_timeout_bjnp_check_title, R.string.advanced_parameter_timeout_bjnp_check_description, 15000, this));
		map.put("timeout_ipp", new Setting("timeout_ipp", Setting.SettingCategory.TRANSPORT, SettingType.INTEGER, R.string.advanced_parameter_timeout_ipp_title, R.string.advanced_parameter_timeout_ipp_description, 2000, this));
		map.put("timeout_lpd", new Setting("timeout_lpd", Setting.SettingCategory.TRANSPORT, SettingType.INTEGER, R.string.advanced_parameter_timeout_lpd_title, R.string.advanced_parameter_timeout_lpd_description, 15000, this));
		map.put("timeout_raw", new Setting("timeout_raw", Setting.SettingCategory.TRANSPORT, SettingType.INTEGER, R.string.advanced_parameter_timeout_raw_title, R.string.advanced_parameter_timeout_raw_description, 15000, this));
		map.put("timeout_tpl", new Setting("timeout_tpl", Setting.SettingCategory.TRANSPORT, SettingType.INTEGER, R.string.advanced_parameter_timeout_tpl_title, R.string.advanced_parameter_timeout_tpl_description, 15000, this));
		map.put("timeout_wrpt", new Setting("timeout_wrpt", Setting.SettingCategory.TRANSPORT, SettingType.INTEGER, R.string.advanced_parameter_timeout_wrpt_title, R.string.advanced_parameter_timeout_wrpt_description, 15000, this));
		
		map.put("delay_usb", new Setting("delay_usb", Setting.SettingCategory.TRANSPORT, SettingType.INTEGER, R.string.advanced_parameter_delay_usb_title, R.string.advanced_parameter_delay_usb_description, 0, this));
		
		
		PARAMETERS = Collections.unmodifiableMap(map);
		
		// changeFile records that the file should be rewritten; set collects the keys that loaded
		// successfully.
		boolean changeFile;
		Set<String> set = new HashSet<String>();
		
		File file = new File(context.getFilesDir(), FILENAME);
		try {
			changeFile = false;
			// A missing or unparsable file throws and is caught below, which leads to a rewrite
			// holding all defaults.
			Document document = XmlUtil.getDocument(file);
			NodeList nodeList = document.getElementsByTagName("parameters");
			// Exactly one parameters element is accepted; zero or several trigger a rewrite
			// without loading anything.
			if (nodeList.getLength() == 1) {
				nodeList = nodeList.item(0).getChildNodes();
				int length = nodeList.getLength();
				for (int i = 0; i < length; i++) {
					// Text and other non-element children are skipped.
					if (nodeList.item(i).getNodeType() == Node.ELEMENT_NODE) {
						// A bad number, or a value that fails the setting's own check (e.g. type
						// FLOAT stored for an INTEGER setting), lands here. That setting keeps its
						// default, the file is marked for rewrite, and later entries still load.
						try {
						String key = XmlUtil.getFirstNodeValue(nodeList.item(i), "key");
						// The rewrite drops keys that are not registered.
						if (!PARAMETERS.containsKey(key)) {
							changeFile = true;
							continue;
						}
						String type = XmlUtil.getFirstNodeValue(nodeList.item(i), "type");
						String value = XmlUtil.getFirstNodeValue(nodeList.item(i), "value");
						// The type tag in the file picks the parser, but setValue still validates
						// against the setting's declared type.
						if ("INTEGER".equals(type)) {
							PARAMETERS.get(key).setValue(Integer.parseInt(value));
						} else if ("FLOAT".equals(type)) {
							PARAMETERS.get(key).setValue(Float.parseFloat(value));
						} else if ("STRING".equals(type)) {
							if (!value.matches("[a-zA-Z0-9]+")) {
								changeFile = true;
								// Only this entry keeps its default; the later entries are still read.
								continue;
							}
							PARAMETERS.get(key).setValue(value);
						} else if ("BOOLEAN".equals(type)) {
							PARAMETERS.get(key).setValue(Boolean.parseBoolean(value));
						} else if ("STRING_ENUM".equals(type)) {
							ISetting setting = PARAMETERS.get(key);
							if (setting == null) {
								changeFile = true;
							} else {
								List<Object> values = setting.getValuesList();
								// A value outside the allowed choices is dropped, so the setting
								// keeps its default.
								if (!values.contains(value)) {
									changeFile = true;
									continue;
								}
								setting.setValue(value);
							}
						} else {
							// An unknown type tag counts as a bad entry.
							changeFile = true;
							continue;
						}
						// Only entries that get this far count as loaded.
						set.add(key);
						} catch (Exception e) {
							changeFile = true;
						}
					}
				}
			} else {
				changeFile = true;
			}
		} catch (Exception e) {
			changeFile = true;
		}
		
		// Any registered key that did not load forces a rewrite, so the file always ends up
		// listing every setting. Example: a file holding only timeout_ipp with 5000 sets that
		// value, and is then rewritten with all thirteen entries.
		for (String key : PARAMETERS.keySet()) {
			if (!set.contains(key)) {
				changeFile = true;
				break;
			}
		}
		
		if (changeFile) {
			writeFile();
		}
	}

	@Override
	public Collection<ISetting> getParameters() {
		// Returns a view over the unmodifiable map, in registration order.
		return PARAMETERS.values();
	}

	@Override
	public Setting.SettingCategory[] getCategories() {
		return Setting.SettingCategory.values();
	}

	@Override
	public Collection<ISetting> getParameters(String categoryID) {
		List<ISetting> res = new ArrayList<ISetting>();
		for (ISetting parameter : PARAMETERS.values()) {
			// Matches against the enum constant name from getID, e.g. "GENERAL"; an unknown ID
			// gives an empty list.
			if (categoryID.equals(parameter.getCategory().getID())) {
				res.add(parameter);
			}
		}
		return Collections.unmodifiableList(res);
	}

	@Override
	public int getIntValue(String key, int defaultValue) {
		ISetting setting =  PARAMETERS.get(key);
		// The caller's fallback wins when the key is missing, the type differs, or the value still
		// equals the setting's default. Example: timeout_ipp defaults to 2000, so
		// getIntValue("timeout_ipp", 3000) returns 3000. Once the value is set to 5000, it returns
		// 5000.
		return (setting != null && setting.getType().equals(SettingType.INTEGER) && !setting.getValue().equals(setting.getDefaultValue())) ? (Integer) setting.getValue() : defaultValue;
	}

	@Override
	public float getFloatValue(String key, float defaultValue) {
		ISetting setting =  PARAMETERS.get(key);
		return (setting != null && setting.getType().equals(SettingType.FLOAT) && !setting.getValue().equals(setting.getDefaultValue())) ? (Float) setting.getValue() : defaultValue;
	}

	@Override
	public String getStringValue(String key, String defaultValue) {
		ISetting setting =  PARAMETERS.get(key);
		// STRING_ENUM settings are read here too, so default_paper returns the fallback while it
		// is "None".
		return (setting != null && (setting.getType().equals(SettingType.STRING) || setting.getType().equals(SettingType.STRING_ENUM)) && !setting.getValue().equals(setting.getDefaultValue())) ? (String) setting.getValue() : defaultValue;
	}

	@Override
	public boolean getBooleanValue(String key, boolean defaultValue) {
		ISetting setting =  PARAMETERS.get(key);
		return (setting != null && setting.getType().equals(SettingType.BOOLEAN) && !setting.getValue().equals(setting.getDefaultValue())) ? (Boolean) setting.getValue() : defaultValue;
	}

	@Override
	public void resetAllValues() {
		// Resets everything in memory first, then one write covers all settings.
		for (ISetting parameter : PARAMETERS.values()) {
			parameter.resetToDefault();
		}
		writeFile();
	}

	@Override
	public void resetValues(String categoryID) {
		for (ISetting parameter : PARAMETERS.values()) {
			if (parameter.getCategory().getID().equals(categoryID)) {
				parameter.resetToDefault();
			}
		}
		writeFile();
	}

	@Override
	public void setDefaultValue(String key, Object newDefaultValue) {
		// Unknown keys are ignored. The setting decides whether to save: it writes only when its
		// value follows the new default.
		if (PARAMETERS.containsKey(key)) {
			ISetting setting = PARAMETERS.get(key);
			setting.setDefaultValue(newDefaultValue);
		}
	}

	@Override
	public void setHidden(String key, boolean isHidden) {
		if (PARAMETERS.containsKey(key)) {
			ISetting setting = PARAMETERS.get(key);
			setting.setHidden(isHidden);
		}
	}
	
	/**
	 * Builds a new document with one parameter element per setting, holding the key, the type name
	 * and the value text; this is the format the constructor reads back. Defaults and hidden flags
	 * are not stored. Errors are printed and swallowed, so callers never see a failed save, and
	 * in-memory values stay changed.
	 */
	public void writeFile() {
		try {
			Document document = XmlUtil.newDocument();
			Element elementParameters = document.createElement("parameters");
			document.appendChild(elementParameters);
			for (ISetting parameter : PARAMETERS.values()) {
				Element elementParameter = XmlUtil.appendElement(elementParameters, "parameter");
				XmlUtil.appendElement(elementParameter, "key", parameter.getKey());
				XmlUtil.appendElement(elementParameter, "type", parameter.getType().toString());
				// toString of Integer, Float, Boolean and String gives text that the matching
				// parsers in the constructor read back.
				XmlUtil.appendElement(elementParameter, "value", parameter.getValue().toString());
			}
			XmlUtil.writeDocument(document, new File(context.getFilesDir(), FILENAME));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	
}

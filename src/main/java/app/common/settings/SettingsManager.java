/*
 * Keeps an ordered registry of settings and persists their committed values to one XML file.
 * Callers first register settings with `addSetting` or `addEnumSetting`, then call `load`, which
 * reads only keys already registered. The typed getters look up a key, check its type, and return
 * the committed value. Every change that saves rewrites the whole file from the registry.
 */
package app.common.settings;

import app.common.XmlParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SettingsManager implements Settings2 {
	private String filePath;
	protected android.content.res.Resources resources;
	private Category[] categories;
	/**
	 * `LinkedHashMap` keeps registration order, so `save` writes and `getSettingsInCategory`
	 * returns settings in the order they were added.
	 */
	private Map<String, Setting> settings;
	
	public SettingsManager(String filePath, android.content.res.Resources resources, Category[] categories) {
		this.filePath = filePath;
		this.resources = resources;
		this.categories = categories;
		settings = new LinkedHashMap<String, Settings2.Setting>();
	}
	
	public void addSetting(String key, Category category, SettingType type, int nameResId, int descriptionResId, Object value) {
		settings.put(key, new BasicSetting(key, category, type, nameResId, descriptionResId, value, this));
	}
	
	/**
	 * For any problem, such as a missing or unparsable file, a bad entry, an unknown key or a
	 * registered key absent from the file, the setting keeps its current value and the file is
	 * rewritten at the end.
	 */
	public void load() {
		// read file
		boolean needToSave = false;
		Set<String> loadedKeys = new HashSet<String>();
		File settingsFile = new File(filePath);
		try {
			Document doc = XmlParser.parse(settingsFile);
			NodeList root = doc.getElementsByTagName("parameters");
			// This exception is caught by the outer handler, which leaves every setting unchanged
			// and triggers a full rewrite.
			if (root.getLength() != 1) throw new RuntimeException("only one root element expected");
			
			NodeList parameterNodes = root.item(0).getChildNodes();
			for (int i = 0, n = parameterNodes.getLength(); i < n; ++i) {
				if (parameterNodes.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
				try {
				String key = XmlParser.getChildText(parameterNodes.item(i), "key");
				if (settings.containsKey(key)) {
					String type = XmlParser.getChildText(parameterNodes.item(i), "type");
					String value = XmlParser.getChildText(parameterNodes.item(i), "value");
					if ("INTEGER".equals(type)) {
						// `parseInt` or `setValue` failures are caught by the per-entry handler,
						// so one bad entry does not stop the rest of the loop.
						settings.get(key).setValue(Integer.parseInt(value));
					}
					else if ("FLOAT".equals(type)) {
						settings.get(key).setValue(Float.parseFloat(value));
					}
					else if ("STRING".equals(type)) {
						if (!value.matches("[a-zA-z0-9]+")) throw new IllegalArgumentException("wrong setting format");
						settings.get(key).setValue(value);
					}
					else if ("BOOLEAN".equals(type)) {
						settings.get(key).setValue(Boolean.parseBoolean(value));
					}
					else if ("STRING_ENUM".equals(type)) {
						Setting result = settings.get(key);
						if (result == null) {
							needToSave = true;
						}
						else {
							// A value that is not in the allowed list skips this entry only; the
							// remaining entries are still read.
							if (result.getValuesList().contains(value)) {
								result.setValue(value);
							}
							else throw new IllegalArgumentException("wrong setting format");
						}
					}
					else throw new IllegalArgumentException("wrong setting format");
					// Only entries that parsed and validated count as loaded; the check after the
					// loop uses this set.
					loadedKeys.add(key);
				}
				else {
					// Keys that are no longer registered are dropped, because `save` writes only
					// registered settings.
					needToSave = true;
				}
				}
				catch (Exception e) {
					needToSave = true;
				}
			}
		}
		catch (Exception e) {
			needToSave = true;
		}
		
		// if there are new settings - save to file
		for (String key : settings.keySet()) {
			if (!loadedKeys.contains(key)) {
				needToSave = true;
				break;
			}
		}
		// if there are obsolete settings - ignore, but save to file
		if (needToSave) {
			save();
		}
	}
	
	@Override
	public Collection<Setting> getSettingsInCategory(String category) {
		List<Setting> tmp = new ArrayList<Settings2.Setting>(); 
		for (Setting setting : settings.values()) {
			// Compares categories by id string; a setting whose category is null throws here.
			if (category.equals(setting.getCategory().getId()))
				tmp.add(setting);
		}
		
		return Collections.unmodifiableList(tmp);
	}

	@Override
	public void resetCategory(String category) {
		for (Setting setting : settings.values()) {
			if (setting.getCategory().getId().equals(category)) {
				// Copies each edited value in the category into its committed value, then one
				// `save` writes all settings.
				setting.commitSilently();
			}
		}
		save();
	}
	public void addEnumSetting(String key, List<String> allowedValues, Settings2.Category category, int nameResId, int descriptionResId, Object value) {
		settings.put(key, new StringEnumSetting(key, allowedValues, category, nameResId, descriptionResId, value, this));
	}

	@Override
	public Category[] getCategories() {
		return categories;
	}

	@Override
	public String getString(String key) {
		Setting result = settings.get(key);
		if (result == null) throw new IllegalArgumentException("Unknown key: \"" + key + "\"");
		// Both plain and enum strings are stored as `String`, so both can be returned.
		if (!result.getType().equals(SettingType.STRING) && !result.getType().equals(SettingType.STRING_ENUM)) throw new IllegalArgumentException("Setting with key \"" + key + "\" is not string or string_enum");
		return (String)result.getValue();
	}

	/**
	 * Values are written with `toString`, for example `1.5f` as "1.5" and `true` as "true", which
	 * `load` reads back with the matching `parse` method. Any failure, including a null value, is
	 * only printed, so callers cannot detect a failed write.
	 */
	protected void save() {
		try {
			Document doc = XmlParser.newDocument();
			Element root = doc.createElement("parameters");
			doc.appendChild(root);
			
			for (Setting setting : settings.values()) {
				Element parameterElement = XmlParser.createChild(root, "parameter");
				XmlParser.addTextChild(parameterElement, "key", setting.getKey());
				XmlParser.addTextChild(parameterElement, "type", setting.getType().toString());
				XmlParser.addTextChild(parameterElement, "value", setting.getValue().toString());
			}
			XmlParser.saveDocument(doc, new File(filePath));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setBoolean(String key, boolean newValue) {
		Setting result = settings.get(key);
		// An unknown key is ignored silently, while a key whose setting is not `BOOLEAN` throws
		// from `validate`.
		if (result != null) {
			result.setValue(newValue);
			save();
		}
	}

	@Override
	public int getInt(String key) {
		Setting result = settings.get(key);
		if (result == null) throw new IllegalArgumentException("Unknown key: \"" + key + "\"");
		if (!result.getType().equals(SettingType.INTEGER)) throw new IllegalArgumentException("Setting with key \"" + key + "\" is not integer");
		// The cast is sound because `validate` admits only `Integer` values for `INTEGER`
		// settings.
		return (Integer)result.getValue();
	}

	/**
	 * Integer settings read as long, for callers that take a long timeout.
	 */
	@Override
	public long getLong(String key) {
		// Widens the `int` value, so only `INTEGER` settings are accepted, and values stay within
		// `int` range.
		return getInt(key);
	}
}

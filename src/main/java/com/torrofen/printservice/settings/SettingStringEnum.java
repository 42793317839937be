/*
 * Restricts a string setting to a fixed list of allowed choices, and exposes that list as the
 * setting's values list.
 */
package com.torrofen.printservice.settings;

import com.torrofen.printservice.ISettingsManager;

import java.util.List;

public class SettingStringEnum extends Setting {

	private List<String> values;

	
	public SettingStringEnum(String key, List<String> values, SettingCategory category, int nameId, int descriptionId, Object defaultValue, SettingsManager settingsManager) {
		super(key, category, ISettingsManager.SettingType.STRING_ENUM, nameId, descriptionId, defaultValue, settingsManager);
		this.values = values;
	}

	@Override
	public List<Object> getValuesList() {
		return (List<Object>)(List<?>) values;
	}
	
	@Override
	protected void checkValue(Object newValue) {
		super.checkValue(newValue);
		if (!(newValue instanceof String)) {
			throw new IllegalArgumentException("newValue must be String"); 
		}
		if (!values.contains(newValue)) {
			throw new IllegalArgumentException("newValue must be one of defined values"); 
		}
	}

}

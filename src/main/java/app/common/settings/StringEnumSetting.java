/*
 * A string setting whose value must be one of a fixed list of allowed strings. The constructor
 * fixes the type as `STRING_ENUM`, `validate` rejects values outside the list, and `getValuesList`
 * exposes the list so that `SettingsManager.load` can check values read from the file.
 */
package app.common.settings;

import app.common.settings.Settings2.SettingType;

import java.util.List;

public class StringEnumSetting extends BasicSetting {
	private List<String> allowedValues;

	public StringEnumSetting(String key, List<String> allowedValues, Settings2.Category category, int nameResId, int descriptionResId, Object value, SettingsManager manager) {
		super(key, category, SettingType.STRING_ENUM, nameResId, descriptionResId, value, manager);
		this.allowedValues = allowedValues;
	}

	@Override
	protected void validate(Object newValue) {
		// The base check does nothing for `STRING_ENUM`, so the type and membership checks below
		// do all the work.
		super.validate(newValue);
		if (!(newValue instanceof String)) {
			throw new IllegalArgumentException("newValue must be String");
		}
		else if (!allowedValues.contains((String)newValue)) {
			throw new IllegalArgumentException("newValue must be one of defined values");
		}
	}

	@Override
	public List<Object> getValuesList() {
		// Returns the allowed list itself through a raw cast; `contains` with a `String` still
		// matches its elements.
		return (List)allowedValues ;
	}
}

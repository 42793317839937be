/*
 * Holds one named setting with two values: the committed value, which `getValue` returns and
 * `SettingsManager.save` writes, and an edited value that `commit` or `commitSilently` can later
 * promote. `setValue` checks the type, then sets both values. `updateValue` and a changed `commit`
 * also make the owning manager rewrite its file. Names and descriptions are looked up from the
 * manager's Android resources at each call.
 */
package app.common.settings;

import app.common.settings.Settings2.SettingType;

import java.util.ArrayList;
import java.util.List;

public class BasicSetting implements Settings2.Setting {
	protected Settings2.Category category;
	protected String key;
	protected Settings2.SettingType type;
	protected int nameResId;
	protected int descriptionResId;
	/**
	 * Returned by `getValue` and written out by `save`; the edited value below only reaches it
	 * through `commit`, `commitSilently` or `setValue`.
	 */
	protected Object committedValue;
	protected Object editedValue;
	protected boolean dirty = false;
	protected SettingsManager manager;

	public BasicSetting(String key, Settings2.Category category, SettingType type, int nameResId, int descriptionResId, Object value, SettingsManager manager) {
		this.key = key;
		this.category = category;
		this.type = type;
		this.nameResId = nameResId;
		this.descriptionResId = descriptionResId;
		this.editedValue = value;
		this.committedValue = value;
		this.manager = manager;
	}

	@Override
	public void updateValue(Object newValue) {
		setValue(newValue);
		manager.save();
	}

	@Override
	public Object getEditedValue() {
		return editedValue;
	}

	@Override
	public void commit() {
		// Uses `equals`, so a null edited value throws here; an unchanged value skips the file
		// write.
		if (!editedValue.equals(committedValue)) {
			committedValue = editedValue;
			manager.save();
		}
	}

	@Override
	public void commitSilently() {
		// Promotes the edited value without saving; `SettingsManager.resetCategory` calls this for
		// each setting in a category and then saves once.
		committedValue = editedValue;
	}

	@Override
	public Settings2.Category getCategory() {
		return category;
	}

	@Override
	public String getDescription() {
		return manager.resources.getString(descriptionResId);
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public String getName() {
		return manager.resources.getString(nameResId);
	}

	@Override
	public SettingType getType() {
		return type;
	}

	@Override
	public Object getValue() {
		return committedValue;
	}

	@Override
	public List<Object> getValuesList() {
		// Plain settings have no fixed choices, so this list is always empty; `StringEnumSetting`
		// overrides it.
		return new ArrayList<Object>();
	}

	@Override
	public void setValue(Object newValue) {
		// Validation runs first, so an invalid value throws and leaves both stored values
		// unchanged.
		validate(newValue);
		committedValue = newValue;
		editedValue = newValue;
	}

	/**
	 * `STRING_ENUM` gets no check here; `StringEnumSetting.validate` adds its own check. A
	 * `STRING` value must be non-empty and match the pattern as a whole, so "" is rejected.
	 */
	protected void validate(Object newValue) {
		if (type == SettingType.INTEGER) {
			if (!(newValue instanceof Integer)) {
				throw new IllegalArgumentException("newValue must be Integer");
			}
		}
		else if (type == SettingType.FLOAT) {
			if (!(newValue instanceof Float)) {
				throw new IllegalArgumentException("newValue must be Float");
			}
		}
		else if (type == SettingType.STRING) {
			if (!(newValue instanceof String)) {
				throw new IllegalArgumentException("newValue must be String");
			}
			else if (!((String)newValue).matches("[a-zA-z0-9]+")) {
				throw new IllegalArgumentException("newValue contains illegal characters");
			}
		}
		else if (type == SettingType.BOOLEAN) {
			if (!(newValue instanceof Boolean)) {
				throw new IllegalArgumentException("newValue must be Boolean");
			}
		}
	}

	@Override
	public void setDirty(boolean newValue) {
		dirty = newValue;
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}
}

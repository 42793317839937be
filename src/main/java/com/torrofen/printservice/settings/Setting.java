/*
 * Holds one typed setting with a default and a current value, and checks each new value against
 * the declared type before storing it. Display strings come from the owning manager's context by
 * resource id. The save variants call that manager's writeFile, which writes out every setting,
 * not just this one. Values stay in memory only until such a save. The nested category enum groups
 * settings and supplies the ID that the manager filters on.
 */
package com.torrofen.printservice.settings;

import com.torrofen.printservice.ISettingsManager;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.R;

import java.util.ArrayList;
import java.util.List;

public class Setting implements ISettingsManager.ISetting {

	/**
	 * Owner used both for string lookup and for saving; every write to disk goes through it.
	 */
	protected SettingsManager settingsManager;
	
	protected String key;
	protected boolean isHidden = false;
	protected SettingCategory category;
	protected ISettingsManager.SettingType type;
	protected int nameId;
	protected int descriptionId;
	protected Object defaultValue;
	protected Object currentValue;
	
	/**
	 * The default is not run through checkValue here, and the current value starts as that same
	 * object.
	 */
	public Setting(String key, SettingCategory category, ISettingsManager.SettingType type, int nameId, int descriptionId, Object defaultValue, SettingsManager settingsManager) {
		this.key = key;
		this.category = category;
		this.type = type;
		this.nameId = nameId;
		this.descriptionId = descriptionId;
		this.defaultValue = defaultValue;
		this.currentValue = defaultValue;
		this.settingsManager = settingsManager;
	}

	@Override
	public String getName() {
		return settingsManager.context.getString(nameId);
	}

	@Override
	public String getDescription() {
		return settingsManager.context.getString(descriptionId);
	}

	@Override
	public SettingCategory getCategory() {
		return category;
	}
	
	@Override
	public ISettingsManager.SettingType getType() {
		return type;
	}
	
	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public Object getValue() {
		return currentValue;
	}
	
	@Override
	public List<Object> getValuesList() {
		return new ArrayList<Object>();
	}
	
	@Override
	public String getKey() {
		return key;
	}

	@Override
	public void setValue(Object newValue) {
		checkValue(newValue);
		currentValue = newValue;
	}

	@Override
	public void setAndSaveValue(Object newValue) {
		setValue(newValue);
		settingsManager.writeFile();
	}
	
	@Override
	public void resetToDefault() {
		currentValue = defaultValue;
	}
	
	@Override
	public void resetToDefaultAndSave() {
		if (!defaultValue.equals(currentValue)) {
			currentValue = defaultValue;
			settingsManager.writeFile();
		}
	}

	@Override
	public void setDefaultValue(Object newDefaultValue) {
		if (!defaultValue.equals(newDefaultValue)) {
			if (currentValue.equals(defaultValue)) {
				checkValue(newDefaultValue);
				defaultValue = newDefaultValue;
				setAndSaveValue(newDefaultValue);
			} else {
				checkValue(newDefaultValue);
				defaultValue = newDefaultValue;
			}
		}
	}

	@Override
	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

	@Override
	public boolean isHidden() {
		return isHidden;
	}

	/**
	 * Types without a branch here, such as STRING_ENUM, pass unchecked. STRING values must be one
	 * or more ASCII letters or digits, so an empty string or one containing a space is rejected.
	 */
	protected void checkValue(Object newValue) {
		if (type == ISettingsManager.SettingType.INTEGER) {
			if (!(newValue instanceof Integer)) {
				throw new IllegalArgumentException("newValue must be Integer"); 
			}
		} else if (type == ISettingsManager.SettingType.FLOAT) {
			if (!(newValue instanceof Float)) {
				throw new IllegalArgumentException("newValue must be Float"); 
			}
		} else if (type == ISettingsManager.SettingType.STRING) {
			if (!(newValue instanceof String)) {
				throw new IllegalArgumentException("newValue must be String"); 
			}
			if (!((String) newValue).matches("[a-zA-Z0-9]+")) {
				throw new IllegalArgumentException("newValue contains illegal characters");
			}
		} else if (type == ISettingsManager.SettingType.BOOLEAN) {
			if (!(newValue instanceof Boolean)) {
				throw new IllegalArgumentException("newValue must be Boolean"); 
			}
		}
	}
	
	/**
	 * getID returns the constant name, e.g. "TRANSPORT", and the manager compares category IDs
	 * against that.
	 */
	enum SettingCategory implements ISettingsManager.ISettingCategory {
		GENERAL {
			@Override
			public String getName() {
				return PrintersManager.context.getString(R.string.advanced_category_general);
			}
		},
		DRIVER {
			@Override
			public String getName() {
				return PrintersManager.context.getString(R.string.advanced_category_driver);
			}
		},
		TRANSPORT {
			@Override
			public String getName() {
				return PrintersManager.context.getString(R.string.advanced_category_transport);
			}
		},
		SCAN {
			@Override
			public String getName() {
				return PrintersManager.context.getString(R.string.advanced_category_scan);
			}
		};

		@Override
		public String getID() {
			return toString();
		}
		
	}

}

/*
 * Declares the settings contract: typed getters by key, the `Category` grouping, the `SettingType`
 * kinds and the per-setting `Setting` interface. `SettingsManager` implements the outer interface,
 * and `BasicSetting` implements `Setting`.
 */
package app.common.settings;

import java.util.Collection;
import java.util.List;

public interface Settings2 {
	String getString(String key);
	int getInt(String key);
	long getLong(String key);
	void setBoolean(String key, boolean newValue);
	
	public interface Category {
		public String getId();
		public String getName();
	}
	
	/**
	 * `SettingsManager.save` writes these constant names as the type text in the file, and `load`
	 * matches them back exactly.
	 */
	public enum SettingType {
		INTEGER,
		STRING,
		FLOAT, 
		BOOLEAN,
		STRING_ENUM;
	}
	
	/**
	 * `getValue` is the committed value and `getEditedValue` the pending one. `updateValue` and
	 * `setValue` replace both, while `commit` and `commitSilently` copy the edited value into the
	 * committed one.
	 */
	public static interface Setting {
		public String getName();
		public String getKey();
		public String getDescription();
		public Category getCategory();
		public SettingType getType();
		public Object getValue();
		public List<Object> getValuesList();
		public Object getEditedValue();
		public void setDirty(boolean newValue);
		public boolean isDirty();
		
		public void updateValue(Object newValue);
		public void commit();
		public void commitSilently();
		public void setValue(Object newValue);
	}
	
	public Category[] getCategories();
	public Collection<Setting> getSettingsInCategory(String category);
	public void resetCategory(String category);
}

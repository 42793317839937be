package com.torrofen.printhandutils.settings;

import java.util.Collection;
import java.util.List;

/**
 * Contract for reading, writing and grouping the app's settings.
 */
public interface ISettingsManager {

    enum SettingType {
        INTEGER,
        STRING,
        FLOAT,
        BOOLEAN,
        STRING_ENUM
    }

    /**
     * A group of settings shown together; the id is what settings are filtered by.
     */
    interface ISettingCategory {
        String getID();

        String getName();
    }

    /**
     * A single setting; getValuesList lists the allowed values of STRING_ENUM settings and is empty
     * for the others.
     */
    interface ISetting {
        String getKey();

        ISettingCategory getCategory();

        SettingType getType();

        String getName();

        String getDescription();

        Object getValue();

        void setValue(Object value);

        void setAndSaveValue(Object value);

        Object getDefaultValue();

        void setDefaultValue(Object defaultVal);

        List<Object> getValuesList();

        void resetToDefault();

        void resetToDefaultAndSave();

        void setHidden(boolean isHidden);

        boolean isHidden();
    }

    Collection<ISetting> getSettings();

    ISettingCategory[] getCategories();

    Collection<ISetting> getSettings(String categoryID);

    int getIntValue(String key, int defaultValue);

    float getFloatValue(String key, float defaultValue);

    String getStringValue(String key, String defaultValue);

    boolean getBooleanValue(String key, boolean defaultValue);

    void resetAllValues();

    void resetValues(String categoryID);

    void setDefaultValue(String key, Object newDefaultValue);

    void setHidden(String key, boolean isHidden);
}

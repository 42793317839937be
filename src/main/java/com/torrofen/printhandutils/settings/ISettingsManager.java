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

    interface SettingGroup {
        String getId();

        String getTitle();
    }

    /**
     * A single setting; getOptions lists the allowed values, which is presumably for STRING_ENUM
     * settings.
     */
    interface Setting {
        String getKey();

        SettingGroup getGroup();

        SettingType getType();

        String getName();

        String getDescription();

        Object getValue();

        void setValue(Object value);

        void setBooleanValue(boolean value);

        Object getDefaultValue();

        void setDefaultValue(Object defaultVal);

        List<Object> getOptions();

        void reset();

        void save();

        boolean isReadOnly();
    }

    SettingGroup[] getCategories();

    Collection<ISettingsManager.Setting> getSettingsByGroup(String groupId);

    int getIntSetting(String id);

    String getStringSetting(String id);

    void saveBoolean(String key, boolean value );

    void removeSetting( String id);
}

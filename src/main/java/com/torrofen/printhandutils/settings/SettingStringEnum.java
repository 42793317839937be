/*
 * Restricts a STRING_ENUM setting to a fixed list of allowed strings. The same list is exposed as
 * the values list that SettingsManager checks file values against.
 */
package com.torrofen.printhandutils.settings;

import com.torrofen.printhandutils.settings.ISettingsManager.ISettingCategory;
import com.torrofen.printhandutils.settings.ISettingsManager.SettingType;

import java.util.List;

/**
 * Class for setting with String type and values from strict list. Implements type checking.
 *
 */
public class SettingStringEnum extends Setting {
    /**
     * Stored by reference, not copied, and handed back as is from getValuesList.
     */
    private List<String> values;

    public SettingStringEnum(String key, List<String> values, ISettingCategory category,
            int nameId, int descriptionId, Object defaultValue, SettingsManager settingsManager) {
        super(key, category, SettingType.STRING_ENUM, nameId, descriptionId, defaultValue, settingsManager);
        this.values = values;
    }

    @Override
    public List<Object> getValuesList() { // valuesList contains List<String>
        return (List<Object>)(List<?>)values;
    }

    @Override
    protected void checkValue(Object newValue) {
        // Adds nothing for STRING_ENUM, because the base check has no branch for that type, so the
        // checks below do the work.
        super.checkValue(newValue);
        if (!(newValue instanceof String)) {
            throw new IllegalArgumentException("newValue must be String");
        }
        // Membership uses equals: with values [low, high], the string mid is rejected.
        if (!values.contains(newValue)) {
            throw new IllegalArgumentException("newValue must be one of defined values");
        }
    }

}

/*
 * Holds one setting's key, category, type, string-resource ids, default value and current value,
 * and checks each assigned value against the declared type. Values go through checkValue before
 * they are stored. The save variants then ask the owning SettingsManager to rewrite its file,
 * while the plain variants change only memory. The name and description are looked up on each call
 * through the manager's resources. Changing the default carries the current value along only when
 * the two were equal.
 */
package com.torrofen.printhandutils.settings;

import com.torrofen.printhandutils.settings.ISettingsManager.ISetting;
import com.torrofen.printhandutils.settings.ISettingsManager.ISettingCategory;
import com.torrofen.printhandutils.settings.ISettingsManager.SettingType;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for one setting. Implements type checking.
 *
 */
public class Setting implements ISetting {
    protected String key;
    protected ISettingCategory category;
    protected SettingType type;
    protected int nameId, descriptionId;
    protected Object defaultValue;
    /**
     * Starts equal to the default, and the constructor never runs checkValue on that default. A
     * badly typed default is only rejected if it is later passed to setValue or setDefaultValue;
     * resetToDefault copies it unchecked.
     */
    protected Object currentValue;
    protected boolean isHidden = false;
    /**
     * Owning manager. Its resources resolve the name and description ids, and its writeFile saves
     * every setting it holds, not just this one.
     */
    protected SettingsManager settingsManager;

    public Setting(String key, ISettingCategory category, SettingType type,
            int nameId, int descriptionId, Object defaultValue, SettingsManager settingsManager) {
        this.key = key;
        this.category = category;
        this.type = type;
        this.nameId = nameId;
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        currentValue = defaultValue;
        this.settingsManager = settingsManager;
    }

    @Override
    public String getName() {
        return settingsManager.resources.getString(nameId);
    }

    @Override
    public String getDescription() {
        return settingsManager.resources.getString(descriptionId);
    }

    @Override
    public ISettingCategory getCategory() {
        return category;
    }

    @Override
    public SettingType getType() {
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
    public List<Object> getValuesList() { // only static settings (enum) have values list
        return new ArrayList<Object>();
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setValue(Object newValue) {
        // Throws IllegalArgumentException before the assignment, so a rejected value leaves
        // currentValue unchanged.
        checkValue(newValue);
        currentValue = newValue;
    }

    @Override
    public void setAndSaveValue(Object newValue) {
        setValue(newValue);
        // The write comes after setValue, so if checkValue throws, nothing is saved.
        settingsManager.writeFile();
    }

    @Override
    public void resetToDefault() {
        // Changes memory only; resetAllValues and resetValues write the file after calling this.
        currentValue = defaultValue;
    }

    @Override
    public void resetToDefaultAndSave() {
        // Skips the write when the value already equals the default; defaultValue must be non-null
        // here.
        if (!defaultValue.equals(currentValue)) {
            currentValue = defaultValue;
            settingsManager.writeFile();
        }
    }

    @Override
    public void setDefaultValue(Object newDefaultValue) {
        // Example: with default 5 and current 5, a new default of 7 moves the current value to 7
        // and writes the file. With current 3, only the default becomes 7 and nothing is saved.
        if (!defaultValue.equals(newDefaultValue)) {
            if (currentValue.equals(defaultValue)) {
                // Checked before assignment, so an invalid new default leaves both fields as they
                // were.
                checkValue(newDefaultValue);
                defaultValue = newDefaultValue;
                setAndSaveValue(newDefaultValue);
            }
            else {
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
     * Types with no branch here, such as STRING_ENUM, pass without any check; subclasses add their
     * own rules.
     */
    protected void checkValue(Object newValue) {
        if (type==SettingType.INTEGER) {
            if (!(newValue instanceof Integer)) {
                throw new IllegalArgumentException("newValue must be Integer");
            }
        }
        else if (type==SettingType.FLOAT) {
            if (!(newValue instanceof Float)) {
                throw new IllegalArgumentException("newValue must be Float");
            }
        }
        else if (type==SettingType.STRING) {
            if (!(newValue instanceof String)) {
                throw new IllegalArgumentException("newValue must be String");
            }
            // values are stored in XML file, so the characters allowed in strings are restricted
            if (!((String)newValue).matches("[a-zA-z0-9]+")) {
                throw new IllegalArgumentException("newValue contains illegal characters");
            }
        }
        else if (type==SettingType.BOOLEAN) {
            if (!(newValue instanceof Boolean)) {
                throw new IllegalArgumentException("newValue must be Boolean");
            }
        }
    }

}

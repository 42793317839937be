package com.torrofen.printhandutils.settings;

import android.content.res.Resources;

import com.torrofen.printhandutils.XmlUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class manages settings stored in an XML file.
 * <p> Each setting has value, name, description, category, default value and type.
 * Proper type checking is included.
 *
 */
public class SettingsManager implements ISettingsManager {
    private ISettingCategory[] categories;
    private static final String PARAMETERS = "parameters";
    private static final String PARAMETER = "parameter";
    private static final String TYPE = "type";
    private static final String VALUE = "value";
    private static final String KEY = "key";

    private Map<String, ISetting> settings;
    private String filePath;
    protected Resources resources;

    /**
     * Constructs a new settings manager.
     * @param filePath full path to the file parameters storage.
     * @param resources resources to access Strings.
     */
    public SettingsManager(String filePath, Resources resources, ISettingCategory[] categories) {
        this.filePath = filePath;
        this.resources = resources;
        this.categories = categories;
        settings = new LinkedHashMap<String, ISetting>();
    }

    /**
     * Adds dynamic (not static/enum) setting. Should be called before initialize().
     * @param key key of setting.
     * @param category category of setting.
     * @param type 'INTEGER', 'FLOAT', 'STRING' or 'BOOLEAN' enum.
     * @param nameId reference to string resource with name of setting.
     * @param descriptionId reference to string resource with description of setting.
     * @param defaultValue default and initial value for parameter. Should be Integer, Float, String or Boolean.
     */
    public void addSetting(String key, ISettingCategory category, SettingType type,
            int nameId, int descriptionId, Object defaultValue) {
        settings.put(key, new Setting(key, category, type, nameId, descriptionId, defaultValue, this));
    }

    /**
     * Add string setting with list of strings as values of setting(enum setting).
     * @param key key of setting.
     * @param category category of setting.
     * @param nameId reference to string resource with name of setting.
     * @param descriptionId reference to string resource with description of setting.
     * @param defaultValue default and initial value for parameter. Should be one of the values.
     */
    public void addSetting(String key, List<String> values, ISettingCategory category,
            int nameId, int descriptionId, Object defaultValue) {
        settings.put(key, new SettingStringEnum(key, values, category, nameId, descriptionId, defaultValue, this));
    }

    /**
     * Initialization. Should be called after added all settings.
     * Reads parameters from file. If file doesn't exists or incomplete, sets default values and saves to file.
     */
    public void initialize() {
        boolean isFileIncomplete = false;
        Set<String> keys = new HashSet<String>();
        Document document = null;
        NodeList elementsParameters = null;
        NodeList parametersList = null;

        File file = new File(filePath);
        try {
            document = XmlUtil.getDocument(file);
            elementsParameters = document.getElementsByTagName(PARAMETERS);
            int n = elementsParameters.getLength();
            // Exactly one parameters element is accepted; zero or several count as a damaged file.
            if (n==1) {
                parametersList = elementsParameters.item(0).getChildNodes();
                n = parametersList.getLength();
                for (int i=0; i<n; i++) {
                    if (parametersList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                        String key = XmlUtil.getFirstNodeValue(parametersList.item(i), KEY);
                        // An unknown key is skipped but still forces a rewrite, which drops it
                        // from the file.
                        if (!settings.containsKey(key)) {
                            isFileIncomplete = true;
                            continue;
                        }
                        String type = XmlUtil.getFirstNodeValue(parametersList.item(i), TYPE);
                        String value = XmlUtil.getFirstNodeValue(parametersList.item(i), VALUE);
                        if ("INTEGER".equals(type)) {
                            // A parse failure or a type not matching the declared setting throws
                            // and is caught below, so everything read so far is kept and the rest
                            // stays at defaults.
                            settings.get(key).setValue(Integer.parseInt(value));
                        }
                        else if ("FLOAT".equals(type)) {
                            settings.get(key).setValue(Float.parseFloat(value));
                        }
                        else if ("STRING".equals(type)) {
                            if (!value.matches("[a-zA-z0-9]+")) {
                                isFileIncomplete = true;
                                continue;
                            }
                            settings.get(key).setValue(value);
                        }
                        else if ("BOOLEAN".equals(type)) {
                            settings.get(key).setValue(Boolean.parseBoolean(value));
                        }
                        else if ("STRING_ENUM".equals(type)) {
                            ISetting setting = settings.get(key);
                            // The key was already confirmed present above, so this null branch is
                            // not reached.
                            if (setting==null) {// no setting for this key
                                isFileIncomplete = true;
                            }
                            else {
                                List<Object> valuesList = setting.getValuesList();
                                if (valuesList.contains(value)) {
                                    setting.setValue(value);
                                }
                                else { // value not from defined list
                                    isFileIncomplete = true;
                                    continue;
                                }
                            }
                        }
                        else {// unknown type
                            isFileIncomplete = true;
                            continue;
                        }
                        // Only keys whose value was actually applied count as present in the file.
                        keys.add(key);
                    }
                }
            }
            else {
                isFileIncomplete = true;
            }
        }
        catch (Exception e) {
            isFileIncomplete = true;
        }
        // A registered setting missing from the file forces a write, so newly added settings reach
        // the file with their defaults.
        for (String key : settings.keySet()) {
            if (!keys.contains(key)) {
                isFileIncomplete = true;
                break;
            }
        }
        if (isFileIncomplete) {
            writeFile();
        }
    }

    // implementation of interface
    @Override
    public Collection<ISetting> getSettings() {
        return settings.values();
    }

    @Override
    public ISettingCategory[] getCategories() {
        return categories;
    }

    @Override
    public Collection<ISetting> getSettings(String categoryID) {
        List<ISetting> res = new ArrayList<ISetting>();
        for (ISetting parameter : settings.values()) {
            if (categoryID.equals(parameter.getCategory().getID())) {
                res.add(parameter);
            }
        }
        // The list is a fresh snapshot; the settings themselves stay mutable.
        return Collections.unmodifiableList(res);
    }

    @Override
    public int getIntValue(String key, int defaultValue) {
        ISetting parameter = settings.get(key);
        // When the stored value equals the setting's own default, the caller's default is returned
        // instead, so the caller can override an unchanged default; a type mismatch or unknown key
        // also yields the caller's default.
        return parameter!=null && parameter.getType().equals(SettingType.INTEGER) && !parameter.getValue().equals(parameter.getDefaultValue()) ? 
                (Integer)parameter.getValue() : defaultValue;
    }

    @Override
    public float getFloatValue(String key, float defaultValue) {
        ISetting parameter = settings.get(key);
        return parameter!=null && parameter.getType().equals(SettingType.FLOAT) && !parameter.getValue().equals(parameter.getDefaultValue()) ? 
                (Float)parameter.getValue() : defaultValue;
    }

    @Override
    public String getStringValue(String key, String defaultValue) {
        ISetting parameter = settings.get(key);
        // STRING_ENUM is read through the same getter as STRING since both hold String values.
        return parameter!=null && ((parameter.getType().equals(SettingType.STRING) || parameter.getType().equals(SettingType.STRING_ENUM)) && 
                !parameter.getValue().equals(parameter.getDefaultValue())) ? 
                        (String)parameter.getValue() : defaultValue;
    }

    @Override
    public boolean getBooleanValue(String key, boolean defaultValue) {
        ISetting parameter = settings.get(key);
        return parameter!=null && parameter.getType().equals(SettingType.BOOLEAN) && !parameter.getValue().equals(parameter.getDefaultValue()) ? 
                (Boolean)parameter.getValue() : defaultValue;
    }

    @Override
    public void resetAllValues() {
        for (ISetting parameter : settings.values()) {
            parameter.resetToDefault();
        }
        writeFile();
    }

    @Override
    public void resetValues(String categoryID) {
        // Unlike getSettings(String), this compares from the category side, so a null category ID
        // throws here.
        for (ISetting parameter : settings.values()) {
            if (parameter.getCategory().getID().equals(categoryID)) {
                parameter.resetToDefault();
            }
        }
        writeFile();
    }

    @Override
    public void setDefaultValue(String key, Object newDefaultValue) {
        // Unknown keys are ignored silently rather than raising an error.
        if (settings.containsKey(key)) {
            ISetting parameter = settings.get(key);
            parameter.setDefaultValue(newDefaultValue);
        }
    }

    @Override
    public void setHidden(String key, boolean isHidden) {
        if (settings.containsKey(key)) {
            ISetting parameter = settings.get(key);
            parameter.setHidden(isHidden);
        }
    }

    /**
     * Rewrites the whole file from scratch in insertion order; a failure is only printed, so the
     * in-memory values and the file can differ afterwards.
     */
    protected void writeFile() {
        Element elementParameters, elementParameter;
        Document document;
        try {
            document = XmlUtil.newDocument();
            elementParameters = document.createElement(PARAMETERS);
            document.appendChild(elementParameters);
            for (ISetting parameter : settings.values()) {
                elementParameter = XmlUtil.appendElement(elementParameters, PARAMETER);
                XmlUtil.appendElement(elementParameter, KEY, parameter.getKey());
                XmlUtil.appendElement(elementParameter, TYPE, parameter.getType().toString());
                // Uses toString, which is the text initialize parses back with parseInt,
                // parseFloat and parseBoolean.
                XmlUtil.appendElement(elementParameter, VALUE, parameter.getValue().toString());
            }
            XmlUtil.writeDocument(document, new File(filePath));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}

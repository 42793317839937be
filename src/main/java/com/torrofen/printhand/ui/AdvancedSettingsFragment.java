/*
 * Shows the settings of one category as a list and lets the user change each one in a dialog. The
 * settings come from the printer manager's advanced settings, or from the app settings manager
 * when the first has none, and only those whose isDirty() is false are listed. Tapping a row opens
 * a dialog: boolean and string-enum settings get a pick list that applies the choice at once, and
 * other types get a text field parsed by type when OK is pressed. After any change or reset the
 * row adapter is refreshed, and a row's value is shown in bold when it differs from the setting's
 * edited value.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.ParameterValueView;
import com.torrofen.printservice.PrintersManager;
import app.common.settings.Settings2.Setting;
import app.common.settings.Settings2.SettingType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AdvancedSettingsFragment extends SettingsPageFragment {

    private String categoryId;
    private BaseAdapter adapter;
    private LayoutInflater layoutInflater;

    /**
     * The category id is stored in the arguments under "categoryID", which is the key onCreateView
     * reads back, so pages should be built through this method.
     */
    public static AdvancedSettingsFragment createPage(String categoryId) {

        AdvancedSettingsFragment page = new AdvancedSettingsFragment();
        
        Bundle bundle = new Bundle();
        bundle.putString("categoryID", categoryId);
        page.setArguments(bundle);

        return page;
    }
    
    /**
     * Returns null until onCreateView has run, since the field is only assigned there.
     */
    public String getCategoryId() {
        return categoryId;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_settings_details_advanced_details,
                container, false);

        final String category = getArguments().getString("categoryID");
        categoryId = category;
        
        // The printer manager's advanced settings take precedence, and the app settings manager is
        // asked only when the first returns null or an empty collection.
        Collection<Setting> settings = PrintersManager.getAdvancedSettings().getSettingsInCategory(category);
        if (settings == null || settings.isEmpty()) {
            settings = PrintHand.getSettingsManager().getSettingsInCategory(category);
        }
        
        final List<Setting> visible = new ArrayList<Setting>();
        
        // The filter runs once per view creation, so a setting that turns dirty later stays listed
        // until the view is rebuilt.
        for (Setting s : settings) {
            if (!s.isDirty()) {
                visible.add(s);
            }
        }
        
        ListView parametersListView = (ListView) root.findViewById(R.id.parameters_list);
        // The adapter and the click listener share the same list, so a clicked position maps
        // straight to the setting shown in that row.
        adapter = new ParameterAdapter(visible);
        parametersListView.setAdapter(adapter);
        parametersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showParameterDialog(visible.get(position));
            }
            
        });
        // The empty-message view is shown in place of the list when no setting passed the filter.
        parametersListView.setEmptyView(root.findViewById(R.id.parameters_list_empty_message));

        Button buttonResetSettings = (Button) root.findViewById(R.id.reset_settings);
        buttonResetSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both stores are reset whichever one supplied the list, and the refresh redraws
                // every row from the settings' current values.
                PrintersManager.getAdvancedSettings().resetCategory(category);
                PrintHand.getSettingsManager().resetCategory(category);
                adapter.notifyDataSetChanged();
            }
            
        });
        
        // Kept for ParameterAdapter.getView, which inflates its rows with it.
        layoutInflater = inflater;
        
        return root;
    }

    private void showParameterDialog(final Setting setting) {
        LayoutInflater li = getActivity().getLayoutInflater();
        View vg = li.inflate(R.layout.dialog_advanced_setting, null);
        
        ((TextView) vg.findViewById(R.id.setting_description)).setText(setting.getDescription());
        
        // Only these two types get a pick list; every other type falls through to the text field
        // below.
        if (setting.getType() == SettingType.BOOLEAN || setting.getType() == SettingType.STRING_ENUM) {
            
            final BaseAdapter adapter;
            
            if (setting.getType() == SettingType.BOOLEAN) {
                // getValue is cast to Boolean and unboxed, so BooleanValueAdapter marks the false
                // or true row as selected.
                adapter = new BooleanValueAdapter(getActivity(), (Boolean) setting.getValue());
            } else {
                adapter = new StringListAdapter(getActivity(), (List) setting.getValuesList(), (String) setting.getValue());
            }
            
            vg.findViewById(R.id.settings_separator).setVisibility(View.VISIBLE);
            ListView settingsList = (ListView) vg.findViewById(R.id.settings_list);
            settingsList.setVisibility(View.VISIBLE);

            settingsList.setAdapter(adapter);

            // The dialog has no buttons, so tapping an item is the way to choose, and the back key
            // closes it without a change.
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(setting.getName())
            .setView(vg)
            .create();

            settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // getItem yields a Boolean (position 0 is false, 1 is true) or the chosen
                    // string; if updateValue rejects it, a toast is shown and the dialog stays
                    // open.
                    try {
						setting.updateValue(adapter.getItem(position));
					} catch (IllegalArgumentException e) {
                        Toast.makeText(getActivity(), R.string.settings_advanced_toast_parse_error, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The outer field is named explicitly because the local pick-list adapter
                    // shadows it.
                    AdvancedSettingsFragment.this.adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
                
            });
            
            dialog.show();
            
        } else {
            final EditText value = (EditText) vg.findViewById(R.id.setting_value);
            value.setVisibility(View.VISIBLE);

            // INTEGER allows digits only and FLOAT adds a decimal point; other types keep the
            // layout's input type.
            if (setting.getType() == SettingType.INTEGER) {
                value.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (setting.getType() == SettingType.FLOAT) {
                value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            
            // The field is pre-filled only when the value differs from the edited value, and the
            // hint always shows the edited value; for example edited 300 and value 600 gives text
            // "600" with hint "300", while both 300 gives an empty field with hint "300".
            if (!setting.getEditedValue().equals(setting.getValue())) {
                value.setText(setting.getValue().toString());
                value.setSelection(value.getText().length());
            }
            
            value.setHint(setting.getEditedValue().toString());

            DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Object newValue = value.getText().toString();
                    
                    // An empty field calls commit() instead of parsing anything.
                    if ("".equals(newValue)) {
                        setting.commit();
                    } else {
                        try {
                            // NumberFormatException extends IllegalArgumentException, so bad
                            // numbers land in the catch below; for example "12.5" for an INTEGER
                            // setting shows the parse-error toast.
                            switch (setting.getType()) {
                            case FLOAT:
                                newValue = Float.parseFloat((String) newValue);
                                break;
                            case INTEGER:
                                newValue = Integer.parseInt((String) newValue);
                                break;
                            case STRING:
                                // The whole string must match the pattern, so text with a space,
                                // such as "a b", is rejected.
                                if (!((String) newValue).matches("[a-zA-z0-9]+")) {
                                    throw new IllegalArgumentException();
                                }
                                break;
                            default:
                                // Types not listed here are passed to updateValue as null.
                                newValue = null;
                                break;
                            }
    
                            setting.updateValue(newValue);
                        } catch (IllegalArgumentException e) {

                            Toast.makeText(getActivity(), R.string.settings_advanced_toast_parse_error, Toast.LENGTH_LONG).show();
                            
                            // Returning skips the row refresh; the dialog still closes because it
                            // is an AlertDialog button.
                            return;
                        }
                    }
                    
                    AdvancedSettingsFragment.this.adapter.notifyDataSetChanged();
                }
            };

            // Cancel has no listener and only closes the dialog, leaving the setting untouched.
            new AlertDialog.Builder(getActivity())
                .setTitle(setting.getName())
                .setView(vg)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_ok, l)
                .show();
            
        }

    }
    
    /**
     * Rows for the filtered settings; the item id is just the position.
     */
    class ParameterAdapter extends BaseAdapter {

        List<Setting> parameters;
        
        public ParameterAdapter(List<Setting> parameters) {
            this.parameters = parameters;
        }

        @Override
        public int getCount() {
            return parameters.size();
        }

        @Override
        public Setting getItem(int position) {
            return parameters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // The background is picked from PrintHand.darkTheme only when a row is first
                // inflated, so recycled rows keep the one they were created with.
                view = layoutInflater.inflate(R.layout.row_parameter_item, parent, false);
                view.setBackgroundDrawable(
                        getResources().getDrawable(
                                PrintHand.darkTheme ? R.drawable.dashboard_button_bg_dark : R.drawable.dashboard_button_bg
                        )
                );
                view.setMinimumHeight((int) getResources().getDimension(R.dimen.simple_list_item_height));
            }
            
            Setting setting = parameters.get(position);
            ((TextView) view.findViewById(R.id.parameter_name)).setText(setting.getName());
            ((TextView) view.findViewById(R.id.parameter_description)).setText(setting.getDescription());
            TextView value = (TextView) view.findViewById(R.id.parameter_value);
            value.setText(setting.getValue().toString());
            
            // Bold marks a value that differs from the edited value, matching the pre-fill rule in
            // showParameterDialog.
            if (setting.getValue().equals(setting.getEditedValue())) {
                value.setTypeface(null, Typeface.NORMAL);
            } else {
                value.setTypeface(null, Typeface.BOLD);
            }
            return view;
        }
        
    }
    
    /**
     * Always two rows, false at position 0 and true at position 1, with the row equal to checked
     * drawn as selected.
     */
    public class BooleanValueAdapter extends BaseAdapter {

        private Context context;
        private boolean checked;

        public BooleanValueAdapter(Context context, boolean checked) {
            this.context = context;
            this.checked = checked;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return position > 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean value = position > 0;

            ParameterValueView view;
            if (convertView == null) {
                view = new ParameterValueView(context, Boolean.toString(value), value == checked);
            } else {
                // Recycled views are assumed to be ParameterValueView, since getView creates only
                // that type.
                view = (ParameterValueView)convertView;
                view.setName(Boolean.toString(value));
                view.setChecked(value == checked);
            }
            return view;
        }
    }
    
    /**
     * One row per string in values; the row equal to selectedValue is drawn as selected.
     */
    public class StringListAdapter extends BaseAdapter {

        private Context context;
        private List<String> values;
        private String selectedValue;

        public StringListAdapter(Context context, List<String> values, String selectedValue) {
            this.context = context;
            this.values = values;
            this.selectedValue = selectedValue;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String value = values.get(position);

            ParameterValueView view;
            if (convertView == null) {
                view = new ParameterValueView(context, value, value.equals(selectedValue));
            } else {
                view = (ParameterValueView)convertView;
                view.setName(value);
                view.setChecked(value.equals(selectedValue));
            }
            return view;
        }
    }

    
}

/*
 * Shows the visible settings of one category as a list and edits them in dialogs. onCreateView
 * takes the settings from the print service manager, falls back to the app manager when that
 * category has none there, and feeds them to ParametersListAdapter. Tapping a row calls
 * showDialog, which offers a choice list for boolean and string-enum settings or a text field for
 * the rest. Every successful save refreshes the rows through the shared adapter field, and the
 * reset button resets the category in both managers.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.OptionValueView;
import com.torrofen.printhandutils.settings.ISettingsManager.ISetting;
import com.torrofen.printhandutils.settings.ISettingsManager.SettingType;
import com.torrofen.printservice.PrintersManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FragmentSettingsDetailsAdvancedDetails extends FragmentSettingsDetails {

    /**
     * Set in onCreateView from the "categoryID" argument and null before that; the dashboard reads
     * it through getCurrentCategoryID.
     */
    private String mCurrentCategoryID;

    /**
     * Kept so ParametersListAdapter can inflate rows.
     */
    private LayoutInflater mInflater;

    /**
     * Row adapter; the dialogs and the reset button call notifyDataSetChanged on it after values
     * change.
     */
    private BaseAdapter adapter;

    public static FragmentSettingsDetailsAdvancedDetails newInstance(String categoryID) {
        FragmentSettingsDetailsAdvancedDetails f = new FragmentSettingsDetailsAdvancedDetails();

        Bundle args = new Bundle();
        args.putString("categoryID", categoryID);
        f.setArguments(args);

        return f;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_settings_details_advanced_details, container, false);

        final String categoryID = getArguments().getString("categoryID");
        mCurrentCategoryID = categoryID;

        Collection<ISetting> settingsCollection = PrintersManager.getSettingsManager().getSettings(categoryID);
        // The fallback applies when the print service manager returns null or an empty collection
        // for this ID.
        if (settingsCollection == null || settingsCollection.isEmpty()) {
            settingsCollection = PrintHand.getSettingsManager().getSettings(categoryID);
        }

        final List<ISetting> settings = new ArrayList<ISetting>();

        // Hidden settings are dropped, so list positions index into settings, not into the full
        // collection.
        for (ISetting setting : settingsCollection) {
            if (!setting.isHidden()) {
                settings.add(setting);
            }
        }

        ListView parametersList = (ListView) root.findViewById(R.id.parameters_list);
        adapter = new ParametersListAdapter(settings);
        parametersList.setAdapter(adapter);
        parametersList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDialog(settings.get(position));

            }
        });
        parametersList.setEmptyView(root.findViewById(R.id.parameters_list_empty_message));
        
        
        
        Button buttonReset = (Button) root.findViewById(R.id.reset_settings);
        buttonReset.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The category is reset in both managers because its list may have come from
				// either one.
				PrintersManager.getSettingsManager().resetValues(categoryID);
				PrintHand.getSettingsManager().resetValues(categoryID);
				
				adapter.notifyDataSetChanged();
			}
        	
        });
        
        

        mInflater = inflater;

        return root;
    }
    
    
    /**
     * Choice types save on tap and then close; text types save on OK. In both, a parse failure
     * shows a toast and leaves the stored value unchanged.
     */
    private void showDialog(final ISetting parameter) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_advanced_setting, null);
        
    	TextView description = (TextView) view.findViewById(R.id.setting_description);
    	description.setText(parameter.getDescription());

    	if(parameter.getType() == SettingType.BOOLEAN || parameter.getType() == SettingType.STRING_ENUM){
    		BaseAdapter valuesAdapter;
    		// BOOLEAN gets a fixed false/true list; STRING_ENUM lists the setting's allowed values
    		// with the current one checked.
    		if(parameter.getType() == SettingType.BOOLEAN){
    			valuesAdapter = new BooleanAdapter(getActivity(), (Boolean)parameter.getValue());
    		} else {
    			valuesAdapter = new StringEnumAdapter(getActivity(), (List<String>)parameter.getValuesList(), (String)parameter.getValue());
    		}
		
    		View separator = (View) view.findViewById(R.id.settings_separator);
    		separator.setVisibility(View.VISIBLE);
    		
    		ListView list = (ListView) view.findViewById(R.id.settings_list);
    		list.setVisibility(View.VISIBLE);
    		list.setAdapter(valuesAdapter);
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 		
    		final AlertDialog alertDialog = builder.setTitle(parameter.getName()).setView(view).create();
    		
    		// Final alias of valuesAdapter for the listener; the row adapter is reached through
    		// the outer instance instead.
    		final BaseAdapter adapter = valuesAdapter;
    		
    		list.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// If the value is rejected with IllegalArgumentException, the toast shows
						// and return skips dismiss, so the dialog stays open for another choice.
						parameter.setAndSaveValue(adapter.getItem(position));
					} catch (IllegalArgumentException e) {
						Toast.makeText(getActivity(), R.string.settings_advanced_toast_parse_error, Toast.LENGTH_LONG).show();
						return;
					}
    				FragmentSettingsDetailsAdvancedDetails.this.adapter.notifyDataSetChanged();
					alertDialog.dismiss();	
				}    			
    		});
    		
    		alertDialog.show();
    		
    	} else {
	    	
	    	final EditText input = (EditText) view.findViewById(R.id.setting_value);
	    	input.setVisibility(View.VISIBLE);
	    	
	    	// INTEGER and FLOAT get numeric keyboards, with FLOAT also allowing a decimal point;
	    	// other types keep the layout's input type.
	    	if(parameter.getType() == SettingType.INTEGER){
	    		input.setInputType(InputType.TYPE_CLASS_NUMBER);
	    	} else if(parameter.getType() == SettingType.FLOAT){
	    		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	    	}
	    	
	    	// The field is prefilled only when the value differs from the default; otherwise it
	    	// stays empty and the hint shows the default. Example: with default 300 and value 300
	    	// the field is empty with hint "300"; with value 600 it shows "600" and the cursor
	    	// sits at the end.
	    	if(!parameter.getDefaultValue().equals(parameter.getValue())){
		    	input.setText(parameter.getValue().toString());
		    	input.setSelection(input.getText().length());
	    	}
	    	input.setHint(parameter.getDefaultValue().toString());
	    	
	    	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
	        	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String stringValue = input.getText().toString();
					
					// An empty field resets the setting to its default instead of being parsed, so
					// clearing the text and pressing OK restores the default.
					if("".equals(stringValue)) {
						parameter.resetToDefaultAndSave();
					} else{
						try{
							Object newValue = null;
							switch (parameter.getType()) {
							case FLOAT:
								// NumberFormatException from parseFloat and parseInt is an
								// IllegalArgumentException, so bad numbers reach the toast below.
								// Example: "1.5" for an INTEGER setting fails in parseInt.
								newValue = Float.parseFloat(stringValue);
								break;
							case INTEGER:
								newValue = Integer.parseInt(stringValue);
								break;
							case STRING:
							    // STRING input that fails the pattern is rejected through the same
							    // catch as a bad number.
							    if (!stringValue.matches("[a-zA-z0-9]+")) {
							        throw new IllegalArgumentException();
                                }

								newValue = stringValue;
								break;
							default:
								break;
							}
							parameter.setAndSaveValue(newValue);
						} catch(IllegalArgumentException e) {
							Toast.makeText(FragmentSettingsDetailsAdvancedDetails.this.getActivity(), R.string.settings_advanced_toast_parse_error, Toast.LENGTH_LONG).show();
							return;
						}
					}
					// Reached only after a reset or a successful save.
					FragmentSettingsDetailsAdvancedDetails.this.adapter.notifyDataSetChanged();
				}
			};
		
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        
	        // Cancel has no listener, so it only closes the dialog.
	        builder
			.setTitle(parameter.getName())
			.setView(view)
			.setNegativeButton(R.string.button_cancel, null)
			.setPositiveButton(R.string.button_ok, onClickListener)
			.show();
     	}
    }    
    
    
    /**
     * Choice list for STRING_ENUM settings; getItem returns the string itself, which is saved as
     * the new value.
     */
    public class StringEnumAdapter extends BaseAdapter {

        private Context mContext;
        private String mCurrent;
    	private List<String> mItems;

        public StringEnumAdapter(Context c, List<String> list, String current) {
            mContext = c;
            mItems = list;
            mCurrent = current;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	final String paper = mItems.get(position);
            
            OptionValueView v;
            if (convertView == null) {
            	v = new OptionValueView(mContext, paper, paper.equals(mCurrent));
            } else {
                v = (OptionValueView) convertView;
                v.setName(paper);
                v.setChecked(paper.equals(mCurrent));
            }
            
            return v;
        }
    }
   
    /**
     * Two rows: position 0 is false and position 1 is true. getItem returns that Boolean, and the
     * row equal to the current value is checked.
     */
    public class BooleanAdapter extends BaseAdapter {

        private Context mContext;
        private boolean mCurrent;

        public BooleanAdapter(Context c, boolean current) {
            mContext = c;
            mCurrent = current;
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
        	
        	final boolean value = position > 0;
            
            OptionValueView v;
            if (convertView == null) {
            	v = new OptionValueView(mContext, Boolean.toString(value), value == mCurrent);
            } else {
                v = (OptionValueView) convertView;
                v.setName(Boolean.toString(value));
                v.setChecked(value == mCurrent);
            }
            
            return v;
        }

    }
    
    /**
     * Rows for the category's visible settings, each showing name, description and current value.
     */
    class ParametersListAdapter extends BaseAdapter{

    	List<ISetting> setting;
    	
    	public ParametersListAdapter(List<ISetting> setting) {
    		this.setting = setting;
		}
    	
		@Override
		public int getCount() {
			return setting.size();
		}

		@Override
		public ISetting getItem(int position) {
			return setting.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Background and minimum height are set only when a row is inflated, and recycled rows
			// keep them; the dark drawable is used when PrintHand.isBlackTheme is set.
			if (convertView == null) {
                LayoutInflater inflater = mInflater;
                convertView = inflater.inflate(R.layout.row_parameter_item, parent, false);
                convertView.setBackgroundDrawable(getResources().getDrawable(PrintHand.isBlackTheme ? 
                        R.drawable.dashboard_button_bg_dark : R.drawable.dashboard_button_bg));
                convertView.setMinimumHeight((int)getResources().getDimension(R.dimen.simple_list_item_height));
            }
			
			ISetting parameter = setting.get(position);
			
			TextView nameView = (TextView) convertView.findViewById(R.id.parameter_name);
			nameView.setText(parameter.getName());
			
			TextView descriptionView = (TextView) convertView.findViewById(R.id.parameter_description);
			descriptionView.setText(parameter.getDescription());
			
			TextView valueView = (TextView) convertView.findViewById(R.id.parameter_value);
			valueView.setText(parameter.getValue().toString());
			// A value equal to its default is drawn in normal weight and a changed value in bold,
			// so a row turns bold after a change until it is reset.
			if(parameter.getValue().equals(parameter.getDefaultValue())){
				valueView.setTypeface(null, Typeface.NORMAL);
			} else {
				valueView.setTypeface(null, Typeface.BOLD);
			}
			
			return convertView;
		}
    	
    }

    /**
     * The dashboard compares this with a requested ID to decide whether to replace the fragment.
     */
    public String getCurrentCategoryID() {
        return mCurrentCategoryID;
    }
}

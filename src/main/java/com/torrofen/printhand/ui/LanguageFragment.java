/*
 * Shows the languages from the languages resource array as a checklist and restarts the app in the
 * one picked. Each row shows the language's own name, with a script suffix for the two Chinese
 * variants, and is checked when it matches the current configuration locale. A pick is written to
 * the "locale" preference, applied through PrintHand.setLocale, and the main activity is started
 * again with the "recreate" action.
 */
package com.torrofen.printhand.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.premium.R;
import com.torrofen.printhand.ui.widget.ParameterValueView2;

import java.util.Locale;

   public class LanguageFragment extends SettingsPageFragment{
   
    private ListView listView;
    private LanguageAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout's root is the ListView itself, so it is cast and kept directly.
		ListView view = (ListView) inflater.inflate(R.layout.fragment_settings_details_language, null);
		this.listView = view;
	    	    	
		return view;
	}
	
	 @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        Application ctx = getActivity().getApplication();
	        String[] languags = getResources().getStringArray(R.array.languages);
	        // The current locale is captured once; rows are marked against it until the fragment
	        // is rebuilt.
	        adapter = new LanguageAdapter(ctx, languags, getResources().getConfiguration().locale);
	        listView.setAdapter(adapter);
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					applyLocale(adapter.getItem(position));
				}
	        });
	    }  
	    
		public class LanguageAdapter extends BaseAdapter{

	    	private Context context;
	    	private String[] languages;
	    	private Locale currentLocale;
	    	
	    	public LanguageAdapter(Context context, String[] languages, Locale currentLocale){
	    		this.context = context;
	    		this.languages = languages;
	    		this.currentLocale = currentLocale;
	    	}
	    	
	    	@Override
			public int getCount() {
				return languages.length;
			}

			@Override
			public String getItem(int position) {
				return languages[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent)  {
				String locale = languages[position];
				// Codes starting with "zh" and ending in "TW" use the traditional Chinese locale;
				// any other code is turned into a Locale and named in its own language.
				Locale locale2 = (locale.startsWith("zh")&&locale.endsWith("TW"))?Locale.TRADITIONAL_CHINESE:new Locale(locale);
				String locale_name = locale2.getDisplayLanguage(locale2);
				// Both Chinese entries share a language name, so a suffix tells traditional from
				// simplified.
				if (locale.startsWith("zh")){
					if (locale.endsWith("TW")){
						locale_name+="(\u7e41\u9ad4)";
					}else{
						locale_name+="(\u7b80\u4f53)";
					}
				}
				boolean checked = false;
				// When the current locale is exactly traditional Chinese, only the TW row is
				// checked; any other Chinese locale checks the non-TW row. Other rows compare
				// language codes only, so "en" is checked under en_US.
				if (locale.startsWith("zh")){
					if (currentLocale.equals(Locale.TRADITIONAL_CHINESE)){
						checked = locale.endsWith("TW");
					}else{
						if ((currentLocale.getLanguage().equals("zh"))&&(!locale.endsWith("TW")))
							checked = true;
					}
				}else{
					checked = locale2.getLanguage().equals(currentLocale.getLanguage());
				}
				
				ParameterValueView2 view;
				if (convertView == null) {
					view = new ParameterValueView2(context,locale_name,checked);
		        } else {
		        	view = (ParameterValueView2) convertView;
		        	view.setName(locale_name);		        	
		        	view.setChecked(checked);
		        }
		        return view;
			}
	    }
	    
	    private void applyLocale(String locale) {
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	        // commit writes synchronously, so the stored locale is on disk before this activity
	        // finishes and the main activity starts.
	        prefs.edit().putString("locale", locale).commit();
	        PrintHand.setLocale(locale);
	        
	        getActivity().finish();
	        
	        Intent intent = new Intent(getActivity(), ActivityMain.class);
	        intent.setAction("recreate");
	        startActivity(intent);
	    }
	   
}

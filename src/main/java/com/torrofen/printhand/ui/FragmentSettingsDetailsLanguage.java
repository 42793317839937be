/*
 * Lists the language codes from R.array.languages, showing each in its own language and checking
 * the current one. Tapping a row stores the code under "locale" in the default preferences and
 * applies it through PrintHand.setLocale. It then finishes the activity. Company.isUsst() decides
 * between showing a toast and restarting ActivityMain with the action "recreate".
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.SettingValueView;
import com.torrofen.printhand.util.Company;

import java.util.Locale;

public class FragmentSettingsDetailsLanguage extends FragmentSettingsDetails {

	private ListView root;
	private LanguageAdapter languageAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = (ListView) inflater.inflate(R.layout.fragment_settings_details_language, null);
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Context context = getActivity().getApplication();
        String[] supportedLocales = getResources().getStringArray(R.array.languages);
		
        // The current locale is captured once, so the check marks reflect the locale at creation
        // time.
        languageAdapter = new LanguageAdapter(context, supportedLocales, getResources().getConfiguration().locale);
		root.setAdapter(languageAdapter);
								
		root.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setLocale(languageAdapter.getItem(position));
			}
		});
	}
	
	/**
	 * Adapts the array of language codes; each row is a SettingValueView holding the display name
	 * and a check state.
	 */
	public class LanguageAdapter extends BaseAdapter {

		private Context mContext;
		private String mItems[];
		private Locale mCurrent;

		public LanguageAdapter(Context context, String items[], Locale current) {
			mContext = context;
			mItems = items;
			mCurrent = current;
		}

		public int getCount() {
			return mItems.length;
		}

		public String getItem(int position) {
			return mItems[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			String language = mItems[position];

			Locale locale;
			// A code that starts with "zh" and ends with "TW" maps to Locale.TRADITIONAL_CHINESE.
			// Any other code becomes a locale with only a language, and getDisplayLanguage(locale)
			// names it in that language.
			if (language.startsWith("zh") && language.endsWith("TW")) {
				locale = Locale.TRADITIONAL_CHINESE;
			} else {
				locale = new Locale(language);
			}
			String parameterValue = locale.getDisplayLanguage(locale);
			// Both Chinese entries share the same display language, so a script suffix is appended
			// to tell them apart.
			if (language.startsWith("zh")) {
				if (language.endsWith("TW")) {
					parameterValue = parameterValue + "(繁體)";
				} else {
					parameterValue = parameterValue + "(简体)";
				}
			}

			boolean checked;
			// When the current locale is Traditional Chinese, only the TW entry is checked. Any
			// other Chinese current locale checks the non-TW entries. Other languages compare the
			// language part only, so region differences are ignored.
			if (language.startsWith("zh")) {
				if (mCurrent.equals(Locale.TRADITIONAL_CHINESE)) {
					checked = language.endsWith("TW");
				} else if (mCurrent.getLanguage().equals("zh") && !language.endsWith("TW")) {
					checked = true;
				} else {
					checked = false;
				}
			} else {
				checked = locale.getLanguage().equals(mCurrent.getLanguage());
			}

			SettingValueView v;

			// Recycled rows are updated in place instead of creating a new view.
			if (convertView == null) {

				v = new SettingValueView(mContext, parameterValue, checked);

			} else {

				v = (SettingValueView) convertView;

				v.setName(parameterValue);
				v.setChecked(checked);
			}
			return v;
		}
	}
	
	private void setLocale(String locale) {
		// The code is committed synchronously before the activity finishes, so the choice is
		// already saved when the app restarts.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("locale", locale).commit();    		
		PrintHand.setLocale(locale);
		
		getActivity().finish();
		if (Company.isUsst()) {
			Toast.makeText(getActivity().getApplicationContext(), R.string.toast_settings_language_changed, Toast.LENGTH_LONG).show();
		} else {
			// The "recreate" action restarts ActivityMain so it picks up the new locale.
			Intent intent = new Intent(getActivity(), ActivityMain.class);
			intent.setAction("recreate");
			startActivity(intent);
		}
	}
}

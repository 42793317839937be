/*
 * Lists the theme names from R.array.themes with the current one checked, and switches theme when
 * another is tapped. The chosen list index is saved under THEME_KEY in the default shared
 * preferences and copied into PrintHand.currentTheme and isBlackTheme. The code treats index 1 as
 * THEME_DARK. The activity is then finished. Under Company.isUsst() a toast is shown; otherwise
 * ActivityMain is started with action "recreate".
 */
package com.torrofen.printhand.ui;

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
import android.widget.Toast;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.dev.R;
import com.torrofen.printhand.ui.widget.SettingValueView;
import com.torrofen.printhand.util.Company;

public class FragmentSettingsDetailsTheme extends FragmentSettingsDetails {
	
	public static final int THEME_LIGHT = 0;
	public static final int THEME_DARK = 1;
	
	public static final String THEME_KEY = "theme";
	
	private ListView root;
	private SharedPreferences prefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflating with a null parent means the root's layout parameters from XML are not
		// applied.
		root = (ListView) inflater.inflate(R.layout.fragment_settings_details_theme, null);
		
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Context context = getActivity().getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context); 
		
		// PrintHand.currentTheme is used as an index into the array, so it must be within its
		// bounds.
		ThemeValueAdapter themesAdapter = new ThemeValueAdapter(context, getResources().getStringArray(R.array.themes), PrintHand.currentTheme);
		
		root.setAdapter(themesAdapter);
		root.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the theme already in use does nothing.
				if (position != PrintHand.currentTheme) {
					setTheme(position);
				}
			}
		});
	}
	
	private void setTheme(int theme) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(THEME_KEY, theme);
		// commit writes synchronously, so the new value is stored before the activity finishes and
		// restarts.
		edit.commit();
		PrintHand.currentTheme = theme;
		PrintHand.isBlackTheme = theme == THEME_DARK;
		getActivity().finish();
		// In this branch no activity is started, and the toast uses the application context
		// because the activity is finishing.
		if (Company.isUsst()) {
			Toast.makeText(getActivity().getApplicationContext(), R.string.toast_settings_theme_changed, Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(getActivity(), ActivityMain.class);
			intent.setAction("recreate");
			startActivity(intent);
		}
	}
	
	public class ThemeValueAdapter extends BaseAdapter {

		private Context mContext;
		private String[] mItems;
		private String mCurrent;

		public ThemeValueAdapter(Context context, String[] items,
									int current) {
			mContext = context;
			mItems = items;
			// The current theme is kept as its display name, and getView compares by text.
			// Duplicate names in the array would therefore all show as checked.
			mCurrent = mItems[current];
		}

		public int getCount() {
			return mItems.length;
		}

		public Object getItem(int position) {
			return mItems[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			String parameterValue = mItems[position];
			SettingValueView v;
			// Recycled views are updated in place instead of being rebuilt.
			if (convertView == null) {
				v = new SettingValueView(mContext, parameterValue, parameterValue.equals(mCurrent));
			} else {
				v = (SettingValueView) convertView;
				v.setName(parameterValue);
				v.setChecked(parameterValue.equals(mCurrent));
			}
			
			return v;
		}

	}
}

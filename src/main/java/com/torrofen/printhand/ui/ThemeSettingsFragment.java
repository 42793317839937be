/*
 * Shows the theme names from a resource array as a checkable list and switches the app theme when
 * a different one is picked. The choice is stored under the "theme" preference and copied into
 * PrintHand's static fields. The activity is then finished and ActivityMain is started with the
 * "recreate" action.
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

public class ThemeSettingsFragment extends SettingsPageFragment {
	
	private ListView themeList;
	private SharedPreferences prefs;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Application app = getActivity().getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);

		ThemeListAdapter adapter = new ThemeListAdapter(app,
				getResources().getStringArray(R.array.themes),
				PrintHand.theme);
		
		themeList.setAdapter(adapter);
		
		themeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Picking the theme already in use does nothing, which avoids a restart.
				if (position == PrintHand.theme) {
					return;
				}
				applyTheme(position);
			}
		});
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		themeList = (ListView) inflater.inflate(R.layout.fragment_settings_details_theme, null);
		return themeList;
	}
	
	/**
	 * The list position itself is saved as the theme index, so the result depends on the order of
	 * R.array.themes.
	 */
	private void applyTheme(int theme) {
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("theme", theme);
		editor.apply();
		
		PrintHand.theme = theme;
		// Theme index 1 sets the dark flags; all other indices clear them.
		PrintHand.isBlackTheme = PrintHand.darkTheme = theme == 1;
		
		// Finishing the activity and starting ActivityMain rebuilds the screen after the static
		// theme fields have been updated.
		getActivity().finish();
		Intent intent = new Intent(getActivity(), ActivityMain.class);
		intent.setAction("recreate");
		startActivity(intent);
		
	}
	
	public class ThemeListAdapter extends BaseAdapter {
		
		private String[] themes;
		private String currentTheme;
		
		private Context context;
		
		public ThemeListAdapter(Context context, String[] themes, int current) {
			this.context = context;
			this.themes = themes;
			// The current theme is held by name and fixed when the adapter is built;
			// PrintHand.theme must be a valid index into themes.
			this.currentTheme = themes[current];
		}

		@Override
		public int getCount() {
			return themes.length;
		}

		@Override
		public Object getItem(int position) {
			return themes[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String theme = themes[position];
			ParameterValueView2 view;
			// A recycled row is reused with only its name and check state reset; a row is checked
			// when its name equals the current theme's name.
			if (convertView == null) {
				view = new ParameterValueView2(context, theme, theme.equals(currentTheme));
			} else {
				view = (ParameterValueView2) convertView;
				view.setName(theme);
				view.setChecked(theme.equals(currentTheme));
			}
			return view;
		}
		
	}

}

package com.torrofen.printhand;

import com.torrofen.printhand.premium.R;

/**
 * The labels of the downloadable libraries, read by name: settings_button_library_ and the
 * library's key. A key with no field here is shown as it is.
 */
public class LibraryStrings {

	/**
	 * Field names must stay settings_button_library_ plus the key. Renaming a field makes that
	 * library show its raw key.
	 */
	public static final int settings_button_library_fonts = R.string.settings_button_library_fonts;
	public static final int settings_button_library_render = R.string.settings_button_library_render;
	public static final int settings_button_library_escpr = R.string.settings_button_library_escpr;
	public static final int settings_button_library_gutenprint = R.string.settings_button_library_gutenprint;
	public static final int settings_button_library_hplip = R.string.settings_button_library_hplip;
	public static final int settings_button_library_splix = R.string.settings_button_library_splix;
}

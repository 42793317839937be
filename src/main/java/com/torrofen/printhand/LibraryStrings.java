package com.torrofen.printhand;

import com.torrofen.printhand.premium.R;

/**
 * The labels of the downloadable libraries, read by name: settings_button_library_ and the
 * library's key. A key with no field here is shown as it is.
 */
public class LibraryStrings {

	public static final int settings_button_library_fonts = R.string.settings_button_library_fonts;
	public static final int settings_button_library_render = R.string.settings_button_library_render;
}

package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.PrintersManager;

/**
 * Looks up the text of a string resource id through the print engine's context.
 */
class Translator {

	static String getString(int id) {
		// Needs PrintersManager.context to be set before the first call.
		return PrintersManager.context.getString(id);
	}

}

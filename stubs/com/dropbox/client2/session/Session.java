// Stand-in for the Dropbox SDK (API v1) session type names.
package com.dropbox.client2.session;

public interface Session {
	enum AccessType {
		DROPBOX, APP_FOLDER
	}
}

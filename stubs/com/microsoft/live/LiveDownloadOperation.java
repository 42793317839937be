// Stand-in for the Microsoft Live SDK download.
package com.microsoft.live;

import java.io.File;

public class LiveDownloadOperation {
	private final String path;
	private final File file;

	LiveDownloadOperation(String path, File file) {
		this.path = path;
		this.file = file;
	}

	public String getPath() {
		return path;
	}

	public File getFile() {
		return file;
	}
}

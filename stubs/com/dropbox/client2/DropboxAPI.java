// Stand-in for the Dropbox SDK (API v1) client. API v1 cannot be reached from this machine: every
// call fails with DropboxException.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.List;

public class DropboxAPI<SESS_T extends Session> {
	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		throw new DropboxException("Dropbox API v1 is not available");
	}

	public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
		throw new DropboxException("Dropbox API v1 is not available");
	}

	/** A file or folder; a folder listed with its contents. */
	public static class Entry {
		public String path;
		public boolean isDir;
		public boolean isDeleted;
		public List<Entry> contents;

		public String fileName() {
			int slash = path.lastIndexOf('/');
			return slash < 0 ? path : path.substring(slash + 1);
		}

		public String parentPath() {
			if ("/".equals(path)) {
				return "";
			}
			int slash = path.lastIndexOf('/');
			return slash < 0 ? "" : path.substring(0, slash + 1);
		}
	}

	public static class DropboxFileInfo {
		private final long fileSize;

		public DropboxFileInfo(long fileSize) {
			this.fileSize = fileSize;
		}

		public long getFileSize() {
			return fileSize;
		}
	}

	public static class DropboxInputStream extends FilterInputStream {
		private final DropboxFileInfo info;

		public DropboxInputStream(InputStream in, DropboxFileInfo info) {
			super(in);
			this.info = info;
		}

		public DropboxFileInfo getFileInfo() {
			return info;
		}
	}
}

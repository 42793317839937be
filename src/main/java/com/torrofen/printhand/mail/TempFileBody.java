package com.torrofen.printhand.mail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Body stored in a temporary file; the file is deleted when the stream
 * returned by getInputStream() is closed.
 */
public class TempFileBody implements Body {

	private File tempFile;
	private static File tempDirectory;

	/**
	 * Sets the temp directory, needs to be done once
	 * @param tempDir
	 */
	public static void setTempDirectory(File tempDir) {
		// Shared by all instances, so it must be set before any body is created.
		tempDirectory = tempDir;
	}

	/**
	 * setTempDirectory must have been called before creating an instance
	 */
	public TempFileBody () {
		if (tempDirectory == null) {
			throw new RuntimeException("setTempDirectory has not been called on BinaryTempFileBody!");
		}
	}
	
	/**
	 * Each call creates a new file and replaces tempFile, and the directory is recreated if it is
	 * missing. This must be called before getInputStream.
	 */
	public OutputStream createOutputStream() throws IOException {
		if (tempDirectory != null && !tempDirectory.isDirectory()) {
			tempDirectory.mkdirs();
		}
		tempFile = File.createTempFile("body", null, tempDirectory);
		// Backup cleanup in case the stream is never closed.
		tempFile.deleteOnExit();
		return new FileOutputStream(tempFile);
	}

	@Override
	public InputStream getInputStream() throws MessagingException {
		FileInputStream in = null;
		try{
			in = new FileInputStream(tempFile);
			TempFileInputStream fin = new TempFileInputStream(in);
			return fin;

		} catch (IOException ioe) {
			try{
				if (in != null) {
					in.close();
				}
			} catch (IOException ie) {
			}

			throw new MessagingException("Unable to open body", ioe);
		}
	}

	/**
	 * Returns the path to the temporary file
	 */
	public String getFilePath() {
		if (tempFile != null) {
			return tempFile.getAbsolutePath();
		} else {
			return "";
		}
	}
	
	/**
	 * Closing this stream deletes the file, so the body can be read only once.
	 */
	public class TempFileInputStream extends FilterInputStream {
		public TempFileInputStream(InputStream in) {
			super(in);
		}
		
		/**
		 * Closes the stream without deleting the file.
		 */
		public void closeStream() throws IOException {
			super.close();
		}
		
		@Override
		public void close() throws IOException {
			try {
				super.close();
			} finally {
				tempFile.delete();
			}
		}
	}

}

/*
 * Transport that writes a job into a file named fileName in the app's private files directory.
 * Only the first getOutputStream call after construction or close opens a stream. Later calls
 * return null until close clears the stream and the file.
 */
package com.torrofen.printservice.core.transport;

import android.content.Context;

import com.torrofen.printservice.PrintersManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class TransportFile extends Transport {
	private FileOutputStream outputStream;
	private File file;
	
	private String filePath;
	private String fileName;
	
	public TransportFile(String filePath, String fileName) {
		super("transport_pdf", "transport_pdf");
		this.filePath = filePath;
		this.fileName = fileName;
	}

	@Override
	public OutputStream getOutputStream(boolean check) throws Exception {
		if (file == null) {
			file = new File (PrintersManager.context.getFilesDir(), fileName);
			try {
				outputStream = PrintersManager.context.openFileOutput(fileName, Context.MODE_MULTI_PROCESS);
			} catch (Exception e) {
				e.printStackTrace();
				// Clearing file on failure lets a later call try to open the file again.
				file = null;
				throw e;
			}
			return outputStream;
		} 
		
		return null;
	}

	@Override
	public void connect() throws Exception {
	}

	@Override
	public String checkErrors() throws Exception {
		return null;
	}

	@Override
	public void close() throws Exception {
		if (outputStream != null){
			outputStream.close();
			outputStream = null;
		}
		if (file != null){
			file = null;
		}
	}
}

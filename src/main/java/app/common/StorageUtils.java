/*
 * Chooses app storage directories and moves, copies and deletes files inside them. It prefers
 * external app-specific storage and falls back to internal storage when the external directory is
 * missing or cannot be read and written. copyDriverFiles moves known folders from the shared
 * storage root into the external files area through moveDirectory. Failures while deleting or
 * copying are ignored or only printed.
 */
package app.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class StorageUtils {

	/**
	 * When clear is set, every child of the chosen directory is deleted, but the directory itself
	 * is kept.
	 */
	public static File getCacheDir(Context context, boolean clear) {
        File externalCacheDir = context.getExternalCacheDir();
        if (externalCacheDir != null) {
        	externalCacheDir.mkdirs();
        }
        File result = externalCacheDir;
        
        if (result == null || !result.exists() || !result.canRead() || !result.canWrite()) {
        	result = context.getCacheDir();
        }
        
        if (clear) {
        	File[] subDirs = result.listFiles();
        	if (subDirs != null) {
        		for (File child: subDirs) {
        			if (child.isFile()) {
        				child.delete();
        			}
        			else {
        				deleteRecursively(child);
        			}
        		}
        	}
        }
        
        return result;
	}
	
	public static File getFilesSubdir(Context context, String subdir) {
        File result = context.getFilesDir();
        if (subdir != null) {
        	result = new File(result, subdir);
        	result.mkdirs();
        }
        
        return result;
	}
	
	/**
	 * When the rename fails, each file is copied and then deleted, with recursion into
	 * subdirectories. A file that fails to copy stays behind, and then the final delete fails on a
	 * directory that is not empty.
	 */
	private static void moveDirectory(File sourceDir, File targetDir) {
		if (!sourceDir.renameTo(targetDir)) {
			File[] subDirs = sourceDir.listFiles();
			targetDir.mkdirs();
			if (subDirs != null) {
        		for (File child: subDirs) {
        			if (child.isDirectory()) {
        				moveDirectory(child, new File(targetDir.getAbsolutePath() + "/" + child.getName()));
        			}
        			else {
        				try {
							copyFileChannel(child, new File(targetDir.getAbsolutePath() + "/" + child.getName()));
							child.delete();
						} catch (IOException e) {
							e.printStackTrace();
						}
        			}
        		}
			}
			sourceDir.delete();
		}
	}

	public static File getExternalFilesSubdir(Context context, String subdir) {
        File externalFileDir = context.getExternalFilesDir(null);
        if (externalFileDir != null) {
        	externalFileDir.mkdirs();
        }
        File result = externalFileDir;

	    if (result == null || !result.exists() || !result.canRead() || !result.canWrite()) {
	        result = context.getFilesDir();
	    }

	    if (subdir != null) {
	        result = new File(result, subdir);
	        result.mkdirs();
	    }
	    return result;
	}
	
	/**
	 * Returns the first candidate that exists and can be read and written; otherwise it returns
	 * /sdcard without checking it.
	 */
	@SuppressLint("SdCardPath")
	public static String getExternalStoragePath() {
		for (File file: new File[] { Environment.getExternalStorageDirectory(), new File("/mnt/sdcard"), new File("/mnt/media") }) {
			if (!file.exists() || !file.canRead() || !file.canWrite()) {
				continue;
			}
			return file.getAbsolutePath(); 
		}
		return "/sdcard";
	}
	
	public static void copyDriverFiles(Context context) {
		String[] dirs = new String[] { 
			"drv_escpr",
			"drv_gutenprint",
			"drv_hplip",
			"drv_splix",
			"lib_extra_fonts",
			"lib_k2render",
			"lib_pdfrender"
		};
		
		String sdcard = StorageUtils.getExternalStoragePath() + "/";
		for (String item : dirs) {
			File f = new File(sdcard + item);
			if (f.exists()) {
				// getExternalFilesSubdir creates the target directory before moveDirectory fills
				// it.
				moveDirectory(f, StorageUtils.getExternalFilesSubdir(context, item));
			}
		}
	}
	
	/**
	 * Children are removed depth-first before the directory itself. For a missing directory only
	 * the final delete runs.
	 */
	public static void deleteRecursively(File dir) {
		if (dir.exists()) {
    		File[] subDirs = dir.listFiles();
    		if (subDirs != null) {
	    		for (File child: subDirs) {
	    			if (child.isDirectory()) {
	    				deleteRecursively(child);
	    			}
	    			else {
	    				child.delete();
	    			}
	    		}
    		}
        }
		dir.delete();
	}
    
	public static void copyFile(String from, String to) throws IOException {
		copyFileChannel(new File(from), new File(to));
	}
	
	/**
	 * transferTo can move fewer bytes than asked, so the loop advances until size reaches zero. An
	 * empty source still creates or truncates dst.
	 */
	private static void copyFileChannel(File src, File dst) throws IOException {

		FileChannel in = new FileInputStream(src).getChannel();
	    FileChannel out = new FileOutputStream(dst).getChannel();
	    
	    try {
		    long size = in.size();
		    long position = 0;
		    while (size > 0) {
		        long count = in.transferTo(position, size, out);
		        position += count;
		        size -= count;
		    }
	    }
	    finally {
	        try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
	        try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	}
}

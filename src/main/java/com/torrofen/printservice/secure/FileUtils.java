/*
 * Static helpers for the print service's storage. They pick an external storage root and cache it
 * in Utils.ext_storage_root, save and load XML documents through XmlUtil, build and create app
 * file directories on internal or external storage, and copy files. getFilesDirExt reads the
 * cached root without filling it. If getExternalStorage has not run first, its fallback path
 * begins with the text null.
 */
package com.torrofen.printservice.secure;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.torrofen.printservice.util.XmlUtil;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

import org.w3c.dom.Document;

public class FileUtils {

    public static final String TAG = "GoodDynamics";

    /**
     * Get external storage
     * 
     * @return
     */
    public static File getExternalStorageDirectory() {
        return new File(getExternalStorage());
    }

    /**
     * Get external storage path
     * 
     * @return
     */
    public static String getExternalStorage() {
        
        // try normal mode
        return getNormalExternalStorage();

    }

    /**
     * 
     * Normal external storage
     * 
     * @return
     */
    private static String getNormalExternalStorage() {
        // The root is worked out once and cached in the shared Utils field, and later calls return
        // it without checking the disk again.
        String root = Utils.ext_storage_root;

        if (root == null) {

            // set default external path
            File[] fil = new File[] {
                Environment.getExternalStorageDirectory(),
                new File("/mnt/sdcard"),
                new File("/mnt/media")
            };

            // Takes the first candidate, in the order listed, that exists and is both readable and
            // writable. For example, if the platform directory is not writable but /mnt/sdcard is,
            // /mnt/sdcard wins.
            for (int i = 0; i < fil.length; i++) {
                if (fil[i].exists() && fil[i].canRead() && fil[i].canWrite()) {
                    root = fil[i].getAbsolutePath();
                    break;
                }
            }

            // When no candidate qualifies, "/sdcard" is still cached and returned, so this method
            // never returns null.
            if (root == null) {
                root = "/sdcard";
            }

            Utils.ext_storage_root = root;
            return root;
        }
        return root;
    }
    
    /**
     * Save XML file to file system
     * 
     * @param context
     * @param document
     * @param filename
     * @throws FileNotFoundException
     * @throws Exception
     */
    public static void putXmlData(Context context, Document document, String filename) throws FileNotFoundException, Exception {
        // Writes into the app's private files area, and MODE_PRIVATE replaces any existing file
        // with the same name.
        FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
        XmlUtil.writeDocument(document, fos);
        fos.close();
    }

    /**
     * Load XML file from file system
     * 
     * @param context
     * @param filename
     * @return
     * @throws Exception
     */
    public static Document getXmlData(Context context, String filename) throws Exception {
        Document result = null;
        InputStream inp;
        // filename is first tried as a filesystem path. Any failure to open it there switches to
        // openFileInput, which throws FileNotFoundException out of this method if the private file
        // is also missing.
        try {
            inp = new FileInputStream(new File(filename));
        } catch (Exception e) {
            // fall back to the application's private files
            inp = context.openFileInput(filename);
        }
        if (inp == null) {
            return result;
        }
        result = XmlUtil.getDocument(inp);
        inp.close();
        return result;
    }
    
    /**
     * Get application files directory
     * 
     * @param context
     * @param subdirName
     * @return
     */
    public static File getFilesDirInt(Context context, String subdirName) {
        File file = context.getFilesDir();
        file = new File(file.getAbsolutePath());
        if (subdirName != null) {
            file = new File(file, subdirName);
        }
        // Creates the subdirectory and any missing parents on first use, and later calls find it
        // and skip this step.
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Get application files directory on SD card, if needed
     * 
     * @param context
     * @param subdirName
     * @return
     */
    public static File getFilesDirExt(Context context, String subdirName) {

        File file = null;
        boolean hasExternalFilesDir = false;

        try {
            // SDK_INT is read by reflection and compared with FROYO. A missing field leaves
            // hasExternalFilesDir false, so the reflective lookup below is skipped. Other errors
            // are printed and reported through PrintersManager.
            if (Build.VERSION.class.getField("SDK_INT").getInt(null) >= Build.VERSION_CODES.FROYO) {
                hasExternalFilesDir = true;
            }
        } catch (NoSuchFieldException e) {
        } catch (Exception e) {
            e.printStackTrace();
            PrintersManager.reportThrowable(e);
        }

        if (hasExternalFilesDir) {
            try {
                // getExternalFilesDir is called with a null type, which gives the app's top-level
                // external files directory. If it returns null, getAbsolutePath throws
                // NullPointerException, which is caught and reported, and file stays null.
                Method getExternalFilesDir = Context.class.getMethod("getExternalFilesDir", String.class);
                File dir = (File) getExternalFilesDir.invoke(context, (String) null);
                file = new File(dir.getAbsolutePath());
            } catch (NoSuchMethodException e) {
            } catch (Exception e) {
                e.printStackTrace();
                PrintersManager.reportThrowable(e);
            }
        }
        // Fallback when the API is absent or failed: PrintService/files under the cached root, for
        // example "/sdcard/PrintService/files".
        if (file == null) {
            file = new File(Utils.ext_storage_root + "/PrintService/files");
        }
        if (subdirName != null) {
            file = new File(file, subdirName);
        }
        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    /**
     * Copies a file
     * 
     * @param src
     * @param dest
     * @throws IOException
     */
    public static void copyFile(String src, String dest) throws IOException {
        File srcFile = new File(src);
        File destFile = new File(dest);
        FileInputStream input = new FileInputStream(srcFile);
        OutputStream output = new FileOutputStream(destFile);
        // Copies in 1 KB chunks until read returns -1 at end of stream, and dest is created or
        // overwritten.
        byte[] buf = new byte[1024];
        int len;
        while ((len = input.read(buf)) > 0)
            output.write(buf, 0, len);
        input.close();
        output.close();
    }

    /**
     * Names the same directory as getFilesDirInt(context, null) but does not create it.
     */
    public static File getFilesDir(Context context) {
        File file = context.getFilesDir();
        file = new File(file.getAbsolutePath());
        return file;
    }

}

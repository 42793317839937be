/*
 * Installs driver or library packs, which are zip archives named by type, pack, version and
 * optionally device architecture, into the app's internal files directory and into external
 * storage. install first tries a copy bundled under the assets "data/" folder. If that fails, it
 * downloads from a fixed list of mirrors, retrying while a partial wake lock is held. Both paths
 * pass the bytes through ProgressInputStream into extractZip, which routes entries by their
 * "phone/" or "sdcard/" prefix. clearPack deletes both target directories, and isPackAvailable
 * only checks the bundled assets.
 */
package com.torrofen.printhandutils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.os.PowerManager;

import com.torrofen.printhandutils.http.HttpRequest;
import com.torrofen.resources.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DrvLibPackInstaller {

    /**
     * Mirrors are tried in array order, and each retry pass in install restarts at index 0.
     */
    private static final String[] mirrorUrls = new String[] {"https://mirror1.example/android/libpacks/",
            "https://mirror2.example/android/libpacks/"};

    private Context context;
    private String userAgent;
    private ErrorHandler errorHandler;

    public DrvLibPackInstaller(Context context, String userAgent, ErrorHandler errorHandler) {
        this.context = context;
        this.userAgent = userAgent;
        this.errorHandler = errorHandler;
    }

    /**
     * Reports whether the archive exists among the bundled assets only; a downloadable pack still
     * returns false. Any exception from openFd, including a missing file, yields false.
     */
    public boolean isPackAvailable(String type, String pack, String version, boolean arch) {
        String filename = buildFileName(type, pack, version, arch, false);
        AssetManager assetManager = context.getAssets();
        try {
            AssetFileDescriptor afd = assetManager.openFd("data/" + filename);
            afd.close();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Tries the bundled asset first and returns as soon as it extracts. Otherwise it downloads.
     * Errors are reported as InstallerException with code 1 (server unavailable), 2 (HTTP error
     * text), 3 (transfer or I/O failure, or version marker not writable), or 4/5 from extractZip.
     */
    public void install(String type, String pack, String version, 
                            String cmd, boolean setPerm, boolean retry, 
                            ProgressListener listener) throws InstallerException {

        // The setPerm flag is passed as buildFileName's arch argument, so it decides whether the
        // architecture suffix is part of the name.
        String filename = buildFileName(type, pack, version, setPerm, retry);

        // if it is possible we load library or driver from the assets
        AssetManager assetManager = context.getAssets();

        try {
            AssetFileDescriptor afd = assetManager.openFd("data/" + filename);
            afd.getFileDescriptor();

            // Bundled assets have a known length, so progress percentages are computed against
            // afd.getLength().
            extractZip(type, pack, cmd, new ProgressInputStream(new BufferedInputStream(afd.createInputStream(), 1024 * 4), (int)afd.getLength(), listener), true, retry);

            afd.close();

            // The version marker is written only after a successful extraction, so an interrupted
            // install leaves no marker behind.
            if (pack.equals("extra_fonts")) {
                try {
                    writeExtraFontsVersion();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    throw new InstallerException(3, null, true, retry, null);
                }
            }

            return;
        } catch (FileNotFoundException e) {
            // A missing asset is the normal case for packs that are not bundled, so it is only
            // logged, and control falls through to the download.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            // Any other asset failure is reported but still falls through, so the download path
            // gets a chance.
            errorHandler.handleError(e);
        }

        // The wake lock keeps the CPU running during a long download. If acquiring it fails, the
        // download proceeds without it and wl may stay null.
        PowerManager pm = null;
        PowerManager.WakeLock wl = null;
        try {
            pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LibPackInstaller");
            wl.acquire();
        } catch (Exception e) {
            e.printStackTrace();
            errorHandler.handleError(e);
        }

        try {
            // Each pass tries every mirror in turn, then sleeps 500 ms and restarts at mirror 0
            // while attemptsLeft is positive. With 2 mirrors and attemptsLeft 3, that gives 4
            // passes: 8 requests and 3 sleeps before the exception is thrown.
            for (int attemptsLeft = 3, srcId = 0; ; ) {
                HttpRequest request = null;
                try {
                    request = HttpRequest.create(context);

                    String lib_url = mirrorUrls[srcId] + filename;
                    request.setTimeout(15 * 1000);
                    request.setFollowRedirects(true);
                    request.setUseCaches(false);
                    request.setHeader("Connection", "close");
                    request.setUserAgent(userAgent);
                    request.setUrl(lib_url);
                    request.execute();
                    if (request.isSuccessful()) {
                        InputStream is = request.getInputStream();
                        // The content length can be -1 when the server does not send it;
                        // ProgressInputStream then reports no progress.
                        int lib_size = request.getContentLength();

                        extractZip(type, pack, cmd, new ProgressInputStream(is, lib_size, listener), false, retry);
                        // The loop exits only through this break or a thrown InstallerException.
                        break;
                    } else {
                        if (srcId < mirrorUrls.length-1) { // try next source
                            srcId++;
                        } else if (attemptsLeft > 0) { // sleep for a short period then try again
                            attemptsLeft--;
                            srcId = 0;
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                        } else { // error
                            String error = request.getErrorMessage();
                            if (request.isServerUnavailable()) {
                                throw new InstallerException(1, context.getString(R.string.error_server_unavailable), false, retry, null);
                            } else {
                                throw new InstallerException(2, error, false, retry, null);
                            }
                        }
                    }
                } catch (IOException e) {
                    if (srcId < mirrorUrls.length-1) { // try next source
                        srcId++;
                    } else if (attemptsLeft > 0) { // sleep for a short period then try again
                        attemptsLeft--;
                        srcId = 0;
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ie) {
                        }
                    } else {
                        e.printStackTrace();
                        if (e.getMessage() == null) {
                            throw new InstallerException(3, context.getString(R.string.error_data_transfer), false, retry, e);
                        } else {
                            throw new InstallerException(3, null, false, retry, e);
                        }
                    }
                } finally {
                    // The request is closed on every iteration, whether it succeeded, failed or
                    // threw, before the next mirror is tried.
                    if (request != null) {
                        request.close();
                    }
                }
            }
        } finally {
            // The finally block releases the wake lock even when an InstallerException leaves the
            // loop.
            if (wl != null) {
                try {
                    wl.release();
                } catch (Exception e) {
                    e.printStackTrace();
                    errorHandler.handleError(e);
                }
            }
        }

        if (pack.equals("extra_fonts")) {
            try {
                writeExtraFontsVersion();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new InstallerException(3, null, false, retry, e);
            }
        }
    }

    /**
     * getDataDir and getStorageDir create the directories if they are absent, and deleteRecursive
     * then removes them, so both locations end up gone.
     */
    public void clearPack(String type, String pack) {
        String uid = type + "_" + pack;
        File f1 = getDataDir(uid);
        File f2 = getStorageDir(uid);

        deleteRecursive(f1);
        deleteRecursive(f2);
    }

    /**
     * The code distinguishes failure kinds for callers. Only the retryable and fatal flags are
     * exposed through getters.
     */
    public static class InstallerException extends Exception {

        private int code;
        private String message;
        private boolean retryable;
        private boolean fatal;

        public InstallerException(int code, String message, boolean retryable, boolean fatal, Throwable cause) {
            super(cause);
            this.code = code;
            this.message = message;
            this.retryable = retryable;
            this.fatal = fatal;
        }

        public boolean getRetryable() {
            return retryable;
        }

        public boolean getFatal() {
           return fatal;
        }
    }

    /**
     * Example: type "drv", pack "core", version "2.1-3", arch true, and detected "arm_pie" give
     * "drv_core_2_1_3_arm_pie.zip". Dots and hyphens in the version both become underscores.
     */
    private String buildFileName(String type, String pack, String version, boolean arch, boolean retry) {
        String arch_str = detectArchitecture("drv".equals(type), "lib".equals(type));

        // Retry flips only the trailing "_64": "arm_64" becomes "arm", and "x86" becomes "x86_64".
        if (retry) {
            // we trying to load the opposite architecture
            if (arch_str.endsWith("_64")) {
                arch_str = arch_str.substring(0, arch_str.length() - 3);
            } else {
                arch_str += "_64";
            }
        }

        StringBuilder filename = new StringBuilder();
        filename.append(type).append("_").append(pack).append("_").append(version.replaceAll("\\.", "_").replaceAll("\\-", "_"));
        if (arch) {
            filename.append("_").append(arch_str);
        }
        filename.append(".zip");

        return filename.toString();
    }

    /**
     * Counts bytes as they are consumed and reports whole percentages to the listener, but only
     * when the value changes.
     */
    private class ProgressInputStream extends BufferedInputStream {

        private int totalLength;
        private int bytesRead;
        private int lastPercent;
        private ProgressListener listener;

        public ProgressInputStream(InputStream in, int totalLength, ProgressListener listener) {
            super(in, 1024 * 4);
            this.totalLength = totalLength;
            bytesRead = 0;
            lastPercent = 0;
            this.listener = listener;
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            if (value != -1) {
                bytesRead++;
                reportProgress();
            }
            return value;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return read(buffer, 0, buffer.length);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // The bulk read delegates to super.read and adds its return value to the running
            // count.
            int bytesJustRead = super.read(buffer, offset, length);
            bytesRead += bytesJustRead;
            reportProgress();
            return bytesJustRead;
        }

        private void reportProgress() {
            if (totalLength != -1) {
                // The long cast keeps the product from overflowing int. For example, 30,000,000
                // bytes times 100 exceeds the int range. With a total of 40,000 bytes and 10,000
                // read, this gives 25.
                int currentPercent = (int) ((long) bytesRead * 100 / totalLength);
                if (currentPercent != lastPercent) {
                    lastPercent = currentPercent;
                    listener.onProgress(lastPercent);
                }
            }
        }
    }

    public interface ProgressListener {
        public void onProgress(int percent);
    }

    /**
     * Writes a fixed version string into ".ver" inside the "lib_extra_fonts" storage directory,
     * replacing any previous content.
     */
    private void writeExtraFontsVersion() throws FileNotFoundException {
        final String extraFontsVersion = "1.0.1";
        File file = new File(getStorageDir("lib_extra_fonts"), ".ver");
        PrintWriter out = new PrintWriter(file);
        out.print(extraFontsVersion);
        out.flush();
        out.close();
    }

    /**
     * Entry names must start with "phone/" (extracted under the internal data dir) or "sdcard/"
     * (extracted under the storage dir). Anything else, including "phonebook/x", is skipped.
     */
    private void extractZip(String type, String pack, String cmd, InputStream in, boolean fromAssets, boolean retry) throws InstallerException, IOException {
        String uid = type + "_" + pack;
        String skipPrefix;
        File root;

        ZipInputStream zis = null;

        ZipEntry ze;
        zis = new ZipInputStream(in);

        root = getDataDir(uid);
        File sdcardRoot = getStorageDir(uid);

        byte data[] = new byte[4096];
        while ((ze = zis.getNextEntry()) != null) {
            String entryName = ze.getName();
            File file;
            File baseDir;
            if (entryName.startsWith("phone")) {
                skipPrefix = entryName.substring(5);
                if (skipPrefix.startsWith("/")) {
                    baseDir = root;
                    file = new File(root, skipPrefix.substring(1));
                } else {
                    continue;
                }
            } else if (entryName.startsWith("sdcard")) {
                skipPrefix = entryName.substring(6);
                if (skipPrefix.startsWith("/")) {
                    baseDir = sdcardRoot;
                    file = new File(sdcardRoot, skipPrefix.substring(1));
                } else {
                    continue;
                }
            } else {
                continue;
            }

            // skip entries that would end up outside the target directory
            if (!isInsideDir(baseDir, file)) {
                continue;
            }

            // A file whose modification time already matches the entry's time is treated as
            // installed. That makes reinstalls skip unchanged files, since the time is stamped at
            // the end of each loop iteration.
            if (file.exists() && (file.lastModified() == ze.getTime())) {
                continue;
            }

            if (!ze.isDirectory()) {
                BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file), 16 * 1024 + 2);
                int totalRead = 0;
                // The loop reads until the entry's declared size has been copied. A -1 before that
                // point means the archive ended early, which raises code 4.
                while (totalRead != ze.getSize()) {
                    int sizeRead = zis.read(data);
                    if (sizeRead > 0) {
                        bos.write(data, 0, sizeRead);
                        totalRead += sizeRead;
                    } else if (sizeRead == -1) {
                        throw new InstallerException(4, MessageResolver.getString(R.string.error_archive_end, context), fromAssets, retry, null);
                    }
                }
                bos.close();
            } else {
                // Code 5 is raised only when the directory is absent and cannot be created.
                if (!file.exists() && !file.mkdirs()) {
                    throw new InstallerException(5, MessageResolver.getString(R.string.error_cant_make_directory, context) + " " + file.getAbsolutePath(), fromAssets, retry, null);
                }
            }
            file.setLastModified(ze.getTime());
        }

        // set permission if needed
        if (cmd != null) {
            boolean setExecutable = false;
            final File lib = new File(root, cmd);
            try {
                final Method setExecutableMethod = lib.getClass().getMethod("setExecutable", new Class[]{boolean.class});
                Object result = setExecutableMethod.invoke(lib, new Object[]{true});
                setExecutable = (Boolean)result;
            } catch (NoSuchMethodException nsme) {
            } catch (Exception e) {
                e.printStackTrace();
                errorHandler.handleError(e);
            }
            if (!setExecutable) {
                // regular file with mode 0777
                FileUtils.setPermissions(lib.getAbsolutePath(), 33279, -1, -1);
            }
        }
    }

    /**
     * The separator suffix stops a sibling such as "/files/lib_a2" from matching the directory
     * "/files/lib_a".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
    }

    /**
     * Children are deleted first, so each directory is empty by the time delete is called on it.
     * The result reflects only the top-level delete.
     */
    private boolean deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            int size = files.length;
            for (int i = 0; i < size; i++) {
                deleteRecursive(files[i]);
            }
        }
        return file.delete();
    }

    /**
     * Starts from "arm", "mips" or "x86", based on the primary ABI. Library packs get "_64" when
     * the ABI contains "64" past its first character, so "arm64-v8a" gives "arm_64". Prefixes are
     * added in a fixed order, so the result can be like "gtv_bb_arm_pie".
     */
    private String detectArchitecture(boolean drv, boolean lib) {
        String cpu_model = Build.MODEL;
        String arch = "arm";
        String cpuAbi = getCpuAbi();
        if (!cpuAbi.toLowerCase().contains("arm")) {
            arch = "mips";
            if (!cpuAbi.toLowerCase().contains("mips")) {
                arch = "x86";
            }
        }
        if (lib && cpuAbi.indexOf("64") > 0) {
            arch += "_64";
        }
        // The listed device models are forced to "arm" whatever their reported ABI, which also
        // drops any "_64".
        if (("VAP430".equals(cpu_model)) || ("NSZ-GS7/GX70".equals(cpu_model)) || ("NX008HI".equals(cpu_model)) || ("NX008HD8".equals(cpu_model)) || ("NX008HD8G".equals(cpu_model)) || ("PMP5580C".equals(cpu_model)) || ("PMP5770D".equals(cpu_model))) {
            arch = "arm";
        }
        // Driver packs on Lollipop or later get "_pie".
        if ((drv) && (DeviceInfo.isLollipopOrLater())) {
            arch = arch + "_pie";
        }
        if ("qnx".equals(System.getProperty("os.name"))) {
            arch = "bb_" + arch;
        }
        if (context.getPackageManager().hasSystemFeature("com.google.android.tv")) {
            arch = "gtv_" + arch;
        }

        return arch;
    }

    private static String getCpuAbi() {
        // On Lollipop or later, the first entry of SUPPORTED_ABIS is the preferred ABI. Older
        // releases expose only CPU_ABI.
        return DeviceInfo.isLollipopOrLater() ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    }

    /**
     * Returns the app-private files directory, or a uid subdirectory of it, creating it when
     * absent. The mkdirs result is not checked.
     */
    private File getDataDir(String uid) {
        File file = context.getFilesDir();
        if (uid != null) {
            file = new File(file, uid);
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    private static File getStorageDir(String uid) {
        String sdcardPath = null;
        // The first candidate that exists and is readable and writable wins. "/sdcard" is used
        // only when none of them qualify.
        for (File path : new File[]{Environment.getExternalStorageDirectory(), new File("/mnt/sdcard"), new File("/mnt/media")}) {
            if ((path.exists()) && (path.canRead()) && (path.canWrite())) {
                sdcardPath = path.getAbsolutePath();
                break;
            }
        }
        if (sdcardPath == null) {
            sdcardPath = "/sdcard";
        }
        // Depending on DeviceInfo.useStorageRoot, packs go directly under the storage root or
        // under its PrintService/files folder.
        File file = DeviceInfo.useStorageRoot() ? new File(sdcardPath) : new File(sdcardPath + "/PrintService/files");
        if (uid != null) {
            file = new File(file, uid);
        }
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }
}

/*
 * Drives a SANE-backed scanner through SaneNative. readOptions opens the device on a worker thread
 * and keeps only the resolution, preview, scan-area, mode and depth options in the shared options
 * list, storing their positions in index fields. It then reports 0 or 1 to the caller on the main
 * thread. Callers change values locally through setOption or setDefaultOptions, and nothing
 * reaches the device until a ScanThread started by scan or scanPreview reopens it, commits every
 * kept option and scans to files. Progress, an optional decoded bitmap and a final result flow
 * back through mHandler to the IScanCallback, while a static flag limits scanning to one at a
 * time.
 */
package com.torrofen.printservice.scan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrofen.printservice.core.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScanDriverSane extends ScanDriver {

    /**
     * Static, so it is shared by every driver instance: while a scan from any instance runs, scan
     * and scanPreview refuse to start another. It is cleared by the scan thread's finally block
     * and by the MSG_BITMAP and MSG_FINISH handlers.
     */
    private static volatile boolean scanRunning = false;
    private IScanCallback scanHandle = null;
    private ScanThread scanThread = null;
    /**
     * Options kept by readOptions, in the order the device reports them. They are written on the
     * options thread and read from others, hence volatile. The list is null until a read succeeds,
     * and is set back to null at the start of each read.
     */
    volatile List<ScannerOption> options;
    volatile ReadOptionsCallback readOptionsCallback;
    Handler mOptionsHandler;
    String vendor;
    String model;

    /**
     * Smallest resolution allowed by the resolution option's constraint, as text; see getMinDPI.
     */
    String minDpi;

    /**
     * Each index field below holds the position of the matching option inside options, or -1 when
     * the device did not report it.
     */
    int dpi;
    int isPreviewMode;
    int topLeftX;
    int topLeftY;
    int bottomRightX;
    int bottomRightY;
    int mode;
    int depth;

    /**
     * Returns the lowest allowed value as text. For constraint type 1 it returns the id of
     * constraint entry 1 as is. For type 2 it scans every entry, comparing as int when the option
     * type is 1 and as float otherwise; for example, entries "300", "75" and "150" give "75". Any
     * other constraint type returns null.
     */
    private static String getMinDPI(ScannerOption opt)
    {
        String mindp = null;

        switch (opt.getConstraint_type()) {
            case 1:
                mindp = opt.getConstraint(1).getId();
                break;

            case 2:
                if (opt.getType() == 1) {
                    int tempInt;
                    int minInt = Integer.parseInt(opt.getConstraint(0).getId());
                    for (int i = 1; i < opt.getConstraintCount(); i++) {
                        tempInt = Integer.parseInt(opt.getConstraint(i).getId());
                        if (minInt > tempInt)
                            minInt = tempInt;
                    }
                    mindp = String.valueOf(minInt);
                }
                else  {
                    float tempFloat;
                    float minFloat = Float.parseFloat(opt.getConstraint(0).getId());
                    for (int i = 1; i < opt.getConstraintCount(); i++) {
                        tempFloat = Float.parseFloat(opt.getConstraint(i).getId());
                        if (minFloat > tempFloat)
                            minFloat = tempFloat;
                    }
                    mindp = String.valueOf(minFloat);
                }
                break;
        }

        return mindp;
    }

    /**
     * -1 marks an option as not found. readOptions calls this before recording fresh positions, so
     * indexes from an earlier read do not survive.
     */
    private void resetOptionsIndexes() {
        dpi = -1;
        isPreviewMode = -1;
        topLeftX = -1;
        topLeftY = -1;
        bottomRightX = -1;
        bottomRightY = -1;
        mode = -1;
        depth = -1;
    }

    private void setInitParams() {
        options = null;
        resetOptionsIndexes();
    }

    @SuppressWarnings("unused")
    private ScanDriverSane() {
        setInitParams();
    }

    public ScanDriverSane(String vendor, String model) {
        setInitParams();
        this.vendor = vendor;
        this.model = model;
    }

    /**
     * Starts the read on a new thread and returns at once. The outcome arrives later through
     * callback.message: 0 on success, or 1 when opening fails, an option value cannot be read, or
     * any exception is thrown.
     */
    @Override
    public void readOptions(final ReadOptionsCallback callback) {
        options = null;
        this.readOptionsCallback = callback;
        final String my_id = this.getId();
        final String my_name = this.getName();
        Thread getOptionsThread = new Thread() {
            @Override
            public void run() {
                Utils.scanDebugLog("TAG", "!!! getOptionsThread run");
                Looper.prepare();

                int sid = -1;
                options = null;
                Message msg = new Message();
                try {
                    String connStr = getTransport().getConnectionString();
                    // Drops the first seven characters of the connection string to get the device
                    // name passed to SaneNative.open.
                    String devName = connStr.substring(7);
                    Utils.scanDebugLog("TAG", "!!! getOptionsThread open device");
                    sid = SaneNative.open(devName);
                    Utils.scanDebugLog("TAG", "!!! getOptionsThread post open device");
                    // A negative sid means the open failed. The return still runs the finally
                    // block, so close is called with that negative sid.
                    if (sid < 0) {
                        Utils.scanDebugLog("TAG", "!!! open error " + sid);
                        msg.what = 1;
                        mOptionsHandler.sendMessage(msg);
                        return;
                    } else {
                        Utils.scanDebugLog("TAG", "!!! read options " + sid);
                        ScannerOption op = new ScannerOption();
                        // Option 0 holds the number of options on the device; its value is parsed
                        // as the loop bound below.
                        ScannerOption.initOption(sid, 0, op);
                        if (op != null) {
                            op.readValue(sid);
                            String val = op.getValue().getId();
                            int optsCount = Integer.parseInt(val);
                            ArrayList<ScannerOption> opts = new ArrayList<ScannerOption>(optsCount - 1);
                            resetOptionsIndexes();
                            boolean addopt = true;
                            // Visits options 1 to optsCount - 2; for example, a count of 20 reads
                            // options 1 through 18.
                            for (int i = 1; i < optsCount - 1; i++) {
                                ScannerOption newopt = new ScannerOption();
                                ScannerOption.initOption(sid, i, newopt);

                                // The index is taken as opts.size() before the add, so it equals
                                // the option's position once added. Options with any other id are
                                // dropped and get no index.
                                if (newopt.getId().equals("resolution")) {
                                    dpi = opts.size();
                                    minDpi = getMinDPI(newopt);
                                } else if (newopt.getId().equals("preview")) {
                                    isPreviewMode = opts.size();
                                } else if (newopt.getId().equals("tl-x")) {
                                    topLeftX = opts.size();
                                } else if (newopt.getId().equals("tl-y")) {
                                    topLeftY = opts.size();
                                } else if (newopt.getId().equals("br-x")) {
                                    bottomRightX = opts.size();
                                } else if (newopt.getId().equals("br-y")) {
                                    bottomRightY = opts.size();
                                } else if (newopt.getId().equals("mode")) {
                                    mode = opts.size();
                                } else if (newopt.getId().equals("depth")) {
                                    depth = opts.size();
                                } else {
                                    addopt = false;
                                }

                                // A kept option whose value cannot be read aborts the whole read
                                // with result 1, leaving options null.
                                if (addopt) {
                                    if (newopt.readValue(sid) == 0) {
                                        // For this model, the 1200 entry is removed from the
                                        // resolution choices before the option is kept.
                                        if (model.equals("PID 0898") && newopt.getId().equals("resolution")) {
                                            newopt.addConstraintException("1200");
                                        }
                                        opts.add(newopt);
                                    } else {
                                        msg.what = 1;
                                        mOptionsHandler.sendMessage(msg);
                                        return;
                                    }
                                }
                                addopt = true;
                            }
                            // The list is published only after every kept option has been read, so
                            // readers see either null or the complete list.
                            options = opts;
                            Utils.scanDebugLog("TAG", "!!! get options ok " + sid);
                            msg.what = 0;

                            Utils.scanDebugLog("TAG", "aaa driverId=" + my_id);
                            Utils.scanDebugLog("TAG", "aaa driverName=" + my_name);
                            Utils.scanDebugLog("TAG", "aaa driverDeviceId=" + getDeviceId());

                            mOptionsHandler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {
                    msg.what = 1;
                    Utils.scanDebugLog("TAG", "!!! get options error " + sid);
                    mOptionsHandler.sendMessage(msg);
                    e.printStackTrace();
                } finally {
                    // Runs on every exit path, including the early returns and the open failure.
                    SaneNative.close(sid);
                }
            }
        };
        // Posts to the main looper, so the callback runs on the main thread. It is assigned before
        // start() below because the worker thread sends through this field; starting the thread
        // first could find it unset or still pointing at a previous read's handler.
        mOptionsHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                Utils.scanDebugLog("TAG", "!!! ReadOptionsCallback handle message");
                readOptionsCallback.message(msg.what);
                return;
            }

        };
        getOptionsThread.start();
    }

    /**
     * The connection string serves as the id, the device id and the backend name below.
     */
    @Override
    public String getId() {
        return getTransport().getConnectionString();
    }

    @Override
    public String getName() {
        return getTransport().getId();
    }

    /**
     * Copies the kept options into a list typed by the interface. Returns null, not an empty list,
     * when no read has succeeded yet.
     */
    @Override
    public List<IScannerOption> getOptions() {
        ArrayList<IScannerOption> opts = new ArrayList<>();
        if (options == null)
            opts = null;
        else {
            for (ScannerOption op : options) {
                opts.add(op);
            }
        }
        return opts;
    }

    /** Sets default mode, resolution and depth on the read options. */
    public void setDefaultOptions() {
        // Only local values change here; they reach the device when a scan thread commits them. An
        // option the device did not report (index -1) is skipped.
        try {
            if (mode != -1)
                options.get(mode).SetValue("Color");
            if (dpi != -1)
                options.get(dpi).SetValue("75");
            if (depth != -1)
            {
                Utils.scanDebugLog("TAG", "setting depth");
                options.get(depth).SetValue("8");
            }
            else
            {
                Utils.scanDebugLog("TAG", "depth == -1");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (SaneNative.SaneException e) {
            e.printStackTrace();
        }

    }

    /**
     * Works on an already open session and addresses options by the fixed numbers 2, 5, 8 and 10
     * rather than by id, committing each to the device right away. Returns true only if all four
     * are set without an exception; a negative sid returns false without touching the device.
     */
    public static boolean setDefaultOptionsNative(int sid) {
        boolean ret = false;
        if (sid >= 0) {
            try {
                Utils.scanDebugLog("TAG", "!!! setting values");
                SaneOption modeOpt = new SaneOption();
                SaneOption.initOption(sid, 2, modeOpt);
                modeOpt.readValue(sid);
                modeOpt.SetValue("Color");
                Utils.scanDebugLog("TAG", "!!! " + modeOpt.commitValue(sid));

                SaneOption pageOpt = new SaneOption();
                SaneOption.initOption(sid, 5, pageOpt);
                pageOpt.readValue(sid);
                pageOpt.SetValue("None");
                Utils.scanDebugLog("TAG", "!!! " + pageOpt.commitValue(sid));

                SaneOption gammaOpt = new SaneOption();
                SaneOption.initOption(sid, 8, gammaOpt);
                gammaOpt.readValue(sid);
                gammaOpt.SetValue("User defined (Gamma=1.0)");
                Utils.scanDebugLog("TAG", "!!! " + gammaOpt.commitValue(sid));

                SaneOption dpiOpt = new SaneOption();
                SaneOption.initOption(sid, 10, dpiOpt);
                dpiOpt.readValue(sid);
                dpiOpt.SetValue("75");
                Utils.scanDebugLog("TAG", "!!! " + dpiOpt.commitValue(sid));

                ret = true;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (SaneNative.SaneException e) {
                e.printStackTrace();
            }
        } else {
            Utils.scanDebugLog("TAG", "!!! setopt error");
        }
        return ret;
    }

    /**
     * Matches by id and changes only the local value, which the device sees at the next scan's
     * commit. Returns false when no kept option has that id.
     */
    @Override
    public boolean setOption(String optionID, IScannerOptionValue value) throws Exception {
        boolean ret = false;
        for (ScannerOption so : options) {
            if (so.getID().equals(optionID)) {
                so.SetValue(value.getId());
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    public String getDeviceId() {
        return getTransport().getConnectionString();
    }

    /**
     * Returns false without starting anything when handle is null or a scan is already running;
     * otherwise results arrive later through handle. The flag is set after start(), and the thread
     * clears it when done.
     */
    @Override
    public boolean scan(IScanCallback handle, final String[] fileNames, final int previewMaxWidth,
                        final int previewMaxHeight, final boolean returnBitmap) {
        boolean ret = false;
        if (handle != null && !scanRunning) {
            scanHandle = handle;

            scanThread = new ScanThread(mHandler, fileNames, false, previewMaxWidth, previewMaxHeight, returnBitmap);
            scanThread.start();
            scanRunning = true;
            ret = true;
        }
        return ret;
    }

    /**
     * Same as scan, but marks the thread as a preview, which scans at the lowest resolution with
     * preview set to true.
     */
    @Override
    public boolean scanPreview(IScanCallback handle, String[] fnames, final int maxWidth,
                               final int maxHeight, final boolean returnBitmap) {
        boolean ret = false;
        if (handle != null && !scanRunning) {
            scanHandle = handle;

            scanThread = new ScanThread(mHandler, fnames, true, maxWidth, maxHeight, returnBitmap);
            scanThread.start();
            scanRunning = true;
            ret = true;
        }
        return ret;
    }

    /**
     * Returns null for an unknown id; options must already have been read.
     */
    @Override
    public IScannerOptionValue getOptionValue(String optionID) {
        for (ScannerOption op : options) {
            if (op.getId().equals(optionID)) {
                return op.getScannerOptionValue();

            }
        }
        return null;
    }

    /**
     * Unlike getOptionValue, accepts options being null and returns null in that case.
     */
    public IScannerOption getOption(String optionID) {
        if (options != null) {
            for (ScannerOption op : options) {
                if (op.getId().equals(optionID)) {
                    return op;
                }
            }
        }
        return null;
    }

    /**
     * Receives the scan thread's messages on the main thread and forwards them to scanHandle, the
     * callback of the scan started last.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle b;
            switch (msg.what) {
                case ScanThread.MSG_PROGRESS:
                    b = msg.getData();
                    int bytes_needed = b.getInt("needed");
                    int bytes_received = b.getInt("recvd");
                    int error = b.getInt("error");
                    if (error == 0) {
                        // Percent of bytes received, truncated; for example, 512 of 2048 bytes
                        // gives 25. A report with a nonzero error is only logged.
                        int progress = (int) (((float) bytes_received / (float) bytes_needed) * 100.0);
                        scanHandle.scanProgress(progress);
                    } else {
                        Utils.scanDebugLog("TAG", "!!! Driver handler error " + error);
                    }
                    break;
                case ScanThread.MSG_BITMAP:
                    Utils.scanDebugLog("TAG", "!!! MSG_BITMAP");
                    // Sent only when a bitmap was requested and the scan ended without error;
                    // MSG_FINISH still follows it.
                    Bitmap bmp = (Bitmap) msg.obj;
                    scanHandle.finishPreview(bmp);
                    scanRunning = false;
                    break;
                case ScanThread.MSG_FINISH:
                    b = msg.getData();
                    scanRunning = false;
                    scanHandle.finishScan(b.getString("fname"), b.getInt("error"));
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Only sets the flag read by the scan thread. SaneHandle returns it to the native caller at
     * each progress report, and a false value also skips bitmap decoding once the scan returns.
     */
    @Override
    public void cancelScan() {
        scanThread.continueScan = false;
        Utils.scanDebugLog("TAG", "set continuescan = false");
    }

    @Override
    public String getVendor() {
        // Returns a new copy of the stored string.
        return new String(vendor);
    }

    @Override
    public String getModel() {
        return new String(model);
    }

    @Override
    public String getBackend() {
        return new String(getTransport().getConnectionString());
    }

    /**
     * Runs one scan, preview or full, off the main thread and reports to the handler it was given.
     * fileNames lists candidate output paths; the first that exists after the scan is the one
     * reported.
     */
    private class ScanThread extends Thread {
        private volatile Handler h;
        public volatile boolean continueScan = true;
        private String fileNames[];
        private String previewFileName[];
        boolean isPreview;
        int previewMaxWidth;
        int previewMaxHeight;
        boolean returnBitmap;

        public ScanThread(Handler msgh, String fnames[], boolean _isPreview,
                          int pmWidth, int pmHeight, boolean retBitmap) {
            h = msgh;
            fileNames = fnames;
            isPreview = _isPreview;
            previewMaxWidth = pmWidth;
            previewMaxHeight = pmHeight;
            returnBitmap = retBitmap;
        }

        /**
         * Native progress callback: each report whose error is not -1 becomes a MSG_PROGRESS
         * message. Every call returns the continueScan flag to the native caller.
         */
        private class SaneHandle implements SaneNative.ScanHandle {

            @Override
            public boolean scanMessage(int bytesNeeded, int bytesReceived, int error) {
                if (error != -1) {
                    Message msg = h.obtainMessage();
                    msg.what = MSG_PROGRESS;
                    Utils.scanDebugLog("TAG", "!!! ScanDriverSane.CaneHandle.scanMessage");
                    Bundle bundle = new Bundle(3);
                    bundle.putInt("needed", bytesNeeded);
                    bundle.putInt("recvd", bytesReceived);
                    bundle.putInt("error", error);
                    msg.setData(bundle);
                    h.sendMessage(msg);
                }
                return continueScan;
            }
        }

        /**
         * Message codes matched by mHandler's switch.
         */
        public static final int MSG_PROGRESS = 2;
        public static final int MSG_BITMAP = 1;
        public static final int MSG_FINISH = 3;

        /**
         * Pushes the driver's option values to the device, scans, and always ends with MSG_FINISH,
         * which carries the SANE error, or 9 when the device could not be opened or the scan was
         * not started.
         */
        @Override
        public void run() {
            Looper.prepare();
            boolean scanDone = false;
            boolean scanStarted = false;
            String fileName = null;
            Utils.scanDebugLog("TAG", "!!!  THREAD SCAN RUN");
            // Registers the progress callback before opening, so reports from this scan reach this
            // thread's handler.
            SaneNative.setScanHandle(new SaneHandle());
            String connStr = getTransport().getConnectionString();
            String devName = connStr.substring(7);
            Utils.scanDebugLog("TAG", "try open deviceID " + devName);
            int sid = SaneNative.open(devName);
            if (sid >= 0) {
                try {
                    Utils.scanDebugLog("TAG", "try starts");
                    Bitmap b = null;
                    ScannerOption resolutionOption = ((ScannerOption) getOption("resolution"));
                    ScannerOption previewOption = ((ScannerOption) getOption("preview"));
                    // The user's resolution is saved as text before a preview overwrites it, so it
                    // can be restored after the commit.
                    String tmpDpi = null;
                    if (resolutionOption != null)
                        tmpDpi = new String(((ScannerOption) getOption("resolution")).getScannerOptionValue().getId());
                    if (isPreview) {
                        if (resolutionOption != null) {
                            // A preview scans at the smallest allowed resolution. setOption then
                            // looks the option up by id and sets that same value on it.
                            resolutionOption.SetValue(resolutionOption.getMinConstraintValue().getId());
                            setOption(resolutionOption.getId(), resolutionOption.getScannerOptionValue());
                        }
                        if (previewOption != null) {
                            previewOption.SetValue("true");
                            setOption(previewOption.getId(), previewOption.getScannerOptionValue());
                        }
                    } else {
                        if (previewOption != null) {
                            previewOption.SetValue("false");
                            setOption(previewOption.getId(), previewOption.getScannerOptionValue());
                        }
                    }

                    // Every kept option is written to the device in list order. If options is
                    // null, nothing is committed, the scan never starts and the result is 9.
                    if (options != null) {
                        Iterator<ScannerOption> it = options.iterator();
                        ScannerOption op;
                        while (it.hasNext()) {
                            op = it.next();
                            Utils.scanDebugLog("TAG", "!!! commit value = " + op.getValue(0));
                            op.commitValue(sid);
                        }
                        // The saved resolution is restored locally only, after the commit. The
                        // device therefore scans at the preview resolution while the driver again
                        // reports the user's value.
                        if (resolutionOption != null) {
                            resolutionOption.SetValue(tmpDpi);
                            setOption(resolutionOption.getId(), resolutionOption.getScannerOptionValue());
                        }

                        scanStarted = true;
                        SaneNative.scan(sid, fileNames);

                        // fileName stays null when none of the given paths exists.
                        for (String fname : fileNames) {
                            if (new File(fname).exists()) {
                                fileName = fname;
                                break;
                            }
                        }

                        // if scan had no error and continueScan flag
                        // is true, return bitmap by handler
                        Utils.scanDebugLog("TAG", "!!! continueScan = " + continueScan);
                        if (SaneNative.getSaneError() == 0 && continueScan) {
                            scanDone = true;
                            if (returnBitmap) {
                                // The sample size is the smallest power of two not below the
                                // larger of the two shrink ratios. For example, 2550x3300 into
                                // 400x600 gives ratios 6 and 5, so 6 is used and inSampleSize goes
                                // 1, 2, 4, 8. A zero maximum makes the division throw, which the
                                // catch below logs before the finish message.
                                int width = SaneNative.getScanImageWidth();
                                int dw = width / previewMaxWidth;
                                int height = SaneNative.getScanImageHeight();
                                int dh = height / previewMaxHeight;
                                if (dh > dw) {
                                    dw = dh;
                                }

                                BitmapFactory.Options opts = new BitmapFactory.Options();
                                opts.inSampleSize = 1;
                                while (opts.inSampleSize < dw) {
                                    opts.inSampleSize *= 2;
                                }

                                // sometimes image is not available for decoding
                                boolean image_not_ready = true;
                                // Makes up to five attempts and stops at the first decode that
                                // does not throw, even if it returns null. A preview's file is
                                // deleted after that attempt.
                                for (int ntryes = 5; image_not_ready && ntryes > 0; ntryes--) {
                                    try {
                                        b = BitmapFactory.decodeFile(fileName, opts);
                                        image_not_ready = false;
                                        if (isPreview) {
                                            // remove file
                                            new File(fileName).delete();
                                        }
                                    } catch (Exception ee) {
                                    }
                                }
                                Message msg = h.obtainMessage();
                                msg.what = MSG_BITMAP;
                                msg.obj = b;
                                Utils.scanDebugLog("TAG", "!!! send preview message");
                                h.sendMessage(msg);
                            }
                        }
                    }
                } catch (SaneNative.SaneException e) {
                    Utils.scanDebugLog("TAG", "!!! SaneException");
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e1) {
                    Utils.scanDebugLog("TAG", "!!! UnsupportedEncodingException");
                    e1.printStackTrace();
                } catch (Exception e2) {
                    Utils.scanDebugLog("TAG", "!!! Exception");
                    e2.printStackTrace();
                } finally {
                    // Runs after success or any caught exception. It closes the session, clears
                    // both flags and always sends MSG_FINISH, with error 9 when the scan never
                    // started and otherwise the SANE error left by the scan.
                    Utils.scanDebugLog("TAG", "!!! thread scan run finally");
                    SaneNative.close(sid);
                    continueScan = false;
                    scanRunning = false;
                    Message msg = h.obtainMessage();
                    msg.what = MSG_FINISH;
                    Bundle bundle = new Bundle(2);
                    int error;
                    if (sid < 0 || !scanStarted) {
                        error = 9;
                    } else {
                        error = SaneNative.getSaneError();
                    }
                    bundle.putInt("error", error);
                    bundle.putString("fname", fileName);
                    msg.setData(bundle);
                    h.sendMessage(msg);
                }
            } else {
                // The open failed, so sid is negative here and the result is always 9. The same
                // finish message is sent so the callback still learns the scan ended.
                Utils.scanDebugLog("TAG", "!!! thread scan run finally");
                SaneNative.close(sid);
                continueScan = false;
                scanRunning = false;
                Message msg = h.obtainMessage();
                msg.what = MSG_FINISH;
                Bundle bundle = new Bundle(2);
                int error;
                if (sid < 0) {
                    error = 9;
                } else {
                    error = SaneNative.getSaneError();
                }
                bundle.putInt("error", error);
                bundle.putString("fname", fileName);
                msg.setData(bundle);
                h.sendMessage(msg);
            }
        }
    }

    public class ScanDriverErrorException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}

package com.torrofen.printservice.discover;

import android.content.Context;
import android.os.Looper;

import com.torrofen.printservice.IDiscoverHandler;
import com.torrofen.printservice.IPrinter;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.scan.SANEDevice;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DiscoverSANE extends DiscoverWiFi {

    List<IPrinter> printersList = null;

    public DiscoverSANE(Context context, int timeout, IDiscoverHandler status, String tag, Set<String> rq_pid) {
        super(context, timeout, status, tag, rq_pid);
    }

    public DiscoverSANE(Context context, int timeout, IDiscoverHandler status, Set<String> rq_pid) {
        super(context, timeout, status, "DiscoverSANE", rq_pid);
    }

    @Override
    public void run() {
        super.run();

        // Discovery runs only when libStatus returns 0; otherwise finish is still called, with no
        // devices.
        if (SaneNative.libStatus() == 0) {
            printersList = new ArrayList<IPrinter>();

            GetDevsThread getDevs = new GetDevsThread();

            // Cleared before start so the callback keeps discovery going until told to stop.
            getDevs.stop_getdevs[0] = false;

            getDevs.start();

            Utils.scanDebugLog("DiscoverSANE", "sane discovery thread start");
            while (true) {
                // destroyed comes from the superclass. When it is set, the worker is told to stop
                // and the loop ends without waiting for the worker to exit.
                synchronized (destroyed) {
                    if (destroyed[0]) {
                        Utils.scanDebugLog("DiscoverSANE", "need to destroy thread");
                        synchronized (getDevs.stop_getdevs) {
                            getDevs.stop_getdevs[0] = true;
                        }
                        break;
                    }
                }

                try {
                    // An interrupt ends polling early; the devices found so far are still
                    // reported.
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }

                synchronized (getDevs.stop_getdevs) {
                    if (getDevs.stop_getdevs[0]) {
                        break;
                    }
                }
            }

            Utils.scanDebugLog("DiscoverSANE", "getDevs updateprinters");
            // Runs on this thread after the loop and reports whatever the worker has collected,
            // even if it was stopped early.
            getDevs.updatePrinters();
        } else {
            Utils.scanDebugLog("DiscoverSANE", "error: libSane not found");
        }

        Utils.scanDebugLog("DiscoverSANE", "sane discovery thread stopped");
        status.finish(getClass().getName());
    }

    class GetDevsThread extends Thread {
        /**
         * The array is both the stop flag and the monitor for reading and writing it.
         */
        public boolean[] stop_getdevs = new boolean[1];
        volatile ArrayList<Printer> printers;
        volatile int readOptionsResult;
        volatile boolean[] readOptionRun;

        public void updatePrinters() {
            Printer p;
            Utils.scanDebugLog("DiscoverSANE", "updatePrinters");
            readOptionRun = new boolean[1];
            // Read once into a local; it is null if the worker's run has not yet created the list,
            // and nothing is reported then.
            ArrayList<Printer> list = printers;
            if (list == null) {
                return;
            }
            ArrayList<Printer> snapshot;
            synchronized (list) {
                // Copied under the list's lock so the native callback can keep adding while the
                // devices are reported.
                snapshot = new ArrayList<Printer>(list);
            }
            for (Iterator<Printer> iterator = snapshot.iterator(); iterator.hasNext(); ) {
                p = iterator.next();
                status.printerReceived(p);
            }
        }

        @Override
        public void run() {
            // Created at the start of run; until then updatePrinters sees null.
            printers = new ArrayList<Printer>();

            Utils.scanDebugLog("DiscoverSANE", "discover sane run");

            Looper.prepare();


            // The code's case comments read 1 as a new device, 2 as finished and 0 as cancelled.
            // Whatever the type, the return value comes from stop_getdevs: 1 while it is clear, 0
            // once it is set.
            SaneNative.GetDevicesMessage msg = new SaneNative.GetDevicesMessage() {
                @Override
                public int message(int msgtype, SANEDevice devptr) {
                    switch (msgtype) {
                        // new device found
                        case 1:
                            Utils.scanDebugLog("DiscoverSANE", "getDeviceCallback new device: " + devptr.name);

                            // Only devices for which printerFromDevice returns a non-null Printer
                            // are added.
                            Printer p = SaneNative.printerFromDevice(devptr, rq_pid);
                            if (p != null) {
                                synchronized (printers) {
                                    printers.add(p);
                                }
                            }
                            break;
                        // discovery finished
                        case 2:
                            Utils.scanDebugLog("DiscoverSANE", "getDeviceCallback finish, devices count=" + printers.size());
                            break;
                        case 0:
                            Utils.scanDebugLog("DiscoverSANE", "getDeviceCallback cancel");
                            break;
                    }

                    Utils.scanDebugLog("DiscoverSANE", "synchronized( stop_getdevs )");

                    // 1 continues the discovery, 0 stops it
                    synchronized (stop_getdevs) {
                        return (stop_getdevs[0] ? 0 : 1);
                    }
                }
            };

            // With rq_pid given, only the listed devices are probed and the full native discovery
            // is skipped.
            if (rq_pid != null) {
                Utils.scanDebugLog("DiscoverSANE", "mmm search recent devices");

                for (String pid : rq_pid) {
                    if (pid.startsWith("sane://")) {
                        String ip = SaneNative.getParam(pid, "sane://", "|");
                        ip = SaneNative.extractIPfromSaneString(ip);

                        Runtime runtime = Runtime.getRuntime();

                        int exit = 1;
                        try {
                            // A single ping; the device is added only on exit code 0. An exception
                            // keeps exit at 1, so the device is skipped.
                            Process proc = runtime.exec("ping -c 1 " + ip);
                            proc.waitFor();
                            exit = proc.exitValue();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if (exit == 0) {
                            Printer p = SaneNative.printerFromPID(pid);
                            if (p != null) synchronized (printers) { printers.add(p); }
                        }
                    }
                }

                // Tells the polling loop in run that probing is done.
                synchronized (stop_getdevs) {
                    stop_getdevs[0] = true;
                }
            } else {
                SaneNative.resetDiscovery();

                // step through the discovery until it reports status 5
                int ret = 0;
                // The loop ends only when getDevicesStep returns 5; setting stop_getdevs changes
                // only what the callback returns.
                while (ret != 5) {
                    ret = SaneNative.getDevicesStep(msg);
                }

                synchronized (stop_getdevs) {
                    stop_getdevs[0] = true;
                }
            }
        }
    }
}

package com.torrofen.printservice.discover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torrofen.printservice.DiscoverListener;
import com.torrofen.printservice.OperationStage;
import com.torrofen.printservice.PrintResult;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.bt.BTAdapter;
import com.torrofen.printservice.bt.BTDevice;
import com.torrofen.printservice.bt.BTSocket;
import com.torrofen.printservice.devices.BluetoothAddress;
import com.torrofen.printservice.devices.BluetoothSerialAddress;
import com.torrofen.printservice.devices.DeviceAddress;
import com.torrofen.printservice.devices.StarMicronicsAddress;
import com.torrofen.printservice.libpack.Printer;
import com.torrofen.printservice.util.UserInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Scans for Bluetooth printers for up to timeout ms. Each accepted printer is added to
 * listPrinter, and the whole list is passed to printerFound. onComplete follows once per run
 * unless destroy() came first.
 */
public class BluetoothDiscover extends DiscoverThread {

    private BTAdapter bta;
    private BroadcastReceiver br;

    /**
     * A one-element array, so the flag can also serve as the lock that destroy() and run() share.
     */
    private boolean[] destroyed = new boolean[1];

    private List<com.torrofen.printservice.Printer> listPrinter;
    private DiscoverListener discoverCallback;
    /**
     * Null means no filter, and every printer is reported.
     */
    private final Set<String> rq_pid;

    public BluetoothDiscover(Context context, int timeout, DiscoverListener discoverCallback, Set<String> rq_pid) {
        super(context, timeout, "bluetooth", rq_pid);
        this.discoverCallback = discoverCallback;
        this.rq_pid = rq_pid;
        listPrinter = new ArrayList<com.torrofen.printservice.Printer>();
    }

    /**
     * The flag is also read by run() under the same lock. interrupt() wakes any sleep in parseDev
     * so the thread can stop early.
     */
    public void destroy() {
        synchronized (destroyed) {
            destroyed[0] = true;
            this.interrupt();
        }
    }

    public void run() {

        super.run();

        // Cleared on every run, so the printers reported to the callback come only from the
        // current scan.
        listPrinter.clear();

        // Set only when starting discovery fails, and it alone turns the result into
        // DISCOVER_ERROR.
        String last_error = null;

        synchronized (destroyed) {
            if (destroyed[0]) {
                return;
            }
        }

        // Filled by the receiver and drained by this thread. Each size check and its remove run
        // under this lock, so the pair stays atomic.
        final Vector<BTDevice> devices = new Vector<BTDevice>();

        try {
            bta = BTAdapter.getDefault();
            if ((bta != null) && bta.isEnabled()) {
                br = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctx, Intent intent) {
                        try {
                            BTDevice btd = bta.getDeviceFromIntentResult(intent);
                            if (btd != null) {
                                synchronized (devices) {
                                    devices.add(btd);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            PrintersManager.reportThrowable(ex);
                        }
                    }
                };
                // Registered before startDiscovery, so found-device broadcasts of this scan reach
                // the vector.
                context.registerReceiver(br, bta.getDiscoveryIntentFilter());
                // An earlier discovery is cancelled first so that startDiscovery begins a fresh
                // scan.
                if (bta.isDiscovering()) {
                    bta.cancelDiscovery();
                }
                bta.startDiscovery();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            last_error = ex.getMessage();
            PrintersManager.reportThrowable(ex);
        }

        // A null br means the adapter was missing or disabled. In that case no scan happens, and
        // finish still reports OK with no printers.
        if ((last_error == null) && (br != null)) {
            long st = System.currentTimeMillis();

            Vector<BTDevice> ndevices = new Vector<BTDevice>();

            Vector<BTDevice> possiblePairedTscDevices = new Vector<BTDevice>();

            // Addresses already handled in this run, whether accepted during the scan or finally
            // reported afterwards.
            HashSet<String> fdev = new HashSet<String>();
            BTDevice dev;
            try {
                do {
                    dev = null;
                    synchronized (devices) {
                        if (devices.size() > 0) {
                            dev = devices.remove(0);
                        }
                    }
                    if (dev != null) {
                        try {
                            // The discovery broadcast can deliver the same device more than once.
                            // An address is recorded only after parseDev accepts it, so a rejected
                            // device can be queued again in ndevices.
                            if (fdev.contains(dev.getAddress())) {
                                // In a do-while, continue jumps to the loop condition and skips
                                // the destroyed check and the yield for this pass.
                                continue;
                            }

                            // 7936 represents TSC printers
                            if (dev.getDeviceClass() == 7936 && dev.getBondState()) {
                                // Paired 7936 devices are not probed here. For them parseDev would
                                // open an RFCOMM socket, and that is left until discovery is
                                // cancelled below. Unpaired ones go straight to parseDev, which
                                // then skips the probe.
                                possiblePairedTscDevices.add(dev);
                            } else {
                                if (parseDev(dev, false)) {
                                    fdev.add(dev.getAddress());
                                } else {
                                    ndevices.add(dev);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            PrintersManager.reportThrowable(ex);
                        }
                    }
                    synchronized (destroyed) {
                        if (destroyed[0]) {
                            break;
                        }
                    }
                    // There is no sleep: the loop keeps polling until the adapter stops
                    // discovering, timeout ms pass, or destroy() is seen.
                    Thread.yield();
                } while (bta.isDiscovering() && (System.currentTimeMillis() - st < timeout));
                // Unregistering before cancelling stops further devices from being appended to the
                // shared vector once the loop has stopped reading it.
                context.unregisterReceiver(br);
                if (bta.isDiscovering()) {
                    bta.cancelDiscovery();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                PrintersManager.reportThrowable(ex);
            }

            // This runs after discovery has been cancelled. Each device is fetched again by
            // address, and do_null_name is true so a nameless printer is still listed under its
            // address.
            for (int i = 0; i < possiblePairedTscDevices.size(); i++) {
                try {
                    dev = bta.getRemoteDevice(possiblePairedTscDevices.get(i).getAddress());
                    if (!fdev.contains(dev.getAddress())) {
                        this.parseDev(dev, true);
                        // Recorded even when parseDev rejected it, so the ndevices pass cannot
                        // report the same address again.
                        fdev.add(dev.getAddress());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    PrintersManager.reportThrowable(ex);
                }
            }

            // Devices rejected during the scan get a second chance here with do_null_name true.
            // Addresses already accepted in fdev are skipped, so each printer is reported once.
            for (int i = 0; i < ndevices.size(); i++) {
                try {
                    dev = bta.getRemoteDevice(ndevices.get(i).getAddress());
                    if (!fdev.contains(dev.getAddress())) {
                        this.parseDev(dev, true);
                        fdev.add(dev.getAddress());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    PrintersManager.reportThrowable(ex);
                }
            }
        }

        OperationStage result = OperationStage.OK;
        if (last_error != null) {
            result = OperationStage.DISCOVER_ERROR;
            PrintResult type = PrintResult.ERROR_BLUETOOTH;
            type.setMessage(last_error);
            result.setResult(type);
        }

        // Also reached after destroy() broke out of the scan loop. Only the early return above
        // ends a run without this callback.
        discoverCallback.onComplete(result);
    }

    /**
     * Returns false only when the device is rejected as not a printer (class 0 without a Printstik
     * name, a printer with no name while do_null_name is false, or a Star Micronics name whose
     * probe finds no printer), so run() can retry it later with do_null_name true. True is
     * returned even when rq_pid filters the printer out or its class is not a printer class.
     */
    private boolean parseDev(BTDevice dev, boolean do_null_name) {
        // 7936 is 0x1F00, whose major class (0x1F00 & 0x1f00) >> 8 is 31, not 6. Such a device
        // passes the printer test below only if cls is rewritten to 0x680.
        int cls = dev.getDeviceClass();
        String name = dev.getName();
        String model = name;

        // TSC printers
        if (cls == 7936) {
            boolean paired = false;
            try {
                // A failed bond-state read counts as unpaired, so only the BT-SPP name can still
                // classify the device.
                paired = dev.getBondState();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (paired) {
                BTSocket socket = null;
                try {
                    // From here on, any failure lands in the catch below, where only the BT-SPP
                    // name can still mark the device as a printer.
                    socket = dev.connectRfcommSocket();
                    OutputStream outputStream = socket.getOutputStream();
                    InputStream inputStream = socket.getInputStream();

                    // Request printer model
                    outputStream.write("OUT GETSETTING$(\"SYSTEM\",\"INFORMATION\",\"MODEL\")\r\n".getBytes());
                    outputStream.flush();

                    StringBuilder sb = new StringBuilder();
                    byte[] buffer = new byte[100];
                    boolean f = false;
                    // Polls for up to 10 x 50 ms = 500 ms, and stops early once a line terminator
                    // arrives. A response that arrives later is ignored, and then only the BT-SPP
                    // name fallback below can classify the device.
                    for (int count = 0; (count < 10) && !f; count++) {
                        Thread.sleep(50);
                        if (inputStream.available() > 0) {
                            // read() is limited to available(), which can be larger than the
                            // 100-byte buffer. In that case the call fails and falls into the
                            // catch below, where only the BT-SPP name still marks the device as a
                            // printer.
                            int read = inputStream.read(buffer, 0, inputStream.available());
                            String s = new String(buffer, 0, read);
                            sb.append(s);
                            if (s.contains("\n")) {
                                f = true;
                            }
                        }
                    }

                    // Closed as soon as reading ends, and the reply is matched afterwards.
                    socket.destroy();

                    String response = sb.toString();

                    // The first match wins. The BT-SPP name is used only when the reply names none
                    // of these models.
                    if (response.contains("Alpha-4L")) {
                        // 0x680 is the value the printer-class test further down accepts: major
                        // class (0x680 & 0x1f00) >> 8 = 6 with the 0x80 bit set.
                        cls = 0x680;
                        model = "TSC Alpha-4L";
                    } else if (response.contains("Alpha-3R")) {
                        cls = 0x680;
                        model = "TSC Alpha-3R";
                    } else if (response.contains("Alpha-4R")) {
                        cls = 0x680;
                        model = "TSC Alpha-4R";
                    } else if ("BT-SPP".equals(name)) {
                        cls = 0x680;
                        model = "TSC Printer";
                    }

                } catch (Exception ex) {
                    if (socket != null) {
                        try {
                            socket.destroy();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if ("BT-SPP".equals(name)) {
                        cls = 0x680;
                        model = "TSC Printer";
                    }
                    ex.printStackTrace();
                }
            } else {
                if ("BT-SPP".equals(name)) {
                    cls = 0x680;
                    model = "TSC Printer";
                }
            }
        }

        // Checked after the TSC probe, so a 7936 device named GWP-80B is accepted whether or not
        // the probe matched.
        if ((cls == 7936) && (name != null)) {
            if (name.equalsIgnoreCase("GWP-80B")) {
                cls = 0x680;
            }
        }

        // Printstik
        if (cls == 0) {
            // Only the first test is case-sensitive; the other two compare the lowercased name.
            if ((name != null) && (name.contains("printstik") || name.toLowerCase().contains("printerstick") || name.toLowerCase().contains("printerstik"))) {
                cls = 0x680;
            } else {
                return false;
            }
        }

        // Printer device class is 6 (image) with 0x80 flag (printer)
        if ((((cls & 0x1f00) >> 8) == 6) && ((cls & 0x80) != 0)) {
            // Reached only for a printer class. Any other class falls through to return true
            // without reporting.
            if (name == null) {
                if (do_null_name) {
                    name = dev.getAddress();
                } else {
                    return false;
                }
            }

            // The pid is derived from the name, which may be the device address when the device
            // has no name. It must match an entry in rq_pid when a filter is given.
            final String pid = name + "._pdl-datastream._bluetooth.local.";

            if ((rq_pid == null) || rq_pid.contains(pid)) {

                Printer printer = new Printer(1);
                DeviceAddress transportType = null;

                String trim_model = "";
                // Names starting with BT (for example BT-SPP) give an empty model, so the title
                // falls back to "Bluetooth Printer".
                if ((model == null) || model.startsWith("BT")) {
                    trim_model = "";
                } else {
                    trim_model = model.trim();

                    int index = trim_model.lastIndexOf("-");
                    // Drops a trailing "-<digit>" suffix, for example "Deskjet 450-1" becomes
                    // "Deskjet 450". The later rules run in order on the result, so an earlier
                    // rewrite can change which later prefix tests match.
                    if ((index == (trim_model.length() - 2)) && (trim_model.charAt(trim_model.length() - 1) >= '0') && (trim_model.charAt(trim_model.length() - 1) <= '9')) {
                        trim_model = trim_model.substring(0, trim_model.length() - 2).trim();
                    }
                    index = trim_model.indexOf("(");
                    if (index >= 0) {
                        // Cuts at the first "(", for example "Deskjet 450 (BT)" becomes "Deskjet
                        // 450".
                        trim_model = trim_model.substring(0, index).trim();
                    }
                    index = trim_model.indexOf(" S/N");
                    if (index >= 0) {
                        trim_model = trim_model.substring(0, index).trim();
                    }
                    index = trim_model.indexOf(" SN:");
                    if (index >= 0) {
                        trim_model = trim_model.substring(0, index).trim();
                    }

                    index = trim_model.indexOf(" series-");
                    if (index >= 0) {
                        // Keeps text up to and including the space, for example "Photosmart A640
                        // series-XYZ" becomes "Photosmart A640 series".
                        trim_model = trim_model.substring(0, index + 1).concat("series");
                    }

                    if (trim_model.startsWith("Photosmart") || trim_model.startsWith("photosmart")
                            || trim_model.startsWith("Officejet") || trim_model.startsWith("officejet")
                            || trim_model.startsWith("Deskjet") || trim_model.startsWith("deskjet")
                            || trim_model.startsWith("dj450")) {
                        // Only these exact capitalisations get the HP prefix.
                        trim_model = "HP " + trim_model;
                    }
                    if (trim_model.startsWith("Canon DS700")) {
                        trim_model = "Canon SELPHY DS700";
                    }
                    if (trim_model.startsWith("Canon DS810")) {
                        trim_model = "Canon SELPHY DS810";
                    }
                    if (trim_model.startsWith("PM-A890")) {
                        trim_model = "Epson PM-A890";
                    }
                    if (trim_model.startsWith("TM-P80")) {
                        trim_model = "Epson TM-P80";
                    }
                    if (trim_model.startsWith("Stylus Photo")) {
                        trim_model = "Epson " + trim_model;
                    }
                    if (trim_model.startsWith("OJL411")) {
                        trim_model = "HP Officejet 100 Mobile l411";
                    }
                    if (trim_model.startsWith("OJL511") || "OfficeJet150".equals(trim_model)) {
                        trim_model = "HP OfficeJet 150 Mobile l511";
                    }
                    if (trim_model.startsWith("PJ-") || trim_model.startsWith("MW-") || trim_model.startsWith("RJ-")) {
                        // Removes the last four characters, for example "PJ-623xxxx" becomes
                        // "Brother PJ-623". The name must be at least four characters long, which
                        // the PJ-/MW-/RJ- prefix guarantees.
                        trim_model = "Brother " + trim_model.substring(0, trim_model.length() - 4);
                    }
                    // The serial transport chosen here is kept, because the new name matches none
                    // of the later rules.
                    if (trim_model.contains("printstik") || trim_model.toLowerCase().contains("printerstick") || trim_model.toLowerCase().contains("printerstik")) {
                        trim_model = "PlanOn PrintStik";
                        transportType = new BluetoothSerialAddress(pid, dev.getAddress());
                    }
                    // Any model containing MPT, wherever it appears, gets the PRT prefix.
                    if (trim_model.contains("MPT")) {
                        trim_model = "PRT " + trim_model;
                    }
                    if (trim_model.contains("T9 BT Printer")) {
                        trim_model = "SPRT " + trim_model;
                    }
                    if (trim_model.contains("T10 BT Printer")) {
                        trim_model = "SPRT " + trim_model;
                    }
                    if (trim_model.startsWith("MFC-")) {
                        trim_model = "Brother " + trim_model;
                    }

                    if (trim_model.startsWith("ASL Ap")) {
                        int dashIndex = trim_model.indexOf("-");
                        // substring(4) skips "ASL " and stops at the first '-' if there is one,
                        // for example "ASL Apex2-X" becomes "Able Systems Apex2".
                        trim_model = "Able Systems " + (dashIndex < 0 ? trim_model.substring(4) : trim_model.substring(4, dashIndex)).trim();
                    }

                    // Every model starting with XX gets the same generic title.
                    if (trim_model.startsWith("XX")) {
                        trim_model = "Zebra Bluetooth Printer";
                    }
                    if (trim_model.startsWith("MZ320")) {
                        trim_model = "Zebra " + trim_model;
                    }
                    if (trim_model.contains("datamax")) {
                        trim_model = "Datamax Bluetooth Printer";
                    }

                    if (trim_model.startsWith("Zicox")) {
                        // A name that is exactly "Zicox" stays as it is, while "ZicoxCC3" becomes
                        // "Zicox CC3".
                        if (trim_model.length() > 5) {
                            trim_model = "Zicox " + trim_model.substring(5);
                        }
                    }

                    if (trim_model.startsWith("FTP-")) {
                        // Keeps the text up to the first space, for example "FTP-628 ABC" becomes
                        // "Fujitsu FTP-628".
                        int index_ = trim_model.indexOf(" ");
                        if (index_ >= 0) {
                            trim_model = trim_model.substring(0, index_).trim();
                        }
                        trim_model = "Fujitsu " + trim_model;
                    }

                    if (trim_model.startsWith("RG-")) {
                        trim_model = "Rego " + trim_model;
                    }

                    // The Star Micronics probe decides acceptance: if it reports no printer the
                    // device is rejected. If the probe throws an exception, the device falls
                    // through and is listed with the default Bluetooth transport.
                    if (trim_model.toLowerCase().contains("star") && trim_model.toLowerCase().contains("micronics")) {
                        try {
                            DiscoverStarMicronics discoverStarMicronics = new DiscoverStarMicronics(DiscoverStarMicronics.PrinterType.BT, dev.getAddress(), context);
                            if (discoverStarMicronics.getPrinterFound()) {
                                String mm = discoverStarMicronics.getModel();
                                // The probed model is appended after a space, or nothing is added
                                // when the probe gives none.
                                trim_model += mm != null ? " " + mm : "";
                                // A fresh table that holds only the port name and settings the
                                // probe returned.
                                printer.capabilities = new Hashtable<>();

                                String portName = discoverStarMicronics.getPortName();
                                if (portName != null) {
                                    printer.capabilities.put("portName", portName);
                                }
                                String portSettings = discoverStarMicronics.getPortSettings();
                                if (portSettings != null) {
                                    printer.capabilities.put("portSettings", portSettings);
                                }

                                transportType = new StarMicronicsAddress(pid, discoverStarMicronics.getPortName());
                            } else {
                                return false;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                // BTTransportType is the default unless a Printstik or Star Micronics transport
                // was chosen above.
                if (transportType == null) {
                    transportType = new BluetoothAddress(pid, dev.getAddress());
                }
                printer.addTransport(transportType);
                printer.ids.add(pid);
                printer.online = true;

                printer.owner = new UserInfo();
                // The raw device name, or the address when the device had none.
                printer.owner.name = name;
                printer.model = trim_model;
                // The title uses the model only when the model is non-empty and differs from the
                // raw name.
                printer.title = (((trim_model.length() != 0) && !name.equals(trim_model)) ? trim_model : "Bluetooth Printer");
                printer.description = dev.getAddress();

                // The list is locked because the callback receives this same list object, not a
                // copy.
                synchronized (listPrinter) {
                    listPrinter.add(printer);
                }

                // printerFound gets the whole list each time, so earlier printers are delivered
                // again with every new one.
                discoverCallback.printerFound(listPrinter);
            }
        }
        return true;
    }

    /**
     * True only when a default adapter exists and is enabled. An exception counts as unavailable.
     */
    public static boolean isAvailable(Context context) {
        try {
            BTAdapter bta = BTAdapter.getDefault();
            if ((bta != null) && bta.isEnabled()) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            PrintersManager.reportThrowable(ex);
        }
        return false;
    }

}

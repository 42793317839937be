/*
 * Discovers network printers with SNMP. run takes a Wi-Fi lock and starts sender threads while
 * holding the stopped lock. A broadcast thread then sends sysName GetRequests to IPv4 broadcast or
 * IPv6 all-nodes addresses, while run drains the reply packets found in responses and starts one
 * SnmpHostProbe per new sender address. Each probe queries its host over its own UDP socket for
 * model and port data, builds Printer objects and passes them to the callback. The one-element
 * stopped array is both the shared stop flag and the lock every loop polls; destroy sets it and
 * interrupts the threads, and request ids come from one shared counter.
 */
package com.torrofen.printservice.discover;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.torrofen.printservice.DiscoveryCallback;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.libpack.Printer;
import com.torrofen.printservice.devices.DeviceAddress;
import com.torrofen.printservice.devices.LpdAddress;
import com.torrofen.printservice.devices.RawAddress;
import com.torrofen.printservice.snmp.BerDecoder;
import com.torrofen.printservice.snmp.NullValue;
import com.torrofen.printservice.snmp.ObjectIdentifier;
import com.torrofen.printservice.snmp.SNMPBadValueException;
import com.torrofen.printservice.snmp.SnmpMessage;
import com.torrofen.printservice.snmp.SnmpPdu;
import com.torrofen.printservice.snmp.SnmpSequence;
import com.torrofen.printservice.snmp.VarBind;
import com.torrofen.printservice.util.UserInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class SnmpPrinterDiscovery extends Discoverer {

    /**
     * Single-slot array so the counter can serve as its own lock; it starts at 0, so the first id
     * handed out is 1, and ids do not repeat within a pass until the int wraps.
     */
    private final int[] requestIds = new int[1];
    /**
     * Name given to the constructor and forwarded to createIppAddress for every IPP transport;
     * SnmpHostProbe.run declares a local with the same name, so the probe reaches this field
     * through SnmpPrinterDiscovery.this.
     */
    private String printerName;
    /**
     * Every host probe started by run is recorded here so destroy can interrupt the ones still
     * alive; entries are added while holding the stopped lock, right after the stop flag is
     * checked.
     */
    private ArrayList<SnmpHostProbe> probeThreads = new ArrayList<SnmpPrinterDiscovery.SnmpHostProbe>();

    // Sends sysName requests three times, one second apart, to the broadcast addresses
    // or, for IPv6 senders, to the all-nodes multicast address.
    private Thread broadcastThread = new Thread() {
        @Override
        public void run() {
            // Any exception, including a failure to resolve the multicast address or to build a
            // request, ends all remaining sends and is reported.
            try {
                Vector<InetAddress> broadcastAddresses = getBroadcastAddresses();
                // FF02::1 is the IPv6 link-local all-nodes group; IPv6 senders use it because
                // broadcast addresses exist only for IPv4.
                InetAddress allNodes = InetAddress.getByName("FF02::1");
                // The stop flag is checked before each round, each sender and each broadcast
                // address, so after destroy at most one more datagram goes out.
                for (int attempt = 0; attempt < 3; attempt++) {
                    synchronized (stopped) {
                        if (stopped[0]) {
                            return;
                        }
                    }
                    // senderThreads is read by index; run adds every sender before this thread is
                    // started, so the list is complete by the time it is read here.
                    for (int i = 0; i < senderThreads.size(); i++) {
                        synchronized (stopped) {
                            if (stopped[0]) {
                                return;
                            }
                        }
                        ProbeThread thread = senderThreads.get(i);
                        if (thread.ipv6Address != null) {
                            // Every request gets a fresh id, but replies to these broadcasts are
                            // later parsed with request id 0, so here the ids only keep requests
                            // distinct.
                            thread.send(buildSnmpGetRequest(allNodes, nextRequestId(), "1.3.6.1.2.1.1.5.0"));
                        } else {
                            for (int j = 0; j < broadcastAddresses.size(); j++) {
                                synchronized (stopped) {
                                    if (stopped[0]) {
                                        return;
                                    }
                                }
                                thread.send(buildSnmpGetRequest(broadcastAddresses.get(j), nextRequestId(), "1.3.6.1.2.1.1.5.0"));
                            }
                        }
                    }
                    // The one-second pause spaces the three rounds; an interrupt ends the thread
                    // quietly without sending the remaining rounds.
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                PrintersManager.reportError(e);
            }
        }
    };
    
    public SnmpPrinterDiscovery(Context context, int timeout, String printerName, DiscoveryCallback listener, Set<String> printers_uri) {
        // The "snmp" tag and printers_uri go to Discoverer; printerName is kept only for building
        // IPP addresses.
        super(context, timeout, listener, "snmp", printers_uri);
        this.printerName = printerName;
    }

    /**
     * Shared by the broadcast thread and all host probes; the lock makes the increment and read
     * one step, so concurrent probes never get the same id and querySnmpValue can tell its own
     * replies from stale ones.
     */
    private int nextRequestId() {
        synchronized (requestIds) {
            requestIds[0] += 1;
            return requestIds[0];
        }
    }

    /**
     * Setting the flag first makes every loop that polls stopped exit at its next check.
     * Interrupting the probes closes their sockets, which unblocks any pending receive, and
     * interrupting this thread wakes run from responses.wait(). While run is still in its setup
     * block it holds the stopped lock, so this call waits until setup ends. The broadcast thread
     * is not interrupted but stops at its next flag check.
     */
    public void destroy() {
        synchronized (stopped) {
            stopped[0] = true;
        }
        for (int i = 0; i < probeThreads.size(); i++) {
            SnmpHostProbe probe = probeThreads.get(i);
            if (probe.isAlive()) {
                probe.interrupt();
            }
        }
        for (int i = 0; i < senderThreads.size(); i++) {
            senderThreads.get(i).interrupt();
        }
        interrupt();
    }

    @Override
    public void run() {
        // Discoverer.run runs first, and onDiscoverStarted is reported before any socket or Wi-Fi
        // lock is set up.
        super.run();
        callback.onDiscoverStarted(SnmpPrinterDiscovery.class.getName());

        String error = null;
        
        // Setup holds the stopped lock so destroy cannot set the flag halfway through creating
        // senders. Any exception here sets error, which skips the broadcast and receive loop but
        // still releases the Wi-Fi lock and reports completion.
        synchronized(stopped) {
            try {
                // A failure to create or acquire the Wi-Fi lock is reported but does not stop
                // discovery.
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    try {
                        wifiLock = wifiManager.createWifiLock("printservice");
                        wifiLock.acquire();
                    } catch (Exception e) {
                        e.printStackTrace();
                        PrintersManager.reportError(e);
                    }
                }
                
                Vector<DiscoveryTarget> discoveryTargets = getDiscoveryTargets();
               
                // An empty target list ends discovery at once, while a null list goes on with the
                // default sender only. This early return skips the final stopped update, but the
                // Wi-Fi lock is still released and onDiscoverFinished is still called.
                if ((discoveryTargets != null) && (discoveryTargets.size() == 0)) {
                    releaseWifiLock();
                    callback.onDiscoverFinished(this.getClass().getName());
                    return;
                }
                
                ProbeThread thread;
                
                // A sender with no IPv6 address is always created first; the broadcast thread
                // treats it as the IPv4 sender.
                thread = new ProbeThread(null);
                thread.start();
                
                senderThreads.add(thread);
                
                if (discoveryTargets != null) {
                    for (int i = 0; i < discoveryTargets.size(); i++) {
                        DiscoveryTarget target = discoveryTargets.get(i);
                        // One extra sender is created for each enabled target that has an IPv6
                        // address; disabled or IPv4-only targets add none, and a failure on one
                        // target is reported while the others still get senders.
                        if ((!target.enabled) || (target.ipv6Address == null)) {
                            continue;
                        }
                        try {
                            thread = new ProbeThread(target.ipv6Address);
                            thread.start(); 
                            
                            senderThreads.add(thread);
                        } catch (Exception e) {
                            e.printStackTrace();
                            PrintersManager.reportError(e);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                error = e.getMessage();
                PrintersManager.reportError(e);
            }            
        }
        
        if (error == null) {
            // The broadcast thread is started only after all senders exist, and only when setup
            // did not fail.
            broadcastThread.start();

            // Each replying address is probed at most once per pass, even though three broadcast
            // rounds and several senders may each draw a reply from it.
            HashSet<InetAddress> probedHosts = new HashSet<InetAddress>();
            
            mainloop: while (true) {
                synchronized (stopped) {
                    if (stopped[0]) {
                        break mainloop;
                    }
                }
                
                Object[] pkts_ = null;
                
                // When no reply is queued: with every sender alive, wait on responses; with some
                // senders finished, yield and poll again; with none alive, fall through to an
                // empty array, which ends the loop. Example: 3 senders with 2 alive keep yielding
                // until a reply arrives or the count changes; 0 alive gives pkts_.length 0 and a
                // break.
                synchronized (responses) {
                    if (responses.size() == 0) {
                        int aliveCount = 0;
                        for (int i = 0; i < senderThreads.size(); i++) {
                            ProbeThread thread_ = senderThreads.get(i);
                            if (thread_.isAlive()) {
                                aliveCount++;
                            }
                        }
                        if (aliveCount == senderThreads.size()) {
                            try {
                                // An interrupt from destroy also wakes this wait; if the queue is
                                // still empty, the empty array below ends the loop.
                                responses.wait();
                            } catch (InterruptedException e) {
                            }
                        } else if (aliveCount > 0) {
                            Thread.yield();
                            continue mainloop;
                        }                        
                    }

                    // Packets are copied out and the queue cleared under the lock, so the probing
                    // below runs without holding the responses monitor.
                    pkts_ = responses.toArray();
                    responses.clear();
                }

                if (pkts_.length == 0) {
                    break mainloop;
                }
                
                for (int i = 0; i < pkts_.length; i++) {
                    synchronized (stopped) {
                        if (stopped[0]) {
                            break mainloop;
                        }
                    }
                    
                    DatagramPacket pkt_ = (DatagramPacket) pkts_[i];
                    InetAddress address_ = pkt_.getAddress();
                    
                    // Deduplication is by sender address only, so a later reply from the same host
                    // is dropped even if its contents differ.
                    if (probedHosts.contains(address_)) {
                        continue;
                    }
                    probedHosts.add(address_);
                    
                    
                    // Each new host gets its own thread holding its first reply packet; the probe
                    // reads sysName from that packet instead of asking again.
                    SnmpHostProbe probeThread = new SnmpHostProbe(pkt_);

                    // The flag check, the add and the start share one lock with destroy, so a
                    // probe is either started before the flag is set, and then found and
                    // interrupted by destroy, or not started at all.
                    synchronized (stopped) {
                        if (stopped[0]) {
                            break mainloop;
                        }
                        probeThreads.add(probeThread);
                        probeThread.start();
                    }
                }
            }
        }
        
        synchronized (stopped) {
            // Set on every exit path of the loop, so probes still querying a host give up at their
            // next flag check once run ends.
            stopped[0] = true;
        }
        
        releaseWifiLock();

        callback.onDiscoverFinished(SnmpPrinterDiscovery.class.getName());
    }

    /**
     * Clears the field after a successful release, so a second call does nothing; a failed release
     * is reported and leaves the field set.
     */
    private void releaseWifiLock() {
        if (wifiLock != null) {
            try {
                wifiLock.release();
                wifiLock = null;
            } catch (Exception e) {
                e.printStackTrace();
                PrintersManager.reportError(e);
            }
        }
    }
    
    /**
     * Builds an SNMP GetRequest for a single OID: one variable binding pairing the OID with a NULL
     * value, PDU tag 0xA0 with zero error status and index, message version 0 and community
     * "public", addressed to UDP port 161.
     */
    private DatagramPacket buildSnmpGetRequest(InetAddress address, int reqID, String oidStr) throws SNMPBadValueException {
        SnmpSequence seq;
        ObjectIdentifier oid;
        NullValue val;
        VarBind varBind;
        SnmpPdu pdu;
        SnmpMessage msg;
        byte[] data;
        DatagramPacket pkt;
    
        seq = new SnmpSequence();
        oid = new ObjectIdentifier(oidStr);
        val = new NullValue();
        varBind = new VarBind(oid, val);
        seq.add(varBind);
        pdu = new SnmpPdu((byte)0xA0, reqID, 0, 0, seq);
        msg = new SnmpMessage(0, "public", pdu);
        data = msg.encode();
        pkt = new DatagramPacket(data, data.length, address, 161);
        
        return pkt;
    }

    /**
     * Empty values are turned into null as well as NULL ones, so callers see null for both.
     */
    private String[] parseResponse(DatagramPacket pkt, int reqID, String requiredOid) throws SNMPBadValueException {
        return parseResponseKeepEmpty(pkt, reqID, requiredOid, false);
    }

    /**
     * Returns null only when reqID is non-zero and differs from the PDU's id, which lets callers
     * skip stale replies; reqID 0 accepts any id. Otherwise it returns a one-element array holding
     * the value bound to requiredOid, or null when that OID is absent, its value prints as "null"
     * in any letter case, or it is empty and keepEmptyKey is false. Example: a reply binding
     * requiredOid to "" gives {""} with keepEmptyKey and {null} without.
     */
    private String[] parseResponseKeepEmpty(DatagramPacket pkt, int reqID, String requiredOid, boolean keepEmptyKey) throws SNMPBadValueException {

        byte[] data = pkt.getData();

        // The whole datagram buffer is decoded from offset 0.
        SnmpMessage msg = new SnmpMessage(BerDecoder.decode(data, 0).contents);
        SnmpPdu pdu = msg.getPdu();
        
        if ((reqID != 0) && (pdu.getRequestId() != reqID)) {
            return null;
        }

        SnmpSequence list = pdu.getVarBinds();
        for (int i = 0; i < list.size(); i++) {
            // Each variable binding is a two-element sequence of OID and value, both compared
            // through their toString text, so requiredOid must match that text exactly.
            SnmpSequence seq = (SnmpSequence)list.get(i);
            String oid = seq.get(0).toString();
            String val = seq.get(1).toString();
            if (val.equalsIgnoreCase("null")) {
                val = null;
            } else if (!keepEmptyKey && (val.length() == 0)) {
                val = null;
            }
            // The first binding whose OID matches wins; later bindings are ignored.
            if (requiredOid.equals(oid)) {
                return new String[] { val };
            }
        }
        
        return new String[] { null };
    }

    /**
     * Asks one host for one OID over the probe's socket, up to three times. Each attempt uses a
     * new request id, and replies carrying an older id, such as a late answer to an earlier
     * attempt, are discarded without using up an attempt. A receive timeout moves on to the next
     * attempt, so with the probe's 3-second timeout a silent host costs about 9 seconds per value
     * before null is returned.
     */
    private String querySnmpValue(DatagramSocket ds, InetAddress address, String oid) throws SNMPBadValueException, IOException {
        for (int x = 0; x < 3; x++) {
            synchronized (stopped) {
                if (stopped[0]) {
                    return null;
                }
            }
            
            int reqID = nextRequestId();
            // A socket already closed by SnmpHostProbe.interrupt yields null here instead of an
            // exception from send.
            if (ds.isClosed()) {
                return null;
            }
            ds.send(buildSnmpGetRequest(address, reqID, oid));
            receiveloop: while (true) {
                synchronized (stopped) {
                    if (stopped[0]) {
                        return null;
                    }
                }
                byte[] buffer = new byte[2048];
                DatagramPacket pkt = new DatagramPacket(buffer, buffer.length);
                try {
                    ds.receive(pkt);
                    String[] response = parseResponse(pkt, reqID, oid);
                    if (response == null) {
                        continue receiveloop;
                    }
                    return response[0];
                } catch (SocketTimeoutException ste) {
                    break receiveloop;
                } catch (IOException ioe) {
                    synchronized (stopped) {
                        if (stopped[0]) {
                            return null;
                        }
                    }
                    throw ioe;
                }
            }
        }
        return null;
    }

    /**
     * Probes one host found by the broadcast, starting from its sysName reply, and reports zero or
     * more printers for it; the socket is created in run and closed in its finally block or by
     * interrupt.
     */
    class SnmpHostProbe extends Thread {

        DatagramPacket pkt;

        /**
         * Per-probe UDP socket bound to an ephemeral port on any local address; it stays null
         * until run has passed its stop check.
         */
        DatagramSocket ds;

        SnmpHostProbe(DatagramPacket pkt) {
            this.pkt = pkt;
        }

        @Override
        public void interrupt() {
            // Closing the socket makes a blocked receive fail at once, because interrupting a
            // thread does not wake DatagramSocket.receive.
            super.interrupt();

            if (ds != null) {
                ds.close();
            }
        }

        @Override
        public void run() {

            // These locals collect what the host reports; printerName first holds the printer
            // count from the port monitor table and later the make-and-model text.
            String modelName = null;
            String manufacturer = null;
            String model = null;
            String description = null;
            String commandset = null;
            String usbURF = null;
            String printerName = null;
            
            try {
                InetAddress address = pkt.getAddress();
                String host = address.getHostAddress();
                // Addresses that are not 4 bytes long (IPv6) are put in brackets so they can be
                // used inside the URLs built below.
                if (address.getAddress().length != 4) {
                    host = "[" + host + "]";
                }

                // The broadcast reply is parsed with request id 0 and empty values kept, so an
                // empty sysName reaches the MAC fallback; only a missing or NULL sysName ends the
                // probe.
                String[] response = parseResponseKeepEmpty(pkt, 0, "1.3.6.1.2.1.1.5.0", true);
                if ((response == null) || (response[0] == null)) {
                    return;
                }

                synchronized (stopped) {
                    if (stopped[0]) {
                        return;
                    }
                }

                // Each probe uses its own socket, so its replies never mix with other probes or
                // with the broadcast senders; the timeout bounds each attempt in querySnmpValue.
                ds = new DatagramSocket(new InetSocketAddress((InetAddress)null, 0));
                ds.setSoTimeout(3000);

                String name = response[0];

                // without a system name, build one from the last three bytes of the MAC address
                if (name.length() == 0) {
                    // Each char of the returned value is taken as one byte, and adding 256 before
                    // dropping the first hex digit pads it to two digits. Example: last three
                    // chars 0x0A, 0x1B, 0x2C give 10a, 11b, 12c, so the name becomes NPI0A1B2C.
                    // With fewer than three chars or no reply the name stays empty.
                    String mac = querySnmpValue(ds, address, "1.3.6.1.2.1.2.2.1.6.2");
                    if (mac != null) {
                        char[] macChars = mac.toCharArray();

                        if (macChars.length > 2) {
                            name = "NPI"
                                + Integer.toHexString(macChars[macChars.length
                                        - 3] + 256).toUpperCase().substring(1)
                                + Integer.toHexString(macChars[macChars.length
                                        - 2] + 256).toUpperCase().substring(1)
                                + Integer.toHexString(macChars[macChars.length
                                        - 1] + 256).toUpperCase().substring(1);
                        }
                    }
                }

                // with a set of requested ids, only hosts matching one of them are probed
                boolean disabled = false;
                // The match is by prefix, so a host named office1 passes when printerUids holds
                // snmp_office1._ipp._tcp.local., and so does a host named office; a host named
                // lobby is skipped with no further queries. A null set means no filter.
                if (printerUids != null) {
                    disabled = true;
                    Iterator<String> i = printerUids.iterator();
                    while (i.hasNext()) {
                        String uid = i.next();
                        if (uid.startsWith("snmp_" + name)) {
                            disabled = false;
                            break;
                        }
                    }
                }

                if (!disabled) {
                    // A host is skipped when any already-known printer has an id beginning with
                    // this name.
                    boolean duplicate = false;
                    for (int j = 0; j < printers.size(); j++) {
                        Printer printer_ = printers.get(j);
                        Iterator<String> i = printer_.ids.iterator();
                        while (i.hasNext()) {
                            String uid = i.next();
                            if (uid.startsWith(name)) {
                                duplicate = true;
                                break;
                            }
                        }
                    }
                    if (!duplicate) {

                        // modelName starts as the first OID's value; the second query returns
                        // semicolon-separated KEY:value pairs whose recognised keys fill
                        // manufacturer, model, command set, description and URF.
                        modelName = querySnmpValue(ds, address, "1.3.6.1.2.1.1.1.0");

                        String gdi = querySnmpValue(ds, address, "1.3.6.1.4.1.11.2.3.9.1.1.7.0");
                        if (gdi != null) {
                            // Example: MFG:Acme;MDL:Laser 5;CMD:PCL,PS sets manufacturer Acme,
                            // model Laser 5 and commandset PCL,PS. Keys are matched
                            // case-sensitively, pairs without a colon are skipped, and a value
                            // containing a colon keeps only its text up to that colon.
                            String[] parts = gdi.split(";");
                            for (int i = 0; i < parts.length; i++) {
                                String[] parts_ = parts[i].split(":");
                                if (parts_.length < 2) {
                                    continue;
                                }
                                if ("MFG".equals(parts_[0]) || "MFR".equals(parts_[0]) || "MANUFACTURER".equals(parts_[0])) {
                                    manufacturer = parts_[1];
                                } else if ("MDL".equals(parts_[0]) || "MODEL".equals(parts_[0])) {
                                    model = parts_[1];
                                } else if ("CMD".equals(parts_[0]) || "COMMAND SET".equals(parts_[0])) {
                                    commandset = parts_[1];
                                } else if ("DES".equals(parts_[0]) || "DESCRIPTION".equals(parts_[0])) {
                                    description = parts_[1];
                                } else if ("URF".equals(parts_[0])) {
                                    usbURF = parts_[1];
                                }
                            }
                        }
                        
                        String modelName2 = querySnmpValue(ds, address, "1.3.6.1.2.1.25.3.2.1.3.1");

                        // name_ is the sysName up to its first dot, so printer1.office.lan gives
                        // printer1; a name starting with a dot is left whole.
                        String name_ = name;
                        int idx = name_.indexOf(".");
                        if (idx > 0) {
                            name_ = name_.substring(0, idx);
                        }
                        
                        // When both descriptions exist, their common leading words are kept if
                        // there are at least two; otherwise the second description replaces the
                        // first. Example: "Acme Laser 5 rev 2" and "Acme Laser 5 MFP" share three
                        // words and give "Acme Laser 5", while "Acme Laser" and "Laser Acme" share
                        // none and give "Laser Acme".
                        if (modelName2 != null) {
                            if (modelName != null) {
                                String[] words2 = modelName2.split(" ");
                                String[] words = modelName.split(" ");
                                int i = 0;
                                for (; i < words2.length; i++) {
                                    if (i >= words.length) {
                                        break;
                                    }
                                    if (!words2[i].equals(words[i])) {
                                        break;
                                    }
                                }
                                if (i > 1) {
                                    String sharedWords = "";
                                    for (int j = 0; j < i; j++) {
                                        sharedWords += " " + words2[j];
                                    }
                                    modelName = sharedWords.trim();
                                } else {
                                    modelName = modelName2;
                                }
                            } else {
                                modelName = modelName2;
                            }
                        }

                        // Cleanup runs in order: drop everything up to and including PID:, then
                        // cut at the first semicolon, then at the first comma, then before "
                        // rev.", " version" or " v ", these three matched ignoring case. Example:
                        // "PID: Acme 200, SN 5; fw 1" becomes "Acme 200".
                        if (modelName != null) {
                            int idx_ = modelName.indexOf("PID:");
                            if (idx_ >= 0) {
                                modelName = modelName.substring(idx_ + 4).trim();
                            }
                            idx_ = modelName.indexOf(";");
                            if (idx_ >= 0) {
                                modelName = modelName.substring(0, idx_).trim();
                            }
                            idx_ = modelName.indexOf(",");
                            if (idx_ >= 0) {
                                modelName = modelName.substring(0, idx_).trim();
                            }
                            idx_ = modelName.toLowerCase().indexOf(" rev.");
                            if (idx_ >= 0) {
                                modelName = modelName.substring(0, idx_).trim();
                            }
                            idx_ = modelName.toLowerCase().indexOf(" version");
                            if (idx_ >= 0) {
                                modelName = modelName.substring(0, idx_).trim();
                            }
                            idx_ = modelName.toLowerCase().indexOf(" v ");
                            if (idx_ >= 0) {
                                modelName = modelName.substring(0, idx_).trim();
                            }
                            // A description starting with a fixed 21-character vendor phrase has
                            // that phrase cut off and a short brand prefix put in front, unless
                            // the rest already starts with it.
                            if (modelName.startsWith("Eastman Kodak Company")) {
                                modelName = modelName.substring(21).trim();
                                if (!modelName.startsWith("KODAK")) {
                                    modelName = "KODAK " + modelName;
                                }
                            }
                        }

                        // number of printers in the PWG port monitor table
                        printerName = querySnmpValue(ds, address, "1.3.6.1.4.1.2699.1.2.1.1.2.0");
                        // A null count means the host gave no usable port monitor table; the probe
                        // then tests the LPD, IPP and raw ports directly and returns without
                        // reaching the table branch.
                        if ((printerName == null)) {
                            // A description containing a space, and not starting with one,
                            // replaces whatever model name was built so far.
                            if ((description != null) && (description.indexOf(" ") > 0)) {
                                modelName = description;
                            }
                            // A model name whose second word starts with its first word, ignoring
                            // case, loses the first word: "Acme AcmeLaser 5" becomes "AcmeLaser
                            // 5".
                            if ((modelName != null)) {
                                int blank = modelName.indexOf(" ");
                                if ((blank >= 0) && modelName.substring(blank + 1).toLowerCase().startsWith(modelName.substring(0, blank).toLowerCase())) {
                                    modelName = modelName.substring(blank).trim();
                                }
                            } else {
                                modelName = "Network Printer";
                            }
                            printerName = makeModelName(manufacturer, model);
                            // printerName is read with length() here, so makeModelName must return
                            // a non-null string; generic network-interface descriptions are
                            // replaced by it, or by Network Printer when it is empty.
                            if (modelName.toUpperCase().startsWith("HP ETHERNET MULTI-ENVIRONMENT") || modelName.toUpperCase().startsWith("ETHERNET MULTI_ENVIRONMENT")) {
                                if (printerName.length() > 0) {
                                    modelName = printerName;
                                } else {
                                    modelName = "Network Printer";
                                }
                            }
                            // Ports are tried in the order LPD, IPP, raw; a protocol excluded for
                            // this host by isExcluded is skipped before any connection, and a stop
                            // request ends the loop but still leads to the return below.
                            int[] ports = new int[] {515, 631, 9100};
                            for (int y = 0; y < ports.length; y++) { 
                                synchronized (stopped) {
                                    if (stopped[0]) {
                                        break;
                                    }
                                }
                                // uid is snmp_ plus the full sysName with a service suffix per
                                // protocol, so one host can yield up to three printers with ids
                                // such as snmp_office1._ipp._tcp.local..
                                String uid = "snmp_" + name;
                                String url = null;
                                DeviceAddress _server = null;
                                Socket lpdSocket;
                                if (ports[y] == 515) {
                                    if (isExcluded("lpd", new String[] { modelName, printerName, name_})) {
                                        continue;
                                    }
                                    url = "lpd://" + host + ":515/lp";
                                    uid += "._printer._tcp.local.";
                                    _server = new LpdAddress(uid, url);
                                }
                                if (ports[y] == 631) {
                                    if (isExcluded("ipp", new String[] { modelName, printerName, name_})) {
                                        continue;
                                    }
                                    uid += "._ipp._tcp.local.";
                                    url = "ipp://" + host + ":631";
                                    _server = createIppAddress(uid, url, "/ipp", SnmpPrinterDiscovery.this.printerName);
                                }
                                if (ports[y] == 9100) {
                                    if (isExcluded("raw", new String[] { modelName, printerName, name_})) {
                                        continue;
                                    }
                                    url = "pdl://" + host + ":9100";
                                    uid += "._pdl-datastream._tcp.local.";
                                    _server = new RawAddress(uid, url);
                                }
                                try {
                                    // A plain TCP connect with a 5-second timeout decides whether
                                    // the port is open; any failure clears url, so no printer is
                                    // made for that port, and a host with all three ports silent
                                    // can hold the probe here for up to 15 seconds.
                                    lpdSocket = new Socket();
                                    lpdSocket.connect(new InetSocketAddress(address, ports[y]), 5000);
                                    lpdSocket.close();
                                    lpdSocket = null;
                                } catch (Exception e) {
                                    url = null;
                                }
                                if ((url != null) && (_server != null)) {
                                    // Printers carry the short host name as owner, the model text
                                    // as title, the make and model as model and the host as
                                    // description; capability keys are set only for values the
                                    // host reported.
                                    Printer printer = new Printer(0);
                                    printer.addTransport(_server);
                                    printer.owner = new UserInfo();
                                    printer.owner.name = name_;
                                    printer.ids.add(uid);
                                    printer.online = true;
                                    printer.title = modelName;
                                    printer.model = printerName;
                                    printer.description = host;
                                    printer.capabilities = new Hashtable<String, String>();
                                    if (manufacturer != null) {
                                        printer.capabilities.put("usb_MFG", manufacturer);
                                    }
                                    if (model != null) {
                                        printer.capabilities.put("usb_MDL", model);
                                    }
                                    if (commandset != null) {
                                        printer.capabilities.put("usb_CMD", commandset);
                                    }
                                    if (usbURF != null) {
                                        printer.capabilities.put("URF", usbURF);
                                    }
                                    // Unlike the prefix check above, this filter needs the exact
                                    // uid; a matching printer is added to the shared list under
                                    // its lock and then passed to the callback.
                                    if ((printerUids == null) || (printerUids.contains(uid))) {
                                        synchronized (printers) {
                                            printers.add(printer);
                                        }
                                        callback.onPrinterReceived(printer);
                                    }
                                }
                            }
                            // Returning here skips the port monitor branch; the finally block
                            // still closes the socket.
                            return;
                        }
                       
                        // This inner handler reports failures in the table branch while keeping
                        // the printers already reported from earlier rows.
                        try {            
                            int pcnt = 0;
                            try {
                                // A count that is not a number leaves 0, so no rows are read.
                                pcnt = Integer.parseInt(printerName);
                            } catch (NumberFormatException nfe) {
                            }
                            // Rows are numbered from 1 in the OIDs; modelName, manufacturer, model
                            // and the other values carry over from one row to the next unless that
                            // row overwrites them.
                            for (int p = 0; p < pcnt; p++) {
                                synchronized (stopped) {
                                    if (stopped[0]) {
                                        break;
                                    }
                                }
                                
                                String printerId = querySnmpValue(ds, address, "1.3.6.1.4.1.2699.1.2.1.2.1.1.2." + (p + 1));
                                
                                // An 11-character id starting with a fixed vendor prefix becomes
                                // the owner name; any other id that does not start with the short
                                // host name and is not the placeholder TO BE DETERMINED becomes
                                // the model name.
                                if (printerId != null) {
                                    if (printerId.startsWith("Canon") && (printerId.length() == 11)) {
                                        name_ = printerId;
                                    } else if (!printerId.startsWith(name_) && !printerId.equalsIgnoreCase("TO BE DETERMINED")) {
                                        modelName = printerId;
                                    }
                                }
                                
                                String lang = querySnmpValue(ds, address, "1.3.6.1.4.1.2699.1.2.1.2.1.1.3." + (p + 1));

                                // Same KEY:value parsing as for the earlier pair list, applied to
                                // this row.
                                if (lang != null) {
                                    String[] parts = lang.split(";");
                                    for (int i = 0; i < parts.length; i++) {
                                        String[] parts_ = parts[i].split(":");
                                        if (parts_.length < 2) {
                                            continue;
                                        }
                                        if ("MFG".equals(parts_[0]) || "MFR".equals(parts_[0]) || "MANUFACTURER".equals(parts_[0])) {
                                            manufacturer = parts_[1];
                                        } else if ("MDL".equals(parts_[0]) || "MODEL".equals(parts_[0])) {
                                            model = parts_[1];
                                        } else if ("CMD".equals(parts_[0]) || "COMMAND SET".equals(parts_[0])) {
                                            commandset = parts_[1];
                                        } else if ("DES".equals(parts_[0]) || "DESCRIPTION".equals(parts_[0])) {
                                            description = parts_[1];
                                        } else if ("URF".equals(parts_[0])) {
                                            usbURF = parts_[1];
                                        }
                                    }
                                }
                                
                                // Unlike the branch without a table, the description is used only
                                // when no model name exists yet.
                                if (modelName == null) {
                                    modelName = description;
                                }
                                
                                if ((modelName != null)) {
                                    int blank = modelName.indexOf(" ");
                                    if (blank >= 0) {
                                        if (modelName.substring(blank + 1).toLowerCase().startsWith(modelName.substring(0, blank).toLowerCase())) {
                                            modelName = modelName.substring(blank).trim();
                                        }
                                    }
                                } else {
                                    modelName = "Network Printer";
                                }
                                
                                printerName = makeModelName(manufacturer, model);
                                if (modelName.toUpperCase().startsWith("HP ETHERNET MULTI-ENVIRONMENT") || modelName.toUpperCase().startsWith("ETHERNET MULTI_ENVIRONMENT")) {
                                    if (printerName.length() > 0) {
                                        modelName = printerName;
                                    } else {
                                        modelName = "Network Printer";
                                    }
                                }
                                
                                // Number of URL entries for row p; each entry j is read from OIDs
                                // ending in .p.j, both numbered from 1.
                                String urlCountValue = querySnmpValue(ds, address, "1.3.6.1.4.1.2699.1.2.1.2.1.1.4." + (p + 1));
                                int urlCount_ = 0;
                                if (urlCountValue != null) {
                                    try {
                                        urlCount_ = Integer.parseInt(urlCountValue);
                                    } catch (NumberFormatException nfe) {
                                    }
                                }
                                for (int j = 0; j < urlCount_; j++) {
                                    synchronized (stopped) {
                                        if (stopped[0]) {
                                            break;
                                        }
                                    }
                                    
                                    // "0" marks a disabled port
                                    boolean protocolsDisabled = "0".equals(querySnmpValue(ds, address, "1.3.6.1.4.1.2699.1.2.1.3.1.1.2." + (p + 1) + "." + (j + 1)));
                                    
                                    if (!protocolsDisabled) {
                                        // Path, protocol code and port for entry j; the path text
                                        // is split below into scheme, port and queue path.
                                        String rsPath = querySnmpValue(ds, address, "1.3.6.1.4.1.2699.1.2.1.3.1.1.4." + (p + 1) + "." + (j + 1));
                                        int rsPort =0;
                                        String prot = querySnmpValue(ds, address, "1.3.6.1.4.1.2699.1.2.1.3.1.1.5." + (p + 1) + "." + (j + 1));
                                        String prot_ = null;
                                        String port = querySnmpValue(ds, address, "1.3.6.1.4.1.2699.1.2.1.3.1.1.6." + (p + 1) + "." + (j + 1));

                                        if (rsPath != null) {
                                            int n = rsPath.indexOf("://");
                                            if (n >= 0) {
                                                prot_ = rsPath.substring(0, n);
                                                rsPath = rsPath.substring(n + 3);
                                                n = rsPath.indexOf(":");
                                                if (n >= 0) {
                                                    String rsPath_ = rsPath.substring(n + 1);
                                                    n = rsPath_.indexOf("/");
                                                    if (n >= 0) {
                                                        rsPath = rsPath_.substring(n + 1);
                                                        rsPath_ = rsPath_.substring(0, n);
                                                    } else {
                                                        rsPath = null;
                                                    }
                                                    try {
                                                        rsPort = Integer.parseInt(rsPath_);
                                                    } catch (NumberFormatException nfe) {
                                                    }
                                                } else {
                                                    if (rsPath.equals(name) || rsPath.startsWith(name + "/")) {
                                                        rsPath = rsPath.substring(name.length());
                                                    } else if (rsPath.equals(name_) || rsPath.startsWith(name_ + "/")) {
                                                        rsPath = rsPath.substring(name_.length());
                                                    } else if (rsPath.equals(host) || rsPath.startsWith(host + "/")) {
                                                        rsPath = rsPath.substring(host.length());
                                                    } else if (rsPath.indexOf(".") > 0) {
                                                        // the path may start with a host name; strip it if it resolves
                                                        String host_ = null;
                                                        int n_ = rsPath.indexOf("/");
                                                        if (n_ >= 0) {
                                                            host_ = rsPath.substring(0, n_);
                                                        } else {
                                                            host_ = rsPath;
                                                        }
                                                        try {
                                                            // Only the success of the lookup matters: a dotted
                                                            // first segment that resolves is taken as a host
                                                            // name and removed, one that does not stays in the
                                                            // path. The lookup may query DNS and block the
                                                            // probe.
                                                            InetAddress.getByName(host_);
                                                            
                                                            if (n_ >= 0) {
                                                                rsPath = rsPath.substring(n_ + 1);
                                                            } else {
                                                                rsPath = "";
                                                            }
                                                        } catch (UnknownHostException uhe) {
                                                        }
                                                    }
                                                    if (rsPath.startsWith("/")) {
                                                        rsPath = rsPath.substring(1);
                                                    }
                                                }
                                            } else {
                                                // without a scheme only a queue name without blanks in a single letter case is kept
                                                if ((rsPath.indexOf(" ") >= 0) || !(rsPath.equals(rsPath.toLowerCase()) || rsPath.equals(rsPath.toUpperCase()))) {
                                                    rsPath = null;
                                                }
                                            }
                                        }
                                        // Port choice order: the port inside the URL, then the
                                        // separate port value, then the default for the scheme,
                                        // socket 9100, lpr 515 or ipp 631; a port text that is not
                                        // a number falls through to the next choice.
                                        if (rsPort == 0) {
                                            try {
                                                rsPort = Integer.parseInt(port);
                                            } catch (NumberFormatException nfe) {
                                            }
                                        }
                                        if (rsPort == 0) {
                                            if ("socket".equals(prot_)) {
                                                rsPort = 9100;
                                            }
                                            if ("lpr".equals(prot_)) {
                                                rsPort = 515;
                                            }
                                            if ("ipp".equals(prot_)) {
                                                rsPort = 631;
                                            }
                                        }

                                        // Rows whose id differs from the sysName get it appended,
                                        // so several rows of one host get distinct ids, such as
                                        // snmp_office1_queue2.
                                        String uid = "snmp_" + name;
                                        if (!name.equals(printerId)) {
                                            uid += "_" + printerId;
                                        }
                                        String url = null;
                                        DeviceAddress _server = null;

                                        // The protocol code or the port picks the transport: 8 or
                                        // 515 means LPD, 11 or 9100 raw, 44 or 631 IPP. The checks
                                        // run in that order and each match replaces url and
                                        // _server; an excluded protocol skips the whole entry.
                                        if ("8".equals(prot) || (rsPort == 515)) {
                                            if (isExcluded("lpd", new String[]{modelName, printerName, name_})) {
                                                continue;
                                            }
                                            if (rsPort == 0) {
                                                rsPort = 515;
                                            }
                                            url = "lpd://" + host + ":" + rsPort;
                                            // For LPD a null path defaults to the queue lp, while
                                            // an empty path, left when only a host name was
                                            // stripped, adds no queue at all.
                                            if (rsPath != null) {
                                                if (rsPath.length() > 0) {
                                                    url += "/" + rsPath;
                                                }
                                            } else {
                                                url += "/lp";
                                            }
                                            uid += "._printer._tcp.local.";
                                            _server = new LpdAddress(uid, url);
                                        }
                                        if ("11".equals(prot) || (rsPort == 9100)) {
                                            if (isExcluded("raw", new String[]{modelName, printerName, name_})) {
                                                continue;
                                            }
                                            if (rsPort == 0) {
                                                rsPort = 9100;
                                            }
                                            url = "pdl://" + host + ":" + rsPort;
                                            uid += "._pdl-datastream._tcp.local.";
                                            _server = new RawAddress(uid, url);
                                        }
                                        if ("44".equals(prot) || (rsPort == 631)) {
                                            if (isExcluded("ipp", new String[]{modelName, printerName, name_})) {
                                                continue;
                                            }
                                            if (rsPort == 0) {
                                                rsPort = 631;
                                            }
                                            url = "ipp://" + host + ":" + rsPort;
                                            // For IPP the path goes to createIppAddress separately
                                            // with a leading slash, defaulting to /ipp when no
                                            // path was found.
                                            if (rsPath != null) {
                                                rsPath = "/" + rsPath;
                                            } else {
                                                rsPath = "/ipp";
                                            }
                                            uid += "._ipp._tcp.local.";
                                            _server = createIppAddress(uid, url, rsPath, SnmpPrinterDiscovery.this.printerName);
                                        }
                                        // Entries from the table are reported without a TCP
                                        // connection test, unlike the port loop above; the same
                                        // fields and the exact uid filter apply.
                                        if ((url != null) && (_server != null)) {
                                            Printer printer = new Printer(0);
                                            printer.addTransport(_server);
                                            printer.owner = new UserInfo();
                                            printer.owner.name = name_;
                                            printer.ids.add(uid);
                                            printer.online = true;
                                            printer.title = modelName;
                                            printer.model = printerName;
                                            printer.description = host;
                                            printer.capabilities = new Hashtable<String, String>();
                                            if (manufacturer != null) {
                                                printer.capabilities.put("usb_MFG", manufacturer);
                                            }
                                            if (model != null) {
                                                printer.capabilities.put("usb_MDL", model);
                                            }
                                            if (commandset != null) {
                                                printer.capabilities.put("usb_CMD", commandset);
                                            }
                                            if (usbURF != null) {
                                                printer.capabilities.put("URF", usbURF);
                                            }
                                            if ((printerUids == null) || (printerUids.contains(uid))) {
                                                synchronized (printers) {
                                                    printers.add(printer);
                                                }
                                                callback.onPrinterReceived(printer);
                                            }
                                        }
                                    }
                                }
                            }
                       } catch (Exception e) {
                           e.printStackTrace();
                           PrintersManager.reportError(e);
                       }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                PrintersManager.reportError(e);
            } finally {
                // The socket is closed on every exit path after it was created, including the
                // early returns.
                if (ds != null) {
                    ds.close();
                }
            }
        }
    }

}

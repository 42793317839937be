/*
 * Finds the local IPv4 networks and opens UDP sockets on them so that discovery subclasses can
 * send probes and collect replies. getBroadcastAdrresses asks getActiveNetworkInterfaces for
 * usable interfaces and caches their broadcast addresses for five seconds. Those interfaces come
 * from NetworkInterface or, when that fails, from sysfs and the output of /system/bin/ifconfig.
 * Each SocketThread owns one socket, serializes its sends and appends each received datagram to
 * the shared packets list, notifying waiters on it. destroy() sets the shared destroyed flag,
 * which every SocketThread polls between receives, and getTransportTypeIppWithCheck tests
 * candidate IPP paths on a device.
 */
package com.torrofen.printservice.core;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.transports.TransportTypeIPP;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public abstract class DiscoverWiFi extends Discover {
    protected DatagramSocket socket;
    /**
     * One-element array used both as the stop flag and as its lock; destroy() writes it and each
     * SocketThread.run reads it inside synchronized blocks, so the receive loops see the write.
     */
    protected boolean[] destroyed = new boolean[1];
    /**
     * Datagrams received by all SocketThreads, guarded by synchronizing on the list itself;
     * notifyAll on it signals both a new packet and a thread that has finished.
     */
    protected List<DatagramPacket> packets = new ArrayList();
    protected ArrayList<SocketThread> sockets = new ArrayList<>();
    protected IDiscoverHandler status;
    protected Vector<Printer> printers;
    /**
     * Broadcast address cache shared by all instances; bal_cache_ts is the time in milliseconds it
     * was filled, and getBroadcastAdrresses treats a cache younger than 5000 ms as valid.
     */
    public static Vector<InetAddress> bal_cache_dat = null;
    public static long bal_cache_ts = 0;
    protected int receiverBufSize = 1024;
    protected WifiManager.WifiLock wl = null;

    public DiscoverWiFi(Context context, int timeout, IDiscoverHandler status, String preferred_discoverer, Set<String> rq_pid) {
        super(context, timeout, preferred_discoverer, rq_pid);
        // timeout is stored here and later compared with elapsed milliseconds in SocketThread.run.
        this.context = context;
        this.timeout = timeout;
        this.status = status;
        this.printers = new Vector<>();
    }

    @Override
    public void destroy() {
        // Setting the flag under the lock the receive loops use means each SocketThread notices it
        // at its next loop check, which comes within one 1500 ms socket timeout.
        synchronized (this.destroyed) {
            this.destroyed[0] = true;
            interrupt();
        }
    }

    /**
     * Probes the IPP endpoint at uri + extra and falls back to the other common IPP paths.
     * Returns the first transport type that accepts a connection, or null.
     */
    protected TransportType getTransportTypeIppWithCheck(String pid, String uri, String extra, String cmd) {
        // Candidates are tried in order: uri+extra, then /ipp, /, and /printers+extra; /ipp is
        // skipped when it equals extra because the first attempt already used it. For extra "/abc"
        // that is four attempts (/abc, /ipp, /, /printers/abc); for extra "/ipp" it is three.
        TransportType transport_type = new TransportTypeIPP(pid, uri + extra, cmd);
        String[] extra_array = {"/ipp", "/", "/printers" + extra};
        int i = extra_array[0].equals(extra) ? 1 : 0;
        while (i <= extra_array.length) {
            Transport transport = transport_type.getInstance();
            try {
                // Opening the output stream is the reachability test; any exception moves on to
                // the next candidate.
                transport.getOutputStream(true);
                transport.close();
                return transport_type;
            } catch (Exception e) {
                // i counts candidates already taken from extra_array; once it reaches 3 the list
                // is exhausted and the probe gives null.
                if (i >= extra_array.length) {
                    return null;
                }
                transport_type = new TransportTypeIPP(pid, uri + extra_array[i], cmd);
                i++;
            }
        }
        return null;
    }

    /**
     * Returns usable interfaces, an empty vector if the platform enumeration succeeds but none
     * qualify, or null on qnx or when both enumeration and the sysfs fallback fail. It is
     * synchronized on the class, like getBroadcastAdrresses, so the two never run concurrently.
     */
    public static final synchronized Vector<NetworkInterfaceData> getActiveNetworkInterfaces() {
        Vector<NetworkInterfaceData> res = null;
        if (!"qnx".equals(System.getProperty("os.name"))) {
            Enumeration<NetworkInterface> e = null;
            try {
                e = NetworkInterface.getNetworkInterfaces();
            } catch (Throwable ex) {
                // Failures caused by a NumberFormatException are dropped without reporting; e
                // stays null and the sysfs fallback runs.
                if (!(ex.getCause() instanceof NumberFormatException)) {
                    ex.printStackTrace();
                    PrintersManager.reportThrowable(ex);
                }
            }
            if (e != null) {
                try {
                    res = new Vector<>();
                    while (e.hasMoreElements()) {
                        NetworkInterfaceData ni = NetworkInterfaceData.getIfActive(e.nextElement());
                        if (ni != null) {
                            res.add(ni);
                        }
                    }
                    // A successful enumeration returns here even when no interface qualified, so
                    // sysfs is read only when enumeration threw or returned null.
                    return res;
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    PrintersManager.reportThrowable(ex);
                }
            }
            // Fallback: enumerate the interfaces listed by sysfs
            if (new File("/sys/class/net").exists()) {
                try {
                    String[] nil = new File("/sys/class/net").list();
                    if (nil != null) {
                        res = new Vector<>();
                        for (int i = 0; i < nil.length; i++) {
                            NetworkInterface iface = null;
                            try {
                                iface = NetworkInterface.getByName(nil[i]);
                            } catch (Throwable ex) {
                                if (!(ex.getCause() instanceof NumberFormatException)) {
                                    ex.printStackTrace();
                                    PrintersManager.reportThrowable(ex);
                                }
                            }
                            NetworkInterfaceData ni = null;
                            if (iface == null) {
                                // When the platform cannot resolve the name, the kernel's ifindex
                                // file supplies the index so the ifconfig path can build a
                                // NetworkInterface reflectively.
                                DataInputStream dis = new DataInputStream(new FileInputStream("/sys/class/net/" + nil[i] + "/ifindex"));
                                String idx = dis.readLine();
                                dis.close();
                                ni = NetworkInterfaceData.getIfActive(nil[i], idx);
                            } else {
                                ni = NetworkInterfaceData.getIfActive(iface);
                            }
                            if (ni != null) {
                                res.add(ni);
                            }
                        }
                        return res;
                    }
                } catch (Throwable ex) {
                    // Any failure, such as a missing ifindex file for one entry, abandons the
                    // whole sysfs scan rather than that entry alone, and null is returned.
                    ex.printStackTrace();
                    PrintersManager.reportThrowable(ex);
                }
            }
            res = null;
        }
        return res;
    }

    /**
     * Returns a copy of the cached list while it is younger than 5000 ms; otherwise rebuilds it
     * from the IPv4 broadcasts of the active interfaces and stores it with a new timestamp.
     */
    public static final synchronized Vector<InetAddress> getBroadcastAdrresses() {
        Vector<InetAddress> vector;
        if (bal_cache_dat != null && System.currentTimeMillis() - bal_cache_ts < 5000) {
            vector = (Vector) bal_cache_dat.clone();
        } else {
            Vector<InetAddress> bal = new Vector<>();
            Vector<NetworkInterfaceData> nil = getActiveNetworkInterfaces();
            if (nil != null) {
                for (int i = 0; i < nil.size(); i++) {
                    NetworkInterfaceData ni = nil.get(i);
                    if (ni.ipv4_broadcasts != null) {
                        for (int j = 0; j < ni.ipv4_broadcasts.size(); j++) {
                            bal.add(ni.ipv4_broadcasts.get(j));
                        }
                    }
                }
            } else {
                try {
                    bal.add(InetAddress.getByName("255.255.255.255"));
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    PrintersManager.reportThrowable(e);
                }
            }
            bal_cache_dat = bal;
            bal_cache_ts = System.currentTimeMillis();
            vector = bal;
        }
        return vector;
    }

    /**
     * Owns one UDP socket that receives in run() and sends through send(); the three constructors
     * differ in socket kind and binding.
     */
    public class SocketThread extends Thread {
        public InetAddress ia;
        public DatagramSocket socket;
        public NetworkInterface ni = null;
        public int port = 0;

        public SocketThread(InetAddress ia) throws IOException {
            this.ia = ia;
            // Binding is tried three times in all, sleeping 100 ms after each of the first two
            // failures; an interrupt during the sleep rethrows the original SocketException.
            int n = 0;
            while (true) {
                try {
                    // Port 0 lets the system pick a free port on the given local address.
                    this.socket = new DatagramSocket(new InetSocketAddress(ia, 0));
                    break;
                } catch (SocketException e) {
                    if (n < 2) {
                        try {
                            Thread.sleep(100);
                            n++;
                        } catch (InterruptedException interruptedException) {
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                }
            }
            try {
                this.socket.setBroadcast(true);
            } catch (Exception e) {
                e.printStackTrace();
                PrintersManager.reportThrowable(e);
            }
            try {
                this.socket.setReceiveBufferSize(32768);
                this.socket.setSendBufferSize(32768);
            } catch (Exception e) {
                e.printStackTrace();
                PrintersManager.reportThrowable(e);
            }
            // The 1500 ms receive timeout bounds how long run() can block before it rechecks the
            // stop flag and the deadline.
            this.socket.setSoTimeout(1500);
        }

        public SocketThread(InetAddress ia, NetworkInterface ni) throws IOException {
            this.ia = ia;
            this.ni = ni;
            int n = 0;
            while (true) {
                try {
                    // Multicast variant: no broadcast option is set, but the outgoing interface is
                    // pinned to ni when one is given and the TTL is raised to 255.
                    this.socket = new MulticastSocket(new InetSocketAddress(ia, 0));
                    break;
                } catch (SocketException e) {
                    if (n < 2) {
                        try {
                            Thread.sleep(100);
                            n++;
                        } catch (InterruptedException interruptedException) {
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                }
            }
            if (ni != null) {
                ((MulticastSocket) this.socket).setNetworkInterface(ni);
            }
            try {
                this.socket.setReceiveBufferSize(32768);
                this.socket.setSendBufferSize(32768);
            } catch (Exception e) {
                e.printStackTrace();
                PrintersManager.reportThrowable(e);
            }
            try {
                ((MulticastSocket) this.socket).setTimeToLive(255);
            } catch (Exception e) {
                e.printStackTrace();
                PrintersManager.reportThrowable(e);
            }
            this.socket.setSoTimeout(1500);
        }

        public SocketThread(InetAddress ia, int port) throws IOException {
            this.ia = ia;
            this.port = port;
            // Created unbound so that address reuse can be switched on first, since that option
            // must be set before binding to the fixed port.
            this.socket = new DatagramSocket((SocketAddress) null);
            this.socket.setReuseAddress(true);
            int n = 0;
            while (true) {
                try {
                    this.socket.bind(new InetSocketAddress(ia, port));
                    break;
                } catch (SocketException e) {
                    if (n < 2) {
                        try {
                            Thread.sleep(100);
                            n++;
                        } catch (InterruptedException interruptedException) {
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                }
            }
            try {
                this.socket.setBroadcast(true);
            } catch (Exception e) {
                e.printStackTrace();
                PrintersManager.reportThrowable(e);
            }
            try {
                this.socket.setReceiveBufferSize(32768);
                this.socket.setSendBufferSize(32768);
            } catch (Exception e) {
                e.printStackTrace();
                PrintersManager.reportThrowable(e);
            }
            this.socket.setSoTimeout(1500);
        }

        @Override
        public void run() {
            try {
                try {
                    long st = System.currentTimeMillis();
                    while (true) {
                        synchronized (DiscoverWiFi.this.destroyed) {
                            if (DiscoverWiFi.this.destroyed[0]) {
                                break;
                            }
                        }
                        // Because receive can block for up to 1500 ms, the thread may outlive
                        // timeout by about that much.
                        if (System.currentTimeMillis() - st <= DiscoverWiFi.this.timeout) {
                            // A new buffer per packet is needed because the packet object itself
                            // is queued in packets; reusing one buffer would overwrite data not
                            // yet consumed.
                            byte[] buf = new byte[4096];
                            DatagramPacket packet = new DatagramPacket(buf, buf.length);
                            try {
                                this.socket.receive(packet);
                                synchronized (DiscoverWiFi.this.packets) {
                                    DiscoverWiFi.this.packets.add(packet);
                                    DiscoverWiFi.this.packets.notifyAll();
                                }
                            } catch (SocketTimeoutException e) {
                            }
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    PrintersManager.reportThrowable(e);
                }
            } finally {
                // Closing under this lock keeps it from interleaving with send(), which checks
                // isClosed under the same lock.
                synchronized (this) {
                    this.socket.close();
                }
            }
            // A last notifyAll after close lets waiters on packets learn that this thread has
            // ended even if nothing arrived.
            synchronized (DiscoverWiFi.this.packets) {
                DiscoverWiFi.this.packets.notifyAll();
            }
        }

        /**
         * Skips sending when run() has already closed the socket; errors are reported with source,
         * destination, bound address and interface.
         */
        public void send(DatagramPacket packet) {
            try {
                synchronized (this) {
                    if (!this.socket.isClosed()) {
                        this.socket.send(packet);
                        try {
                            // The 250 ms pause is taken while holding the lock, so consecutive
                            // sends through one SocketThread are at least 250 ms apart and closing
                            // in run() may wait for it.
                            Thread.sleep(250);
                        } catch (InterruptedException interruptedException) {
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                PrintersManager.reportThrowable(e, "src: " + this.socket.getLocalAddress() + " dst: " + packet.getAddress() + " | " + this.ia + " | " + this.ni);
            }
        }
    }

    /**
     * Immutable record of one usable interface: IPv4 addresses and broadcasts, one IPv6 link-local
     * address and the multicast flag; iface may be null when no NetworkInterface could be
     * obtained.
     */
    public static final class NetworkInterfaceData {
        public final boolean is_multicast;
        public final NetworkInterface iface;
        public final Vector<InetAddress> ipv4_addresses;
        public final Vector<InetAddress> ipv4_broadcasts;
        public final InetAddress ipv6_linklocal_address;

        private NetworkInterfaceData(NetworkInterface iface, boolean is_multicast, Vector<InetAddress> ipv4_addresses, Vector<InetAddress> ipv4_broadcasts, InetAddress ipv6_linklocal_address) {
            this.iface = iface;
            this.is_multicast = is_multicast;
            // Empty vectors are stored as null, so readers test only for null, as
            // getBroadcastAdrresses does.
            this.ipv4_addresses = (ipv4_addresses == null || ipv4_addresses.size() <= 0) ? null : ipv4_addresses;
            this.ipv4_broadcasts = (ipv4_broadcasts == null || ipv4_broadcasts.size() <= 0) ? null : ipv4_broadcasts;
            this.ipv6_linklocal_address = ipv6_linklocal_address;
        }

        /**
         * Used by the ifconfig parser when a NetworkInterface is already known; it carries one
         * IPv4 address and at most one broadcast.
         */
        private NetworkInterfaceData(NetworkInterface iface, boolean is_multicast, InetAddress ip, InetAddress broadcast) {
            this.iface = iface;
            this.is_multicast = is_multicast;
            this.ipv4_addresses = new Vector<>();
            this.ipv4_addresses.add(ip);
            if (broadcast != null) {
                this.ipv4_broadcasts = new Vector<>();
                this.ipv4_broadcasts.add(broadcast);
            } else {
                this.ipv4_broadcasts = null;
            }
            this.ipv6_linklocal_address = null;
        }

        private NetworkInterfaceData(String name, String index, boolean is_multicast, InetAddress ip, InetAddress broadcast) {
            NetworkInterface iface = null;
            // Without a parseable index, or if no constructor shape matches, iface stays null and
            // the record holds only the addresses.
            if (index != null) {
                try {
                    int idx = Integer.parseInt(index);
                    // NetworkInterface has no public constructor; use the hidden one, whose signature differs between platform versions
                    Constructor[] cl = NetworkInterface.class.getDeclaredConstructors();
                    for (int i = 0; i < cl.length; i++) {
                        Class[] pl = cl[i].getParameterTypes();
                        // Two shapes are recognized: (name, int index, address list, fourth
                        // argument) and (name, display name, address array, int index); the
                        // interface name fills both name slots in the latter.
                        if (pl.length == 4 && int.class.equals(pl[1])) {
                            cl[i].setAccessible(true);
                            ArrayList<InetAddress> addresses = new ArrayList<>();
                            addresses.add(ip);
                            iface = (NetworkInterface) cl[i].newInstance(name, idx, addresses, null);
                            break;
                        }
                        if (pl.length == 4 && int.class.equals(pl[3])) {
                            cl[i].setAccessible(true);
                            iface = (NetworkInterface) cl[i].newInstance(name, name, new InetAddress[]{ip}, idx);
                            break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    PrintersManager.reportThrowable(ex);
                }
            }
            this.iface = iface;
            this.is_multicast = is_multicast;
            this.ipv4_addresses = new Vector<>();
            this.ipv4_addresses.add(ip);
            if (broadcast != null) {
                this.ipv4_broadcasts = new Vector<>();
                this.ipv4_broadcasts.add(broadcast);
            } else {
                this.ipv4_broadcasts = null;
            }
            this.ipv6_linklocal_address = null;
        }

        static final NetworkInterfaceData getIfActive(String name, String idx) {
            // Used for sysfs entries that NetworkInterface.getByName could not resolve; idx comes
            // from the ifindex file.
            return getIfActiveFromIfconfig(name, idx, null);
        }

        static final NetworkInterfaceData getIfActive(final NetworkInterface iface) {
            // InterfaceAddress and isUp/isLoopback are available from API level 9
            boolean xfl = false;
            try {
                // The SDK level is read reflectively; a missing field leaves xfl false and goes
                // straight to ifconfig.
                xfl = Build.VERSION.class.getField("SDK_INT").getInt(null) >= 9;
            } catch (NoSuchFieldException ex) {
            } catch (Exception ex) {
                ex.printStackTrace();
                PrintersManager.reportThrowable(ex);
            }
            if (xfl) {
                try {
                    final NetworkInterfaceData[] res = new NetworkInterfaceData[1];
                    // The scan runs in an anonymous class initializer and writes its result into
                    // res, because inner code can only capture final locals.
                    new Object() {
                        {
                            List<InterfaceAddress> ial = iface.getInterfaceAddresses();
                            // A down or loopback interface leaves res[0] null, and null is
                            // returned without trying ifconfig; only a thrown error or an old SDK
                            // falls through to it.
                            if (ial != null && iface.isUp() && !iface.isLoopback()) {
                                Vector<InetAddress> ipv4_addresses = new Vector<>();
                                Vector<InetAddress> ipv4_broadcasts = new Vector<>();
                                InetAddress ipv6_linklocal_address = null;
                                for (int l = 0; l < ial.size(); l++) {
                                    InterfaceAddress ifa = ial.get(l);
                                    InetAddress ip = null;
                                    if (ifa != null) {
                                        ip = ifa.getAddress();
                                    }
                                    if (ip != null) {
                                        // A 4-byte raw address marks IPv4; for IPv6 only
                                        // link-local addresses are kept, and the last one seen
                                        // wins.
                                        if (ip.getAddress().length == 4) {
                                            ipv4_addresses.add(ip);
                                            InetAddress broadcast = ifa.getBroadcast();
                                            // A broadcast equal to the address itself is skipped,
                                            // so it is never offered as a broadcast target.
                                            if (broadcast != null && !ip.equals(broadcast)) {
                                                ipv4_broadcasts.add(broadcast);
                                            }
                                        } else if (ip.isLinkLocalAddress()) {
                                            ipv6_linklocal_address = ip;
                                        }
                                    }
                                }
                                res[0] = new NetworkInterfaceData(iface, iface.supportsMulticast(), ipv4_addresses, ipv4_broadcasts, ipv6_linklocal_address);
                            }
                        }
                    };
                    return res[0];
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    PrintersManager.reportThrowable(ex);
                }
            }
            return getIfActiveFromIfconfig(iface.getName(), null, iface);
        }

        /**
         * Reads the interface state from the output of /system/bin/ifconfig.
         */
        private static final NetworkInterfaceData getIfActiveFromIfconfig(String name, String index, NetworkInterface iface) {
            // Returns null when the binary is missing, exits non-zero, or the interface is down,
            // not running or loopback; parse errors are reported and also give null.
            boolean exists = new File("/system/bin/ifconfig").exists();
            try {
                if (exists) {
                    Process proc = Runtime.getRuntime().exec(new String[]{"/system/bin/ifconfig", name});
                    String dt = "";
                    DataInputStream dis = new DataInputStream(proc.getInputStream());
                    String xln;
                    while ((xln = dis.readLine()) != null) {
                        dt = dt + xln + "\n";
                    }
                    dis.close();
                    if (proc.waitFor() != 0) {
                        return null;
                    }
                    // The output must begin with the interface name and a colon; anything else is
                    // treated as an unknown format.
                    if (!dt.startsWith(name + ":")) {
                        throw new Exception("Unexpected ifconfig output:\n" + dt);
                    }
                    dt = dt.toLowerCase();
                    int b = dt.indexOf(" ip ", dt.indexOf(": ") + 1);
                    int c = dt.indexOf(" mask ", b + 1);
                    int d = dt.indexOf(" flags [", b + 1);
                    int e = dt.indexOf("]", d + 1);
                    InetAddress ip = InetAddress.getByName(dt.substring(b + 4, c < 0 ? d : c).trim());
                    InetAddress mask = null;
                    if (c >= 0) {
                        mask = InetAddress.getByName(dt.substring(c + 6, d).trim());
                    }
                    // d + 8 skips the eight characters of " flags ["; in the example flags is "up
                    // broadcast running multicast".
                    String flags = dt.substring(d + 8, e);
                    if (flags.indexOf("up") >= 0 && flags.indexOf("running") >= 0 && flags.indexOf("loopback") < 0) {
                        InetAddress broadcast = null;
                        if (flags.indexOf("broadcast") >= 0) {
                            byte[] xip = ip.getAddress();
                            byte[] xmask = mask.getAddress();
                            broadcast = InetAddress.getByAddress(new byte[]{(byte) (~xmask[0] | xip[0]), (byte) (~xmask[1] | xip[1]), (byte) (~xmask[2] | xip[2]), (byte) (~xmask[3] | xip[3])});
                        }
                        // With a known NetworkInterface the plain constructor is used; otherwise
                        // name and index go to the constructor that builds one reflectively.
                        return iface != null
                                ? new NetworkInterfaceData(iface, flags.indexOf("multicast") >= 0, ip, broadcast)
                                : new NetworkInterfaceData(name, index, flags.indexOf("multicast") >= 0, ip, broadcast);
                    }
                    return null;
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                PrintersManager.reportThrowable(ex);
            }
            return null;
        }
    }
}

/*
 * Base for discovering printers over Wi-Fi with UDP datagrams. Static helpers list the active
 * network interfaces and their IPv4 broadcast addresses. They use NetworkInterface first, then
 * /proc, /sys and the ifconfig tool as fallbacks. Each SocketThread owns one socket and receives
 * until the discovery timeout, appending every datagram to the shared packets list and notifying
 * waiters. destroy() sets the shared destroyed flag and closes all registered sockets so their
 * threads stop. getTransportTypeIppWithCheck probes an IPP resource path and, if that fails, tries
 * alternative paths while enough discovery time remains.
 */
package com.torrofen.printservice.discover;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.torrofen.printservice.IDiscoverHandler;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transport.Transport;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.core.transporttype.TransportTypeIPP;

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
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public abstract class DiscoverWiFi extends Discover {
	protected DatagramSocket socket;
	protected WifiManager.WifiLock wl;
	protected int receiverBufSize;
	protected Vector<Printer> printers;
	/**
	 * One-element array that serves both as the stop flag and as the monitor guarding it, so
	 * SocketThreads and destroy() see a consistent value.
	 */
	protected boolean[] destroyed = new boolean[1];
	/**
	 * Filled by every SocketThread's run loop and notified on each add and on each thread's exit;
	 * readers should synchronize on this list.
	 */
	protected List<DatagramPacket> packets = new ArrayList<DatagramPacket>();
	/**
	 * Only threads added here are interrupted, and so have their sockets closed, by destroy().
	 */
	protected ArrayList<SocketThread> sockets = new ArrayList<SocketThread>();
	protected IDiscoverHandler status; 
	  
	public DiscoverWiFi(Context context, int timeout, IDiscoverHandler status, String usr_agent, Set<String> discoverable_transport_types) {
		super(context, timeout, usr_agent, discoverable_transport_types);
		this.context = context;
		this.timeout = timeout;
		this.status = status;
		this.printers = new Vector<Printer>();
		receiverBufSize = 1024;
	}

	/**
	 * Sets the flag before interrupting, so an IOException raised by the socket closing is
	 * swallowed in run() instead of being reported.
	 */
	public void destroy() {
		synchronized (destroyed) {
			destroyed[0] = true;
		}
		for (int i = 0; i < sockets.size(); i++) {
			sockets.get(i).interrupt();
		}
		this.interrupt();
	}	

	/**
	 * Builds an IPP transport type for addr + rsrc and checks it by opening an output stream and
	 * closing it. Returns the first type that opens, or null when neither rsrc nor any alternative
	 * works.
	 */
	protected TransportType getTransportTypeIppWithCheck(String addr_5xx, String addr, String rsrc, String usr_agent) {
	  TransportType tt = new TransportTypeIPP(addr_5xx, addr + rsrc, usr_agent);
	  boolean brother_fix = false;
	  Transport t = tt.getInstance();
	  try {
	    t.getOutputStream(true);
	    t.close();
	  } catch (Exception ex) {
	    // When the failure message contains this exact text, a longer list of alternative paths is
	    // tried first.
	    if (ex.getMessage().contains("/duerqxesz5090. HTTP error 404")) {
	      brother_fix = true;
	    }
	    String alt_rsrcs[];
	    if (brother_fix) {
	      alt_rsrcs = new String[]{"/ipp/port1", "/ipp/printer", "/ipp", "/", "/printers" + rsrc};
	    } else {
	      alt_rsrcs = new String[]{"/ipp", "/", "/printers" + rsrc};
	    }
	    // Alternatives equal to rsrc are skipped because that path already failed. Each further
	    // attempt needs more remaining time than the timeout_ipp setting (default 2000 ms): with a
	    // timeout of 10000 and 8500 ms elapsed, only 1500 ms remain, so nothing more is tried.
	    for (int i = 0; i < alt_rsrcs.length; i++) {
	      // only try another path while enough of the discovery time is left
	      if (!alt_rsrcs[i].equals(rsrc) && timeout - (System.currentTimeMillis() - start_time_ms) > PrintersManager.getSettingsManager().getIntValue("timeout_ipp", 2000)) {
	        tt = new TransportTypeIPP(addr_5xx, addr + alt_rsrcs[i], usr_agent);
	        t = tt.getInstance();
	        try {
	          t.getOutputStream(true);
	          t.close();
	          return tt;
	        } catch (Exception ex2) {
	        }
	      }
	    }
	    // Reached only when every alternative failed or was skipped for lack of time.
	    tt = null;
	  }
	  return tt;
	}
		  
	/**
	 * Immutable snapshot of one usable interface: its IPv4 addresses and broadcasts, and at most
	 * one non-tentative IPv6 link-local address.
	 */
	public static final class NetworkInterfaceData {
	  public final NetworkInterface iface;
	  public final boolean is_multicast;
	  public final Vector<InetAddress> ipv4_addresses;
	  public final Vector<InetAddress> ipv4_broadcasts;
	  public final InetAddress ipv6_linklocal_address;
	    
	  private NetworkInterfaceData(NetworkInterface iface, boolean is_multicast, Vector<InetAddress> ipv4_addresses, Vector<InetAddress> ipv4_broadcasts, InetAddress ipv6_linklocal_address) {
	    this.iface = iface;
	    this.is_multicast = is_multicast;
	    // Empty vectors are stored as null, so callers need only a null check to know whether any
	    // address exists.
	    this.ipv4_addresses = (ipv4_addresses != null && ipv4_addresses.size() > 0) ? ipv4_addresses : null;
	    this.ipv4_broadcasts = (ipv4_broadcasts != null && ipv4_broadcasts.size() > 0) ? ipv4_broadcasts : null;
	    this.ipv6_linklocal_address = ipv6_linklocal_address;
	  }

	  private NetworkInterfaceData(NetworkInterface iface, boolean is_multicast, InetAddress ipv4_address, InetAddress ipv4_broadcast) {
	    this.iface = iface;
	    this.is_multicast = is_multicast;
	    this.ipv4_addresses = new Vector<InetAddress>();
	    this.ipv4_addresses.add(ipv4_address);
	    if (ipv4_broadcast != null) {
	      this.ipv4_broadcasts = new Vector<InetAddress>();
	      this.ipv4_broadcasts.add(ipv4_broadcast);
	    } else {
	      this.ipv4_broadcasts = null;
	    }
	    this.ipv6_linklocal_address = null;
	  }
	  
	  /**
	   * Used when no NetworkInterface object could be obtained. It tries to build one through a
	   * non-public four-parameter constructor, matched by whether its second or fourth parameter
	   * is an int. If none matches or construction fails, iface stays null.
	   */
	  private NetworkInterfaceData(String name, String index, boolean is_multicast, InetAddress ip, InetAddress broadcast) {
	    NetworkInterface niface = null;    
	    if (index != null) {
	      try {
	        int idx = Integer.parseInt(index);
	        Constructor<?> c[] = NetworkInterface.class.getDeclaredConstructors();
	        for (int i = 0; i < c.length; i++) {
	          Class<?> pl[] = c[i].getParameterTypes();
	          if (pl.length == 4 && int.class.equals(pl[1])) { // hidden constructor (name, index, addresses, ...)
	            c[i].setAccessible(true);
	            ArrayList<InetAddress> ipal = new ArrayList<InetAddress>();
	            ipal.add(ip);
	            niface = (NetworkInterface) c[i].newInstance(name, idx, ipal, null);
	            break;
	          } else if (pl.length == 4 && int.class.equals(pl[3])) { // hidden constructor (name, display name, addresses, index)
	            c[i].setAccessible(true);
	            niface = (NetworkInterface) c[i].newInstance(name, name, new InetAddress[]{ip}, idx);
	            break;
	          }
	        }
	      } catch (Exception ee) {
	        ee.printStackTrace();
	        PrintersManager.reportThrowable(ee);
	      }
	    }
	    this.iface = niface;
	    this.is_multicast = is_multicast;
	    this.ipv4_addresses = new Vector<InetAddress>();
	    this.ipv4_addresses.add(ip);
	    if (broadcast != null) {
	      this.ipv4_broadcasts = new Vector<InetAddress>();
	      this.ipv4_broadcasts.add(broadcast);
	    } else {
	      this.ipv4_broadcasts = null;
	    }
	    this.ipv6_linklocal_address = null;
	  }
	  
	  /**
	   * Entry point for interfaces known only by name and the index read from sysfs; the answer
	   * comes solely from ifconfig.
	   */
	  static final NetworkInterfaceData getIfActive(String name, String index) {
	    return getIfActiveFromIfconfig(name, index, null);
	  }
	  
	  /**
	   * Returns null when the interface is down, is loopback or has no addresses. SDK_INT is read
	   * through reflection; if the field is missing, the code treats the platform as pre-9 and
	   * falls back to ifconfig.
	   */
	  static final NetworkInterfaceData getIfActive(NetworkInterface iface) {
        boolean xfl;
        try {
          xfl = Build.VERSION.class.getField("SDK_INT").getInt(null) >= 9;
        } catch (NoSuchFieldException fex) {
          xfl = false;
        } catch (Exception ex) {
          ex.printStackTrace();
          PrintersManager.reportThrowable(ex);
          xfl = false;
        }
        if (xfl) { // API level >= 9
          try {
            NetworkInterfaceData niface[] = new NetworkInterfaceData[1];
		    List<InterfaceAddress> ial = iface.getInterfaceAddresses();
		    if (ial != null && ial.size() > 0 && iface.isUp() && (!iface.isLoopback())) {
		      Vector<InetAddress> ipv4_addresses = new Vector<InetAddress>();
		      Vector<InetAddress> ipv4_broadcasts = new Vector<InetAddress>();
		      InetAddress ipv6_linklocal_address = null;
		      for (int l = 0; l < ial.size(); l++) {
		        InterfaceAddress ifa = ial.get(l);
		        InetAddress ip = (ifa != null) ? ifa.getAddress() : null;
		        if (ip == null) {
		            continue;
		        }
	            // A 4-byte address is IPv4. Its broadcast is kept only when it differs from the
	            // address itself.
	            if (ip.getAddress().length == 4) {
	              ipv4_addresses.add(ip);
	              InetAddress broadcast = ifa.getBroadcast();
	              if (broadcast != null && (!ip.equals(broadcast))) {
	                ipv4_broadcasts.add(broadcast);
	              }
	            } else if (ip.isLinkLocalAddress()) {
	              boolean is_tentative = false;
	              try {
    	            String nm = iface.getName();
    	            byte iaddr[] = ip.getAddress();
    	            String addr = "";
    	            for (int i = 0; i < iaddr.length; i++) {
    	              // Adding 256 and dropping the first character gives two zero-padded hex
    	              // digits per byte: 0x0a becomes 266, then "10a", then "0a". This matches the
    	              // unseparated address form used in if_inet6.
    	              addr += Integer.toHexString((iaddr[i] & 0xff) + 256).substring(1);
    	            }
    	            File ff = new File("/proc/net/if_inet6");
		      	    if (ff.exists() && ff.canRead()) {
		      	      DataInputStream dis = new DataInputStream(new FileInputStream(ff));
		      	      String ln;
		      	      while ((ln = dis.readLine()) != null) {
		      	        ln = ln.trim();
		      	        if (ln.startsWith(addr) && ln.endsWith(nm)) {
		      	          // After the trailing interface name is removed, a line has five fields:
		      	          // address, index, prefix length, scope and flags. Bit 0x40 of the hex
		      	          // flags field marks the address tentative, and a tentative address is
		      	          // not used.
		      	          ln = ln.substring(0, ln.lastIndexOf(nm)).trim();
		      	          String xln[] = ln.split(" ");
		      	          if (xln.length == 5 && (Integer.parseInt(xln[4], 16) & 0x40) != 0) {
		      	            is_tentative = true;
		      	            break;
		      	          }
		      	        }
		      	      }
		      	      dis.close();
		      	    }
	              } catch (Exception ex) {
	                ex.printStackTrace();
	                PrintersManager.reportThrowable(ex);
	              }
	              if (!is_tentative) {
	                ipv6_linklocal_address = ip;
	              }
	            }
		      }
		      niface[0] = new NetworkInterfaceData(iface, iface.supportsMulticast(), ipv4_addresses, ipv4_broadcasts, ipv6_linklocal_address);
		    }
		    return niface[0];
	      } catch (Throwable thr) {
	        thr.printStackTrace();
	        PrintersManager.reportThrowable(thr);
	      }
	    }
	    // Also reached when the API 9+ path threw, because its catch block does not return.
	    return getIfActiveFromIfconfig(iface.getName(), null, iface); // API1-8 compatibility code
	  }	  

	  private static final NetworkInterfaceData getIfActiveFromIfconfig(String name, String index, NetworkInterface iface) {
        NetworkInterfaceData rv = null;
        boolean exst = new File("/system/bin/ifconfig").exists();
        try {
          if (exst) {
		    Process proc = Runtime.getRuntime().exec(new String[]{"/system/bin/ifconfig", name});
		    String dt = "";
		    String ln;
		    DataInputStream dis = new DataInputStream(proc.getInputStream());
		    while ((ln = dis.readLine()) != null) {
		      dt += ln + "\n";
		    }
		    dis.close();
		    if (proc.waitFor() == 0) {
		      if (!dt.startsWith(name + ":")) {
		        throw new Exception("Unexpected ifconfig output:\n" + dt);
		      }
		      dt = dt.toLowerCase();
		      int a, b, c, d, e;
		      a = dt.indexOf(": ");
		      b = dt.indexOf(" ip ", a + 1);
		      c = dt.indexOf(" mask ", b + 1);
		      d = dt.indexOf(" flags [", b + 1);
		      e = dt.indexOf("]", d + 1);
		      // When there is no mask token, the address ends at the flags token instead.
		      InetAddress ip = InetAddress.getByName(dt.substring(b + 4, (c < 0) ? d : c).trim());
		      InetAddress mask = (c < 0) ? null : InetAddress.getByName(dt.substring(c + 6, d).trim());
		      String flags = dt.substring(d + 8, e);
		      if (flags.indexOf("up") >= 0 && flags.indexOf("running") >= 0 && flags.indexOf("loopback") < 0) {
		        InetAddress broadcast = null;
		        if (flags.indexOf("broadcast") >= 0) {
		          byte xip[] = ip.getAddress();
		          byte xmask[] = mask.getAddress();
		          broadcast = InetAddress.getByAddress(new byte[]{(byte) (xip[0] | (~xmask[0])), (byte) (xip[1] | (~xmask[1])), (byte) (xip[2] | (~xmask[2])), (byte) (xip[3] | (~xmask[3]))});
		        }
		        rv = (iface != null) ? new NetworkInterfaceData(iface, flags.indexOf("multicast") >= 0, ip, broadcast) : new NetworkInterfaceData(name, index, flags.indexOf("multicast") >= 0, ip, broadcast);
		      }
		    }
		  }
        } catch (Throwable thr) {
          thr.printStackTrace();
          PrintersManager.reportThrowable(thr);
        }
        return rv;
      }

	}	  
	
	/**
	 * Cache for getBroadcastAdrresses and the time in milliseconds it was filled; both are written
	 * only while holding the class lock.
	 */
	public static Vector<InetAddress> bal_cache_dat;
	public static long bal_cache_ts;
	
    /**
     * Returns the usable interfaces, or null when none could be enumerated: on QNX, or when both
     * NetworkInterface and /sys/class/net fail. An empty vector means enumeration worked but no
     * interface qualified.
     */
    public static final synchronized Vector<NetworkInterfaceData> getActiveNetworkInterfaces() {
      Vector<NetworkInterfaceData> bl = null;
      
      if ("qnx".equals(System.getProperty("os.name"))) {
        return bl;
      }
      
      Enumeration<NetworkInterface> e = null;
	  try {
        e = NetworkInterface.getNetworkInterfaces();
      } catch (Throwable thr) {
        // Errors whose cause is NumberFormatException are silently ignored. The sysfs fallback
        // below still runs whenever enumeration returned nothing.
        if (!(thr.getCause() instanceof NumberFormatException)) { 
          thr.printStackTrace();
          PrintersManager.reportThrowable(thr);
        }
      }
	  if (e != null) {
	    try {
		  bl = new Vector<NetworkInterfaceData>();
		  while (e.hasMoreElements()) {
		    NetworkInterfaceData niface = NetworkInterfaceData.getIfActive(e.nextElement());
		    if (niface != null) {
		      bl.add(niface);
		    }
		  }
		  return bl;
		} catch (Throwable thr) {
		  thr.printStackTrace();
		  PrintersManager.reportThrowable(thr);
	    }
	  }
	  // Fallback that lists interface names from sysfs. For a name NetworkInterface cannot
	  // resolve, it reads that interface's ifindex file and relies on ifconfig.
	  if ((new File("/sys/class/net")).exists()) {
	    try {
          String nl[] = (new File("/sys/class/net")).list();
          if (nl != null) {
            bl = new Vector<NetworkInterfaceData>();
            for (int i = 0; i < nl.length; i++) {
              NetworkInterface iface = null;
              try {
                iface = NetworkInterface.getByName(nl[i]);
              } catch (Throwable thr) {
                if (!(thr.getCause() instanceof NumberFormatException)) { 
                  thr.printStackTrace();
                  PrintersManager.reportThrowable(thr);
                }
              }
              NetworkInterfaceData niface;
              if (iface == null) {
                DataInputStream dis = new DataInputStream(new FileInputStream("/sys/class/net/" + nl[i] + "/ifindex"));
                String index = dis.readLine();
                dis.close();
                niface = NetworkInterfaceData.getIfActive(nl[i], index);
              } else {
                niface = NetworkInterfaceData.getIfActive(iface);
              }
              if (niface != null) {
                bl.add(niface);
              }
            }
            return bl;
          }
	    } catch (Throwable thr) {
	      thr.printStackTrace();
	      PrintersManager.reportThrowable(thr);
        }
      }
      return null;
    }  
    
    public static final synchronized Vector<InetAddress> getBroadcastAdrresses() {
      if (bal_cache_dat != null && (System.currentTimeMillis() - bal_cache_ts) < 5000l) {
        return (Vector<InetAddress>)bal_cache_dat.clone();
      }
      
      Vector<InetAddress> bal = new Vector<InetAddress>();
      Vector<NetworkInterfaceData> nil = getActiveNetworkInterfaces();
      if (nil != null) {
        for (int i = 0; i < nil.size(); i++) {
          NetworkInterfaceData ni = nil.get(i);
          if (ni.ipv4_broadcasts != null) {
            for (int j = 0; j < ni.ipv4_broadcasts.size(); j++){
              bal.add(ni.ipv4_broadcasts.get(j));
            }
          }
        }
      } else {  
        try {
          bal.add(InetAddress.getByName("255.255.255.255"));
        } catch (UnknownHostException ex) {
          ex.printStackTrace();
          PrintersManager.reportThrowable(ex);
        }
      }
      bal_cache_dat = bal;
      bal_cache_ts = System.currentTimeMillis();
      return bal;
    }  
        
	/**
	 * Receiver thread bound to one local address. The three constructors create a multicast socket
	 * on an ephemeral port, a broadcast socket on an ephemeral port, or a broadcast socket on a
	 * fixed port.
	 */
	public class SocketThread extends Thread {
      public DatagramSocket socket;
      public InetAddress ia;
      public int port;
      public NetworkInterface ni;      

      public SocketThread(InetAddress ia, NetworkInterface ic) throws IOException {
        this.ia = ia;
        this.ni = ic;
        // Port 0 lets the system choose a free port. TTL 255 lets multicast replies cross routers,
        // and in Java setLoopbackMode(true) disables local loopback of this socket's own multicast
        // sends.
        this.socket = new MulticastSocket(new InetSocketAddress(ia, 0));
        if (ic != null) {
          ((MulticastSocket)socket).setNetworkInterface(ic);
        }
        try {
          ((MulticastSocket)socket).setTimeToLive(255);
        } catch (Exception ie) {
          ie.printStackTrace();
          PrintersManager.reportThrowable(ie);
        }
        try {
          ((MulticastSocket)socket).setLoopbackMode(true);
        } catch (Exception ie) {
          ie.printStackTrace();
          PrintersManager.reportThrowable(ie);
        }
      }
      
      public SocketThread(InetAddress ia) throws IOException {
        this.ia = ia;
        this.socket = new DatagramSocket(new InetSocketAddress(ia, 0));
        try {
          socket.setBroadcast(true);
        } catch (Exception ie) {
          ie.printStackTrace();
          PrintersManager.reportThrowable(ie);
        }
      }

      public SocketThread(InetAddress ia, int port) throws IOException {
        this.ia = ia;
        this.port = port;
        // Created unbound so that address reuse can be enabled before bind; this lets several
        // sockets share the fixed port.
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(ia, port));
        try {
          socket.setBroadcast(true);
        } catch (Exception ie) {
          ie.printStackTrace();
          PrintersManager.reportThrowable(ie);
        }
      }

      @Override
      public void run () {
        try {
          long st = System.currentTimeMillis();
          // Stops when destroyed or when the discovery timeout has passed since the thread
          // started. The receive timeout is set to the remaining time: with a timeout of 3000 and
          // 1200 ms elapsed, receive waits at most 1800 ms.
          while (true) {
            synchronized (destroyed) {
              if (destroyed[0]) {
                break;
              }
            }
            long tm = System.currentTimeMillis() - st;
            if (tm >= timeout) {
              break;
            }
            socket.setSoTimeout((int)(timeout - tm));
            // A new buffer for each packet is required because the packet object is handed to the
            // packets list and must not be overwritten.
            byte buf[] = new byte[4096];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
              socket.receive(packet);
              synchronized (packets) {
                packets.add(packet);
                packets.notifyAll();
              }
            } catch (SocketTimeoutException ste) {
            } catch (IOException ioe) {
              // Failures after destroy() are expected, since interrupt() closed the socket; other
              // failures end the loop and are reported.
              synchronized (destroyed) {
                if (!destroyed[0]) {
                  throw ioe;
                }
              }
            }
          }
          
        } catch (Exception ex) {
          ex.printStackTrace();
          PrintersManager.reportThrowable(ex);
        } finally {
          socket.close();
        }
        // Wakes waiters once more so they notice this thread has finished even if no packet
        // arrived.
        synchronized (packets) {
          packets.notifyAll();
        }
      }
      
      /**
       * Synchronized and followed by a 100 ms pause, so sends through one socket are serialized
       * and spaced out. Nothing is sent after destroy() or once the socket is closed.
       */
      public synchronized void send(DatagramPacket packet) {
        try {
          synchronized (destroyed) {
            if (destroyed[0]) {
              return;
            }
          }
          if (!socket.isClosed()) {
            socket.send(packet);
            try {
              Thread.sleep(100);
            } catch (InterruptedException ire) {
            }
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          PrintersManager.reportThrowable(ex, "src: " + socket.getLocalAddress() + " dst: " + packet.getAddress() + " | " + ia);
        }
      }

      /**
       * Closing the socket is what unblocks a pending receive; a plain thread interrupt would not
       * stop it.
       */
      @Override
      public void interrupt() {
        super.interrupt();
        socket.close();
      }
	}
}

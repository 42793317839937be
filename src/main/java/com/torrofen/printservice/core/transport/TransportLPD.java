/*
 * LPD transport: getOutputStream opens a new socket, on which connect submits the queue request,
 * the control file and the data-file header. It then returns a buffered stream for the job data
 * itself. Each protocol step waits for a single reply byte and throws unless that byte is 0.
 * checkErrors ends the data by shutting down output, then reads whatever the server sends back.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.printservice.PrintersManager;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

public class TransportLPD extends Transport {
	Socket socket = null;
	public static final int TIMEOUT = 15000;
	
	public TransportLPD(String id, String connectionString) {
		super(id, connectionString);
	}

	@Override
	public OutputStream getOutputStream(boolean check) throws Exception {
		socket = new Socket();
		connect();
		out = new BufferedOutputStream(socket.getOutputStream());
		return out;
	}
	
	@Override
	public void connect() throws Exception {
		URL url = new URL(connectionString.replaceAll("lpd", "http"));
        socket.connect(new InetSocketAddress(url.getHost(), url.getPort() == -1 ? 515 : url.getPort()), PrintersManager.getSettingsManager().getIntValue("timeout_lpd", TIMEOUT));
        socket.setSoTimeout(PrintersManager.getSettingsManager().getIntValue("timeout_lpd", TIMEOUT));
        
        // LPD job submission: receive-job for the queue, then control file, then data file header
        OutputStream os = socket.getOutputStream();
        
        os.write(0x02);
        // The queue name is the URL path without its leading slash, e.g. "queue".
        os.write((url.getPath().substring(1) + "\n").getBytes());
        os.flush();
        
        InputStream is = socket.getInputStream();
        int res = is.read();
        if (res != 0) throw new Exception("Error: LPD error " + res);
 
        String xnum = "001";
        String dat = "H" + "ANDROID" + "\n";
        dat += "P" + "ANDROID" + "\n";
        dat += "J" + "FROMANDROID" + "\n";
        dat += "l" + "dfA" + xnum + "ANDROID" + "\n";
        dat += "U" + "dfA" + xnum + "ANDROID" + "\n";
        dat += "N" + "FROMANDROID" + "\n";
        
        // Here dat is 9+9+13+15+15+13 = 74 characters, so the header sent is "74 cfA001ANDROID".
        os.write(0x02);
        os.write((dat.length() + " cfA" + xnum + "ANDROID" + "\n").getBytes());
        os.flush();
        
        res = is.read();
        if (res != 0) throw new Exception("Error: LPD error " + res);
        
        os.write(dat.getBytes());
        os.write(0x00);
        os.flush();
        
        res = is.read();
        if (res != 0) throw new Exception("Error: LPD error " + res);
        
        os.write(0x03);
        // The data file is announced with length 0, and the job bytes follow later on out.
        os.write(("0 dfA" + xnum + "ANDROID" + "\n").getBytes());
        os.flush();

        res = is.read();
        if (res != 0) throw new Exception("Error: LPD error " + res);
    }

	@Override
	public void close() throws Exception {
		if (out != null) out.close();
		if (socket != null) socket.close();
	}
	
	@Override
	public String checkErrors() throws Exception {
		if (socket != null){
			// Reading stops at end of stream or after 1000 ms of silence. An empty reply, or one
			// starting with byte 0, yields null; a single byte 1 gives "Error: Result code 1".
			socket.setSoTimeout(1000);
			InputStream is = socket.getInputStream();
			socket.shutdownOutput();
			byte[] xbuf = new byte[4096];
			int z;
			String rs = "";
			try {
				while ((z = is.read(xbuf)) != -1) rs += new String(xbuf, 0, z);
			} catch (SocketTimeoutException e) {
			}
			if (rs.length() > 0 && rs.getBytes()[0] != 0) {
				if (rs.length() == 1) rs = "Result code " + (int)rs.getBytes()[0]; 
				return "Error: " + rs;
			}
		}
		return null;
	}

}

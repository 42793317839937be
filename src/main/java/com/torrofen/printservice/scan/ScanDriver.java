/*
 * Base for scanner drivers: it keeps the Transport handed in through setTransport, and subclasses
 * supply the device identity, option listing, reading and setting, and full or preview scans with
 * cancellation.
 */
package com.torrofen.printservice.scan;

import com.torrofen.printservice.core.Transport;

import java.util.List;

public abstract class ScanDriver {
    /**
     * Null until setTransport is called or a subclass assigns it; nothing here checks it.
     */
    protected Transport transport;
    
    public void setTransport(Transport transport) {
        this.transport = transport;
    }
    
    public Transport getTransport() {
        return transport;
    }

    public abstract String getId();

    public abstract String getName();

    public abstract String getDeviceId();

    public abstract String getVendor();

    public abstract String getModel();

    public abstract String getBackend();

    public abstract void readOptions(ReadOptionsCallback callback);

    public abstract List<IScannerOption> getOptions();

    public abstract IScannerOptionValue getOptionValue(String id);

    public abstract boolean setOption(String id, IScannerOptionValue value) throws Exception;

    public abstract boolean scan(IScanCallback callback, String[] filter, int width, int height, boolean dither);

    public abstract boolean scanPreview(IScanCallback callback, String[] filter, int width, int height, boolean dither);

    public abstract void cancelScan();
}

/*
 * Routes printer calls to one selected port among several kept by key. Subclasses choose the
 * active port through selectPrinter, and once one is set every call is forwarded to it. Without
 * one, connect, disconnect and isConnected fail with ERR_INIT, while read2 and write2 fan out to
 * each connected port in the map.
 */
package com.sunmi.externalprinterlibrary.port;

import android.content.Context;

import com.sunmi.externalprinterlibrary.api.ConnectCallback;
import com.sunmi.externalprinterlibrary.api.PrinterException;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CompositePort extends PrinterPort {
    /**
     * Null until selectPrinter picks a port; it decides whether calls are forwarded or fanned out.
     */
    protected PrinterPort activePort;
    /**
     * A concurrent map, so the fan-out loops can iterate while ports are being added without a
     * ConcurrentModificationException.
     */
    protected ConcurrentHashMap<String, PrinterPort> ports = new ConcurrentHashMap<>();

    public abstract void selectPrinter(String str);

    public CompositePort() {
    }

    @Override
    public int read2(byte[] msg) throws PrinterException {
        if (this.activePort != null) {
            return this.activePort.read2(msg);
        }
        // Without a selected printer, every connected port is read.
        Iterator<PrinterPort> it = this.ports.values().iterator();
        while (true) {
            if (it.hasNext()) {
                PrinterPort port = it.next();
                if (port.isConnected()) {
                    // Each port reads into the same msg, so a later port's bytes overwrite an
                    // earlier one's, and the per-port counts are dropped.
                    port.read2(msg);
                }
            } else {
                break;
            }
        }
        // Returns msg.length whatever was read, even when no port was connected.
        return msg.length;
    }

    @Override
    public void disconnect(Context context) throws PrinterException {
        if (this.activePort == null) {
            throw new PrinterException(PrinterException.ERR_INIT);
        }
        this.activePort.disconnect(context);
    }

    @Override
    public void connect(Context context, ConnectCallback callback) throws PrinterException {
        if (this.activePort == null) {
            throw new PrinterException(PrinterException.ERR_INIT);
        }
        this.activePort.connect(context, callback);
    }

    @Override
    public boolean isConnected() throws PrinterException {
        if (this.activePort == null) {
            throw new PrinterException(PrinterException.ERR_INIT);
        }
        return this.activePort.isConnected();
    }

    @Override
    public int write2(byte[] msg) throws PrinterException {
        if (this.activePort != null) {
            return this.activePort.write2(msg);
        }
        // Without a selected printer, the data goes to every connected port.
        Iterator<PrinterPort> it = this.ports.values().iterator();
        while (true) {
            if (it.hasNext()) {
                PrinterPort port = it.next();
                if (port.isConnected()) {
                    port.write2(msg);
                }
            } else {
                break;
            }
        }
        // This also reports msg.length when no port was connected and nothing was sent.
        return msg.length;
    }

    public PrinterPort getActivePort() {
        return this.activePort;
    }
}

/*
 * Keeps network printers keyed by host and makes one of them active. selectPrinter reuses the port
 * stored under a host, or creates and stores a TcpPort for it, and an empty host clears the
 * selection. The other methods pass buffer and enabled-flag calls to the active port, cast to
 * TcpPort, and throw ERR_INIT when nothing is selected.
 */
package com.sunmi.externalprinterlibrary.port;

import android.content.Context;
import android.text.TextUtils;

import com.sunmi.externalprinterlibrary.api.PrinterException;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class PrinterManager extends CompositePort {
    public static boolean isIpAddress(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        return Pattern.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}", value);
    }

    @Override
    public void disconnect(Context context) throws PrinterException {
        // super.disconnect throws ERR_INIT when no port is selected, so the casts below run only
        // with an active port, which is then turned off and has its buffered data dropped.
        super.disconnect(context);
        if (this.activePort != null) {
            ((TcpPort) this.activePort).setEnabled(false);
            ((TcpPort) this.activePort).clear();
        }
    }

    @Override
    public void selectPrinter(String host) {
        if (TextUtils.isEmpty(host)) {
            this.activePort = null;
            return;
        }
        boolean found = false;
        Iterator<Map.Entry<String, PrinterPort>> it = this.ports.entrySet().iterator();
        while (true) {
            if (it.hasNext()) {
                Map.Entry<String, PrinterPort> port = it.next();
                // Keys must match exactly, so the same host written another way gets a separate
                // port.
                if (port.getKey().equals(host)) {
                    found = true;
                    this.activePort = port.getValue();
                    break;
                }
            } else {
                break;
            }
        }
        if (!found) {
            // New ports use TcpPort's default port 9100 and stay in the map for later selections.
            TcpPort newPort = new TcpPort(host);
            this.ports.put(host, newPort);
            this.activePort = newPort;
        }
    }

    public void setEnabled(boolean value) throws PrinterException {
        if (this.activePort == null) {
            throw new PrinterException(PrinterException.ERR_INIT);
        }
        ((TcpPort) this.activePort).setEnabled(value);
    }

    public void clear() throws PrinterException {
        if (this.activePort == null) {
            throw new PrinterException(PrinterException.ERR_INIT);
        }
        ((TcpPort) this.activePort).clear();
    }

    public void append(byte[] buf) throws PrinterException {
        if (this.activePort == null) {
            throw new PrinterException(PrinterException.ERR_INIT);
        } else if (buf == null) {
            throw new PrinterException(PrinterException.ERR_PARAM);
        } else {
            ((TcpPort) this.activePort).append(buf);
        }
    }

    public boolean isEnabled() throws PrinterException {
        if (this.activePort != null) {
            return ((TcpPort) this.activePort).isEnabled();
        }
        throw new PrinterException(PrinterException.ERR_INIT);
    }
}

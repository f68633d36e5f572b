/*
 * Runs as a task that writes one transaction buffer to a TCP port and reports the outcome to its
 * callback: onSuccess after the write returns, onFailure with the PrinterException message
 * otherwise.
 */
package com.sunmi.externalprinterlibrary.task;

import com.sunmi.externalprinterlibrary.api.PrinterException;
import com.sunmi.externalprinterlibrary.api.TransCallback;
import com.sunmi.externalprinterlibrary.port.TcpPort;

/**
 * Sends a transaction buffer to its port and tells the callback how it ended.
 */
public class PrintJob implements Runnable {
    private final TcpPort port;
    private final byte[] data;
    private final TransCallback callback;

    public PrintJob(TcpPort port, byte[] data, TransCallback callback) {
        this.port = port;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // A null or empty buffer fails with ERR_TRANS_NULL before the port is touched.
            if (this.data == null || this.data.length == 0) {
                throw new PrinterException(PrinterException.ERR_TRANS_NULL);
            }
            this.port.write2(this.data);
            this.callback.onSuccess();
        } catch (PrinterException e) {
            this.callback.onFailure(e.getMessage());
        }
    }
}

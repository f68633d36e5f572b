/*
 * Common contract for every printer transport: connect reports through a ConnectCallback, read2
 * and write2 move raw bytes and return counts, and failures surface as PrinterException.
 */
package com.sunmi.externalprinterlibrary.port;

import android.content.Context;

import com.sunmi.externalprinterlibrary.api.ConnectCallback;
import com.sunmi.externalprinterlibrary.api.PrinterException;

public abstract class PrinterPort {
    /**
     * Package-visible so subclasses can set and clear it in connect and disconnect.
     */
    ConnectCallback callback;

    public abstract void connect(Context context, ConnectCallback connectCallback) throws PrinterException;

    public abstract void disconnect(Context context) throws PrinterException;

    public abstract boolean isConnected() throws PrinterException;

    public abstract int read2(byte[] data) throws PrinterException;

    public abstract int write2(byte[] data) throws PrinterException;
}

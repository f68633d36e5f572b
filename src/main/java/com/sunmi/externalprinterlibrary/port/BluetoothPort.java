/*
 * Talks to a printer over a Bluetooth socket found by its address. connect looks up the device,
 * opens the socket through the helper, takes its streams, and then reports onConnect or onUnfound
 * to the callback. read2 and write2 use those streams, and both require isConnected, which depends
 * only on the socket. disconnect closes the streams and the socket and drops the callback.
 */
package com.sunmi.externalprinterlibrary.port;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.sunmi.externalprinterlibrary.api.ConnectCallback;
import com.sunmi.externalprinterlibrary.api.PrinterException;
import com.sunmi.externalprinterlibrary.util.BluetoothHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothPort extends PrinterPort {
    private final String address;
    private InputStream inputStream;
    private OutputStream outputStream;
    private BluetoothSocket socket;

    public BluetoothPort(String address) {
        this.address = address;
    }

    @Override
    public int read2(byte[] msg) throws PrinterException {
        if (isConnected()) {
            try {
                // Returns however many bytes the stream delivered, which can be fewer than
                // msg.length or -1 at end of stream; any IOException is reported as a timeout.
                return this.inputStream.read(msg, 0, msg.length);
            } catch (IOException e) {
                throw new PrinterException(PrinterException.ERR_TIMEOUT);
            }
        } else {
            throw new PrinterException(PrinterException.ERR_DISCONNECTED);
        }
    }

    @Override
    public void disconnect(Context context) {
        this.callback = null;
        if (isConnected()) {
            try {
                this.outputStream.close();
                this.inputStream.close();
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Only the socket is nulled, even when a close fails; isConnected depends on it
                // alone, so stale streams are harmless.
                this.socket = null;
                if (this.callback != null) {
                    this.callback.onDisconnect();
                }
            }
        }
    }

    @Override
    public void connect(Context context, ConnectCallback callback) {
        boolean success = false;
        this.callback = callback;
        // A missing device and a failed socket open both end in onUnfound.
        BluetoothDevice device = BluetoothHelper.findPrinter(context, this.address);
        if (device != null) {
            this.socket = BluetoothHelper.connect(device);
            if (this.socket != null) {
                success = true;
                try {
                    this.outputStream = this.socket.getOutputStream();
                    this.inputStream = this.socket.getInputStream();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (success) {
            callback.onConnect();
        } else {
            callback.onUnfound();
        }
    }

    @Override
    public boolean isConnected() {
        // A socket that was opened but has since dropped reports false here, so read2 and write2
        // reject it as disconnected.
        return this.socket != null && this.socket.isConnected();
    }

    @Override
    public int write2(byte[] msg) throws PrinterException {
        if (isConnected()) {
            try {
                this.outputStream.write(msg, 0, msg.length);
                // The whole buffer counts as written once the stream accepts it without error.
                return msg.length;
            } catch (IOException e) {
                throw new PrinterException(PrinterException.ERR_TIMEOUT);
            }
        } else {
            throw new PrinterException(PrinterException.ERR_DISCONNECTED);
        }
    }
}

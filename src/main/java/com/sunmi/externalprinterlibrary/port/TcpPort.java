/*
 * Connects to a network printer over a raw socket, on port 9100 unless another is given. connect
 * only checks the host and port, then starts a thread that runs run. run opens the socket, sends a
 * fixed probe and reports onFound and onConnect, or onUnfound, on that background thread. read2
 * and write2 use the socket directly and turn a main-thread network call into ERR_NET_RUNNING. An
 * enabled flag and a byte buffer are kept separately for callers such as PrinterManager to set,
 * fill and read.
 */
package com.sunmi.externalprinterlibrary.port;

import android.content.Context;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import com.sunmi.externalprinterlibrary.api.ConnectCallback;
import com.sunmi.externalprinterlibrary.api.PrinterException;
import com.sunmi.externalprinterlibrary.util.PrintDataEncoder;

import java.io.IOException;
import java.net.Socket;

public class TcpPort extends PrinterPort implements Runnable {
    /**
     * Accumulated print data; it is null when empty, and append grows it by concatenation.
     */
    private byte[] buffer;
    /**
     * Only stored and returned by this class; nothing here acts on it.
     */
    private boolean enabled;
    private final String host;
    private final int port;
    private Socket socket;

    public TcpPort(String host) {
        this(host, 9100);
    }

    public TcpPort(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public int read2(byte[] msg) throws PrinterException {
        if (!isConnected()) {
            throw new PrinterException(PrinterException.ERR_DISCONNECTED);
        }
        try {
            // May return fewer bytes than msg holds, or -1 at end of stream; a read that waits
            // past the 2000 ms timeout set in run fails with an IOException, whose message is
            // reported.
            return this.socket.getInputStream().read(msg);
        } catch (IOException e) {
            throw new PrinterException(e.getMessage());
        } catch (NetworkOnMainThreadException e) {
            throw new PrinterException(PrinterException.ERR_NET_RUNNING);
        }
    }

    @Override
    public void disconnect(Context context) {
        // onDisconnect is sent only when an open socket was closed, but the socket and callback
        // are cleared either way.
        if (this.socket != null && this.socket.isConnected()) {
            try {
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (this.callback != null) {
                    this.callback.onDisconnect();
                }
            }
        }
        this.callback = null;
        this.socket = null;
    }

    @Override
    public void connect(Context context, ConnectCallback callback) throws PrinterException {
        this.callback = callback;
        // Only this validation fails synchronously; every other outcome arrives later through the
        // callback, from the background thread.
        if (TextUtils.isEmpty(this.host) || this.port < 0) {
            throw new PrinterException(PrinterException.ERR_INIT);
        }
        new Thread(this).start();
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    @Override
    public boolean isConnected() {
        return this.socket != null && this.socket.isConnected();
    }

    @Override
    public int write2(byte[] msg) throws PrinterException {
        if (!isConnected()) {
            throw new PrinterException(PrinterException.ERR_DISCONNECTED);
        }
        try {
            this.socket.getOutputStream().write(msg);
            return msg.length;
        } catch (IOException e) {
            throw new PrinterException(e.getMessage());
        } catch (NetworkOnMainThreadException e) {
            throw new PrinterException(PrinterException.ERR_NET_RUNNING);
        }
    }

    public void clear() {
        this.buffer = null;
    }

    public void append(byte[] buf) {
        if (this.buffer == null) {
            // The first chunk is stored as given, without copying.
            this.buffer = buf;
        } else {
            this.buffer = PrintDataEncoder.concat(this.buffer, buf);
        }
    }

    public byte[] getBuffer() {
        return this.buffer;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void run() {
        try {
            if (this.socket == null || this.socket.isClosed()) {
                // The Socket constructor connects at once and throws IOException if the host
                // cannot be reached, which lands in the catch below.
                this.socket = new Socket(this.host, this.port);
                // Later reads on this socket give up after 2000 ms.
                this.socket.setSoTimeout(2000);
            }
            if (this.socket.isConnected()) {
                // Probe the printer; a one-byte reply means it answered.
                this.socket.getOutputStream().write(new byte[]{29, 40, 84, 1, 0, 1});
                byte[] msg = new byte[16];
                // Exactly one byte must come back; a longer reply counts as no answer, and a
                // timeout throws into the catch.
                boolean answered = this.socket.getInputStream().read(msg) == 1;
                if (!answered) {
                    // A silent printer's socket is not kept, so the port does not look connected.
                    this.socket.close();
                    this.socket = null;
                }
                // A silent printer gets onUnfound, and an answering one with no callback gets no
                // event at all.
                if (!answered || this.callback == null) {
                    if (!answered && this.callback != null) {
                        this.callback.onUnfound();
                        return;
                    }
                    return;
                }
                this.callback.onFound();
                this.callback.onConnect();
            }
        } catch (IOException e) {
            // Any failure while opening or probing drops the socket, so isConnected stays false.
            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (IOException ignored) {
                }
                this.socket = null;
            }
            if (this.callback != null) {
                this.callback.onUnfound();
            }
        }
    }
}

/*
 * Sends printer bytes through a bound Android service rather than a direct link. connect binds to
 * the external printer service and reports onFound or onUnfound at once. The connection object
 * later stores the service interface and reports onConnect, or clears it and reports onDisconnect.
 * read2 and write2 go through that interface and fail with ERR_DISCONNECTED until it is set.
 */
package com.sunmi.externalprinterlibrary.port;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.sunmi.externalprinterlibrary.api.ConnectCallback;
import com.sunmi.externalprinterlibrary.api.PrinterException;
import com.sunmi.extprinterservice.ExtPrinterInterface;

public class ServicePort extends PrinterPort {
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServicePort.this.service = ExtPrinterInterface.Stub.asInterface(service);
            if (ServicePort.this.callback != null) {
                ServicePort.this.callback.onConnect();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ServicePort.this.service = null;
            if (ServicePort.this.callback != null) {
                ServicePort.this.callback.onDisconnect();
            }
        }
    };
    /**
     * Set only by the binding callbacks; null means the service is not bound yet or its process
     * went away.
     */
    private ExtPrinterInterface service;

    @Override
    public int read2(byte[] msg) throws PrinterException {
        if (this.service == null) {
            throw new PrinterException(PrinterException.ERR_DISCONNECTED);
        }
        try {
            // The service's read takes no buffer, so msg is left unchanged and only the service's
            // result is returned.
            return this.service.read();
        } catch (RemoteException e) {
            throw new PrinterException(e.getMessage());
        }
    }

    @Override
    public void disconnect(Context context) {
        // Cleared before unbinding; unbindService does not itself call onServiceDisconnected, so
        // the caller gets no disconnect event.
        this.callback = null;
        context.unbindService(this.connection);
        this.service = null;
    }

    @Override
    public void connect(Context context, ConnectCallback callback) {
        this.callback = callback;
        Intent intent = new Intent();
        intent.setPackage("com.sunmi.extprinterservice");
        intent.setAction("com.sunmi.extprinterservice.PrinterService");
        // onFound means binding began, and onConnect follows in onServiceConnected.
        if (!context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE)) {
            callback.onUnfound();
        } else {
            callback.onFound();
        }
    }

    @Override
    public boolean isConnected() {
        // Being bound counts as connected; the printer behind the service is not checked.
        return this.service != null;
    }

    @Override
    public int write2(byte[] msg) throws PrinterException {
        if (this.service == null) {
            throw new PrinterException(PrinterException.ERR_DISCONNECTED);
        }
        try {
            this.service.write(msg);
            return msg.length;
        } catch (RemoteException e) {
            throw new PrinterException(e.getMessage());
        }
    }
}

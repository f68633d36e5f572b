// Stand-in for the binder interface of an outside printer-service app, with only what ServicePort
// calls. asInterface serves a binder of this process, as the stand-in PrinterService gives.
package com.sunmi.extprinterservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ExtPrinterInterface extends IInterface {
    int read() throws RemoteException;

    void write(byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements ExtPrinterInterface {
        private static final String DESCRIPTOR = "com.sunmi.extprinterservice.ExtPrinterInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ExtPrinterInterface asInterface(IBinder binder) {
            // A remote binder gives null; AIDL would return a proxy.
            return binder == null ? null : (ExtPrinterInterface) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

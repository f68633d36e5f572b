// Stand-in for the outside printer-service app's service: it keeps the bytes written to it and
// answers read() with its own status (0 until a caller sets another).
package com.sunmi.extprinterservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;

public class PrinterService extends Service {
    public volatile int status;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private final ExtPrinterInterface.Stub binder = new ExtPrinterInterface.Stub() {
        @Override
        public int read() {
            return status;
        }

        @Override
        public void write(byte[] data) {
            synchronized (received) {
                received.write(data, 0, data.length);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }
}

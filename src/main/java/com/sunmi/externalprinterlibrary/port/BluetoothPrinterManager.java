package com.sunmi.externalprinterlibrary.port;

import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;

/**
 * Manager whose ports are all BluetoothPort, keyed by device address.
 */
public class BluetoothPrinterManager extends CompositePort {
    /**
     * Only the form is checked, colon-separated upper-case hex; whether the device is paired is
     * not.
     */
    public static boolean isBluetoothAddress(String value) {
        return BluetoothAdapter.checkBluetoothAddress(value);
    }

    /**
     * One port is kept per address, so selecting an address again reuses its BluetoothPort.
     */
    @Override
    public void selectPrinter(String address) {
        // Empty or null address clears the selection, as in PrinterManager.
        this.activePort = TextUtils.isEmpty(address) ? null : this.ports.computeIfAbsent(address, BluetoothPort::new);
    }
}

/*
 * Looks up devices bonded to the default Bluetooth adapter, reached through the BluetoothManager
 * system service, and opens RFCOMM sockets to them. Both lookups walk the same bonded set, so a
 * device that is not bonded is neither listed nor found by address.
 */
package com.sunmi.externalprinterlibrary.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Bonded devices of the default adapter, and their serial-port sockets.
 */
public final class BluetoothHelper {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothHelper() {
    }

    /**
     * With no service or no adapter the result is an empty set, so both lookups return nothing
     * instead of failing.
     */
    private static Set<BluetoothDevice> bondedDevices(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter == null ? Collections.emptySet() : adapter.getBondedDevices();
    }

    public static List<String> listPrinterAddresses(Context context) {
        List<String> addresses = new ArrayList<>();
        for (BluetoothDevice device : bondedDevices(context)) {
            addresses.add(device.getAddress());
        }
        return addresses;
    }

    public static BluetoothDevice findPrinter(Context context, String address) {
        for (BluetoothDevice device : bondedDevices(context)) {
            // Exact string match: a null address, or the same address in other letter case, finds
            // nothing and the method returns null.
            if (device.getAddress().equals(address)) {
                return device;
            }
        }
        return null;
    }

    /**
     * @return the connected RFCOMM socket on the serial-port profile, or null when it can't connect
     */
    public static BluetoothSocket connect(BluetoothDevice device) {
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            return socket;
        } catch (IOException e) {
            // socket stays null when creating it threw, so only a created socket is closed; a
            // failing close is ignored because null is returned either way.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // already failed
                }
            }
            return null;
        }
    }
}

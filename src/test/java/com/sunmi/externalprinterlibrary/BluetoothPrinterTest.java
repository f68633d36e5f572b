/*
 * Exercises the Bluetooth printer kind on Robolectric's Bluetooth shadows: a device is made
 * bonded, listed, connected, written to and disconnected, and a well-formed but unbonded address
 * and a malformed one are refused. The API comes from getInstance, so both tests share one object
 * and its chosen printer.
 */
package com.sunmi.externalprinterlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.sunmi.externalprinterlibrary.api.PrinterException;
import com.sunmi.externalprinterlibrary.api.SunmiPrinter;
import com.sunmi.externalprinterlibrary.api.SunmiPrinterApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private final SunmiPrinterApi api = SunmiPrinterApi.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingCallback callback = new RecordingCallback();

    @Test
    public void connectsToABondedPrinterAndPrints() throws Exception {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
        // The adapter shadow's bonded set is what the lookups read; without it the list would be
        // empty and connecting would report unfound.
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setBondedDevices(Collections.singleton(device));
        assertEquals(Collections.singletonList(ADDRESS), api.findBleDevice(context));

        api.setPrinter(SunmiPrinter.SunmiBlueToothPrinter, ADDRESS);
        // Status is -1 until a connection exists and 0 once the socket is open.
        assertEquals(-1, api.getPrinterStatus());
        api.connectPrinter(context, callback);
        assertEquals("connect", callback.next());
        assertEquals(0, api.getPrinterStatus());

        api.printText("hi");
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        byte[] received = new byte[2];
        // read returns 2, so exactly the text's bytes were written, with no command bytes before
        // them.
        assertEquals(2, sink.read(received));
        assertArrayEquals("hi".getBytes(), received);

        api.disconnectPrinter(context);
        assertFalse(api.isConnected());
    }

    @Test
    public void refusesUnknownAndBadAddresses() throws Exception {
        // The address is well formed, so setPrinter accepts it; only connectPrinter finds it not
        // bonded and reports unfound.
        api.setPrinter(SunmiPrinter.SunmiBlueToothPrinter, "66:55:44:33:22:11");
        api.connectPrinter(context, callback);
        assertEquals("unfound", callback.next());

        try {
            // Five groups instead of six fail validation inside setPrinter itself, which throws
            // ERR_PARAM.
            api.setPrinter(SunmiPrinter.SunmiBlueToothPrinter, "00:11:22:33:44");
            fail("a bad address");
        } catch (PrinterException e) {
            assertEquals(PrinterException.ERR_PARAM, e.getMessage());
        }
    }
}

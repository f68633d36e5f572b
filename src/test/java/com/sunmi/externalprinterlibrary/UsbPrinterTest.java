/*
 * Tests USB printer ports on Robolectric's UsbManager shadow, with PrinterConnection backing every
 * UsbDeviceConnection the library opens. plugIn builds a device whose one interface holds an IN
 * and an OUT bulk endpoint and registers it with or without permission; broadcast sends an intent
 * and drains the main looper so the library's receivers run before the next assertion.
 * PrinterConnection's fields are static, so setUp empties them and tests set reply before reading
 * status; tearDown disconnects each printer kind used here and every port made through port.
 */
package com.sunmi.externalprinterlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.sunmi.externalprinterlibrary.api.SunmiPrinter;
import com.sunmi.externalprinterlibrary.api.SunmiPrinterApi;
import com.sunmi.externalprinterlibrary.port.UsbPort;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Config installs PrinterConnection in place of the UsbDeviceConnection shadow for every test in
 * the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterTest.PrinterConnection.class)
public class UsbPrinterTest {
    /** Plays the printer behind a USB connection: keeps what reaches the OUT endpoint, answers IN transfers. */
    @Implements(UsbDeviceConnection.class)
    public static class PrinterConnection extends ShadowUsbDeviceConnection {
        /**
         * Every OUT byte of the test, in order; transfers keeps each OUT call's length so chunking
         * can be checked.
         */
        static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        static final List<Integer> transfers = new ArrayList<>();
        /**
         * Returned whole on each IN transfer; an empty array makes the read return 0.
         */
        static byte[] reply = {};

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                System.arraycopy(reply, 0, buffer, 0, reply.length);
                return reply.length;
            }
            sent.write(buffer, 0, length);
            transfers.add(length);
            return length;
        }
    }

    private final SunmiPrinterApi api = SunmiPrinterApi.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    private final RecordingCallback callback = new RecordingCallback();
    private final List<UsbPort> ports = new ArrayList<>();

    @Before
    public void setUp() {
        PrinterConnection.sent.reset();
        PrinterConnection.transfers.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Undoes the property set in the permission test so later tests run without receiver
        // export checks.
        System.clearProperty("robolectric.validateReceiverExportFlags");
        for (SunmiPrinter printer : new SunmiPrinter[]{SunmiPrinter.SunmiCloudPrinter, SunmiPrinter.SunmiKitchenPrinter, SunmiPrinter.SunmiNTPrinter}) {
            api.setPrinter(printer);
            api.disconnectPrinter(context);
        }
        // Ports made through port belong to no printer kind of the API, so they are disconnected
        // here directly.
        for (UsbPort port : ports) {
            port.disconnect(context);
        }
    }

    private UsbDevice plugIn(int vendorId, int productId, String productName, int interfaceClass, boolean permitted) {
        // Class 7 is the standard USB printer interface class; most tests pass 0.
        UsbInterface printer = new UsbInterface(0, 0, "printer", interfaceClass, 1, 2);
        // Address 0x81 has the direction bit set, making it the IN endpoint, and 0x01 the OUT one;
        // attribute 2 marks both bulk, with 64-byte packets.
        printer.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 0);
        configuration.setInterfaces(new Parcelable[]{printer});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + productId, vendorId, productId, 0, 0, 0,
                "maker", productName, "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // permitted decides whether UsbManager reports permission for this device, and so whether
        // connecting must ask.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    private void broadcast(String action, UsbDevice device) {
        // Every broadcast sent through this helper carries a granted permission flag.
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private UsbPort port(String model) {
        UsbPort port = new UsbPort(model);
        ports.add(port);
        return port;
    }

    @Test
    public void connectsWithPermissionPrintsAndDetaches() throws Exception {
        // Already permitted, so connect follows found without a permission request.
        UsbDevice device = plugIn(12879, 2, "NT211", 0, true);
        api.setPrinter(SunmiPrinter.SunmiCloudPrinter);
        api.connectPrinter(context, callback);
        assertEquals("found", callback.next());
        assertEquals("connect", callback.next());

        api.printText("hi");
        api.sendRawData(new byte[2500]);
        // The text goes out as one 2-byte transfer; the 2500 raw bytes are split into 1024-byte
        // chunks, 1024 + 1024 + 452 = 2500.
        assertEquals(Arrays.asList(2, 1024, 1024, 452), PrinterConnection.transfers);
        assertArrayEquals("hi".getBytes(), Arrays.copyOf(PrinterConnection.sent.toByteArray(), 2));

        // Detaching the device disconnects the port, and status drops back to -1.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
        assertEquals("disconnect", callback.next());
        assertEquals(-1, api.getPrinterStatus());
    }

    @Test
    public void asksPermissionAndConnectsOnlyWhenGranted() throws Exception {
        // An app that targets a current platform, where receivers and PendingIntents must state their form.
        context.getApplicationInfo().targetSdkVersion = 34;
        // With targetSdkVersion 34 and this property, Robolectric throws if the library registers
        // a receiver without stating whether it is exported.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        // Interface class 7 and no permission, so connecting must request it.
        UsbDevice device = plugIn(1155, 7, "generic", 7, false);
        api.setPrinter(SunmiPrinter.SunmiKitchenPrinter);
        api.connectPrinter(context, callback);
        assertEquals("found", callback.next());
        Intent request = new Intent("com.sunmi.extprinter.USB_PERMISSION").setPackage(context.getPackageName());
        // FLAG_NO_CREATE returns the PendingIntent the library already made for this intent, or
        // null; it has to be mutable for the system to add the device and grant extras.
        PendingIntent asked = PendingIntent.getBroadcast(context, 0, request, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertEquals(PendingIntent.FLAG_MUTABLE, shadowOf(asked).getFlags() & PendingIntent.FLAG_MUTABLE);

        // No EXTRA_PERMISSION_GRANTED here, so the answer counts as refused and the port reports
        // unfound.
        context.sendBroadcast(new Intent("com.sunmi.extprinter.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("unfound", callback.next());
        api.connectPrinter(context, callback);
        assertEquals("found", callback.next());
        broadcast("com.sunmi.extprinter.USB_PERMISSION", device);
        assertEquals("connect", callback.next());
        assertEquals(true, api.isConnected());
    }

    @Test
    public void unfoundWithoutAMatchingDevice() throws Exception {
        // Product id 99 matches no model, so connecting reports unfound without found.
        plugIn(12879, 99, "other", 0, true);
        api.setPrinter(SunmiPrinter.SunmiNTPrinter);
        api.connectPrinter(context, callback);
        assertEquals("unfound", callback.next());
    }

    @Test
    public void decodesEachPrintersStatus() throws Exception {
        plugIn(12879, 2, "NT211", 0, true);
        plugIn(12879, 210, "NT310", 0, true);
        // Rows are printer kind, reply bytes, expected status: for the cloud kind byte 114 gives 2
        // and 18 gives 0; for the other kind a six-byte reply ending in 3 gives 2, ending in 2
        // gives 4, all zeros gives 0; a reply too short for the kind, empty or one byte, gives 5.
        Object[][] cases = {
                {SunmiPrinter.SunmiCloudPrinter, new byte[]{114}, 2}, {SunmiPrinter.SunmiCloudPrinter, new byte[]{18}, 0},
                {SunmiPrinter.SunmiCloudPrinter, new byte[]{}, 5}, {SunmiPrinter.SunmiNTPrinter, new byte[]{0, 0, 0, 0, 0, 3}, 2},
                {SunmiPrinter.SunmiNTPrinter, new byte[]{0, 0, 0, 0, 0, 2}, 4}, {SunmiPrinter.SunmiNTPrinter, new byte[6], 0},
                {SunmiPrinter.SunmiNTPrinter, new byte[]{0}, 5}};
        for (Object[] status : cases) {
            api.setPrinter((SunmiPrinter) status[0]);
            // Each case reconnects with its kind, then sets reply just before the status read.
            api.connectPrinter(context, callback);
            PrinterConnection.reply = (byte[]) status[1];
            assertEquals(status[0] + " " + Arrays.toString(PrinterConnection.reply), status[2], api.getPrinterStatus());
        }
        byte[] requests = PrinterConnection.sent.toByteArray();
        // The cases open with the cloud kind and close with the other, so the first request is 16
        // 4 4 and the last 29 40 84 1 0 2.
        assertArrayEquals(new byte[]{16, 4, 4}, Arrays.copyOf(requests, 3));
        assertArrayEquals(new byte[]{29, 40, 84, 1, 0, 2}, Arrays.copyOfRange(requests, requests.length - 6, requests.length));
    }

    @Test
    public void matchesEachModelAndServesTheFirstPortOfAModel() throws Exception {
        // Rows are model string, vendor id, product id, product name and interface class; the rows
        // vary each of the last four fields.
        String[][] models = {{"NT211+", "12879", "2", "x", "0"}, {"NT310+", "12879", "210", "x", "0"},
                {"NT210", "1", "1", "NT210", "0"}, {"USB", "1", "3", "x", "7"}};
        for (String[] model : models) {
            plugIn(Integer.parseInt(model[1]), Integer.parseInt(model[2]), model[3], Integer.parseInt(model[4]), true);
            RecordingCallback heard = new RecordingCallback();
            port(model[0]).connect(context, heard);
            assertEquals(model[0], "found", heard.next());
            assertEquals(model[0], "connect", heard.next());
        }
        // Disconnects the first part's ports before the second; ports is not emptied, so the final
        // tearDown disconnects them again.
        tearDown();

        UsbDevice device = plugIn(12879, 210, "NT310", 0, false);
        UsbPort first = port("NT310+");
        UsbPort second = port("NT310+");
        first.connect(context, callback);
        RecordingCallback secondHeard = new RecordingCallback();
        second.connect(context, secondHeard);
        assertEquals("found", callback.next());
        assertEquals("found", secondHeard.next());
        broadcast("com.sunmi.extprinter.USB_PERMISSION", device);
        assertEquals("connect", callback.next());
        // One grant connects only the first port of the model; the second hears nothing within
        // three seconds.
        assertNull(secondHeard.next());

        // A device that no port matches is ignored.
        broadcast("com.sunmi.extprinter.USB_PERMISSION", plugIn(4, 4, "other", 0, false));
    }
}

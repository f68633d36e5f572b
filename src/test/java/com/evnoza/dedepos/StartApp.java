/*
 * Opens the launcher activity, points the printer API at a NetPrinter listening on loopback port
 * 9100, and sends a short receipt: a bold centred heading, two column lines, a barcode, a QR code,
 * a feed and a cut. The bytes received are printed as hex, and only the connection is asserted. As
 * a subclass of MainActivityTest it also runs that class's launcher test.
 */
package com.evnoza.dedepos;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sunmi.externalprinterlibrary.api.ConnectCallback;
import com.sunmi.externalprinterlibrary.api.SunmiPrinter;
import com.sunmi.externalprinterlibrary.api.SunmiPrinterApi;

import org.junit.Test;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.NetPrinter;

/** The start command (mvn test -Pstart): opens MainActivity, then prints a small receipt on the stand-in network printer. */
public class StartApp extends MainActivityTest {
    @Test
    public void printsAnExampleReceipt() throws Exception {
        Activity activity = launch();
        System.out.println("Opened " + activity.getClass().getName());
        NetPrinter printer = new NetPrinter(9100);
        SunmiPrinterApi api = SunmiPrinterApi.getInstance();
        api.setPrinter(SunmiPrinter.SunmiNetPrinter, InetAddress.getLoopbackAddress().getHostAddress());
        // connectPrinter answers through the callback, so the latch waits up to three seconds for
        // onConnect and the test fails without it.
        CountDownLatch connected = new CountDownLatch(1);
        api.connectPrinter(activity, new ConnectCallback() {
            @Override public void onFound() { }
            @Override public void onUnfound() { }
            @Override public void onConnect() { connected.countDown(); }
            @Override public void onDisconnect() { }
        });
        assertTrue(connected.await(3, TimeUnit.SECONDS));
        api.printerInit();
        api.setAlignMode(1);
        api.enableBold(true);
        api.printText("DEDEPOS\n");
        api.enableBold(false);
        api.setAlignMode(0);
        // Widths 16, 6 and 10 make 32 columns; aligns 0, 1 and 2 put text left, centred and right.
        api.printColumnsText(new String[]{"Tea", "2", "7.00"}, new int[]{16, 6, 10}, new int[]{0, 1, 2});
        api.printColumnsText(new String[]{"Total", "", "7.00"}, new int[]{16, 6, 10}, new int[]{0, 1, 2});
        // Ten digits, an even count, so symbology 8 uses code set C: the data is {C then 1, 23,
        // 45, 67, 89.
        api.printBarCode("0123456789", 8, 2, 80, 2);
        api.printQrCode("https://example.com/receipt/1", 6, 1);
        api.lineWrap(3);
        api.cutPaper(0, 0);
        // The status round trip shows that the printer has read all that came before it.
        System.out.println("Printer status: " + api.getPrinterStatus());
        byte[] received = printer.take(0);
        api.disconnectPrinter(activity);
        printer.stop();
        StringBuilder hex = new StringBuilder();
        for (byte b : received) {
            hex.append(String.format("%02x ", b));
        }
        System.out.println("The printer received " + received.length + " bytes:\n" + hex.toString().trim());
    }
}

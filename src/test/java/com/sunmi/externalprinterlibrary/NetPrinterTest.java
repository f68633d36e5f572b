package com.sunmi.externalprinterlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.sunmi.externalprinterlibrary.api.PrinterException;
import com.sunmi.externalprinterlibrary.api.SunmiPrinter;
import com.sunmi.externalprinterlibrary.api.SunmiPrinterApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Arrays;

import standin.NetPrinter;

@RunWith(RobolectricTestRunner.class)
public class NetPrinterTest {
    private static final Charset GB18030 = Charset.forName("GB18030");

    private final SunmiPrinterApi api = SunmiPrinterApi.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingCallback callback = new RecordingCallback();
    private NetPrinter printer;

    @Before
    public void setUp() throws Exception {
        printer = new NetPrinter(9100);
        api.setPrinter(SunmiPrinter.SunmiNetPrinter, InetAddress.getLoopbackAddress().getHostAddress());
    }

    @After
    public void tearDown() throws Exception {
        api.setPrinter(SunmiPrinter.SunmiNetPrinter, InetAddress.getLoopbackAddress().getHostAddress());
        api.endTransBuffer();
        api.disconnectPrinter(context);
        printer.stop();
    }

    private void connect() throws Exception {
        api.connectPrinter(context, callback);
        assertEquals("found", callback.next());
        assertEquals("connect", callback.next());
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    private static void assertRefused(String message, ThrowingCall call) {
        try {
            call.run();
            fail("no error");
        } catch (PrinterException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private static void assertParamError(ThrowingCall call) {
        assertRefused(PrinterException.ERR_PARAM, call);
    }

    private interface ThrowingCall {
        void run() throws PrinterException;
    }

    @Test
    public void choosingThePrinter() throws Exception {
        assertParamError(() -> api.setPrinter(SunmiPrinter.SunmiNetPrinter, "printer.local"));
        assertParamError(() -> api.setPrinter(SunmiPrinter.SunmiNetPrinter, "10.0.0.1", "10.0.0.2"));
        java.lang.reflect.Field chosen = SunmiPrinterApi.class.getDeclaredField("printer");
        chosen.setAccessible(true);
        chosen.set(api, null);
        for (ThrowingCall call : new ThrowingCall[]{() -> api.printText("a"), api::getPrinterStatus,
                () -> api.connectPrinter(context, callback), () -> api.startTransBuffer(true)}) {
            assertRefused(PrinterException.ERR_INIT, call);
        }
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        connect();
        assertTrue(api.isConnected());
        api.disconnectPrinter(context);
        assertEquals("disconnect", callback.next());
        assertFalse(api.isConnected());

        printer.stop();
        api.connectPrinter(context, callback);
        assertEquals("unfound", callback.next());
    }

    @Test
    public void decodesTheStatusByte() throws Exception {
        assertEquals(-1, api.getPrinterStatus());
        connect();
        int[][] replies = {{0, 0}, {1, 0}, {2, 2}, {0x20, 1}, {4, 3}, {5, 3}, {0x40, 4}, {0x80, 4}, {8, 6}};
        for (int[] reply : replies) {
            printer.status = reply[0];
            assertEquals("reply " + reply[0], reply[1], api.getPrinterStatus());
        }
        api.startTransBuffer(false);
        assertRefused(PrinterException.ERR_TRANS_KEEP, api::getPrinterStatus);
    }

    @Test
    public void printsTextAndStyles() throws Exception {
        connect();
        api.printText("汉A");
        api.setAlignMode(1);
        api.enableBold(true);
        api.enableDouble(true);
        api.enableUnderline(true);
        api.setFontZoom(2, 3);
        api.setLineSpace(-1);
        api.setLineSpace(30);
        api.setCharRightSpace(2);
        api.setHanziSpace(1, 2);
        api.setLeftSpace(300);
        api.setPrintWidth(384);
        api.setPageTable(0);
        api.setInterCharSet(15);
        api.setGb18030CharSet(true);
        api.setGb18030CharSet(false);
        api.moveAbsolutePos(260);
        api.moveRelativePos(10);
        api.setHorizontalTab(new int[]{8, 16});
        api.setHorizontalTab(null);
        api.tab();
        byte[] expected = bytes(0xBA, 0xBA, 'A', 27, 97, 1, 27, 69, 1, 29, 33, 17, 27, 45, 1, 28, 45, 1, 29, 33, 0x21,
                27, 50, 27, 51, 30, 27, 32, 2, 28, 83, 1, 2, 29, 76, 44, 1, 29, 87, 128, 1, 27, 116, 0, 27, 82, 15,
                28, 38, 28, 46, 27, 36, 4, 1, 27, 92, 10, 0, 27, 68, 8, 16, 0, 27, 68, 0, 9);
        assertArrayEquals(expected, printer.take(expected.length));
    }

    @Test
    public void printsColumnsWithoutSplittingCharacters() throws Exception {
        connect();
        api.printColumnsText(new String[]{"汉字汉", "ab", "x"}, new int[]{5, 3, 3}, new int[]{0, 2, 1});
        api.printColumnsText(new String[]{"a😀b", "汉"}, new int[]{4, 1}, new int[]{0, 0});
        byte[] expected = ("汉字  ab x \n汉         \n" + "a    \n😀 \nb    \n").getBytes(GB18030);
        assertEquals(new String(expected, GB18030), new String(printer.take(expected.length), GB18030));

        assertParamError(() -> api.printColumnsText(new String[]{"a"}, new int[]{2}, new int[]{3}));
        assertParamError(() -> api.printColumnsText(new String[]{"a"}, new int[]{2}, new int[]{0, 1}));
    }

    @Test
    public void feedsAndCutsPaper() throws Exception {
        connect();
        api.printerInit();
        api.lineWrap(3);
        api.pixelWrap(24);
        api.cutPaper(0, 0);
        api.cutPaper(2, 5);
        api.flush();
        byte[] expected = bytes(27, 64, 27, 100, 3, 27, 74, 24, 29, 86, 0, 29, 86, 66, 5, 27, 74, 0);
        assertArrayEquals(expected, printer.take(expected.length));
    }

    @Test
    public void printsEachBarcodeSymbology() throws Exception {
        connect();
        String[] texts = {"01234567890", "01234567890", "012345678901", "0123456", "AB-12 $", "1234", "A12:3B", "ab~"};
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int symbology = 0; symbology < texts.length; symbology++) {
            api.printBarCode(texts[symbology], symbology, 3, 80, 2);
            expected.write(bytes(29, 119, 3, 29, 104, 80, 29, 72, 2, 29, 107, 'A' + symbology, texts[symbology].length()));
            expected.write(texts[symbology].getBytes(GB18030));
        }
        api.printBarCode("123456", 8, 3, 80, 2);
        api.printBarCode("a{1", 8, 3, 80, 2);
        expected.write(bytes(29, 119, 3, 29, 104, 80, 29, 72, 2, 29, 107, 73, 5, '{', 'C', 12, 34, 56));
        expected.write(bytes(29, 119, 3, 29, 104, 80, 29, 72, 2, 29, 107, 73, 6, '{', 'B', 'a', '{', '{', '1'));
        assertArrayEquals(expected.toByteArray(), printer.take(expected.size()));
    }

    @Test
    public void refusesBarcodesOutsideTheirSymbology() {
        String[][] refused = {
                {"0", "0123456789"}, {"0", "0123456789a"}, {"1", "0123456789012"}, {"2", "01234567890"},
                {"2", "01234567890A"}, {"3", "012345678"}, {"4", "ab"}, {"4", ""}, {"5", "123"}, {"5", "12a4"},
                {"6", "A1E"}, {"7", ""}, {"8", "\u0001a"}, {"8", ""}, {"9", "1"}};
        for (String[] barcode : refused) {
            assertParamError(() -> api.printBarCode(barcode[1], Integer.parseInt(barcode[0]), 3, 80, 2));
        }
        assertParamError(() -> api.printBarCode("0123456", 3, 1, 80, 2));
        assertParamError(() -> api.printBarCode("0123456", 3, 3, 0, 2));
        assertParamError(() -> api.printBarCode("0123456", 3, 3, 80, 4));
    }

    @Test
    public void printsQrCodes() throws Exception {
        connect();
        api.printQrCode("hi", 4, 1);
        byte[] expected = bytes(29, 40, 107, 5, 0, 49, 80, 48, 'h', 'i', 29, 40, 107, 3, 0, 49, 67, 4,
                29, 40, 107, 3, 0, 49, 69, 49, 29, 40, 107, 3, 0, 49, 81, 48);
        assertArrayEquals(expected, printer.take(expected.length));

        // Version 1 has 21 modules: 42 dots a side at 2 dots a module, 6 bytes a row.
        api.printQrBitmap("hi", 2, 0);
        byte[] image = printer.take(8 + 6 * 42);
        assertEquals(8 + 6 * 42, image.length);
        assertArrayEquals(bytes(29, 118, 48, 0, 6, 0, 42, 0, 0xFF, 0xFC), Arrays.copyOf(image, 10));
        // The top row's finder patterns: modules 0 to 6 and 14 to 20 are dark.
        assertArrayEquals(bytes(0xFF, 0xC0), Arrays.copyOfRange(image, 12, 14));

        assertParamError(() -> api.printQrCode("hi", 4, 4));
        assertParamError(() -> api.printQrCode("hi", 17, 1));
        assertParamError(() -> api.printQrCode("", 4, 1));
        assertParamError(() -> api.printQrBitmap("hi", 2, 4));
    }

    @Test
    public void printsImages() throws Exception {
        connect();
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 1, Color.BLACK);
        api.printBitmap(bitmap, 0);
        api.printBitmap2(bitmap, 0);
        byte[] expected = bytes(29, 118, 48, 0, 2, 0, 2, 0, 0x80, 0, 0, 0x40,
                27, 51, 24, 27, 42, 0, 10, 0, 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0x40, 10, 27, 50);
        assertArrayEquals(expected, printer.take(expected.length));
    }

    @Test
    public void sendsTransactionsOffTheCallingThread() throws Exception {
        connect();
        assertRefused(PrinterException.ERR_TRANS_ERROR, () -> api.commitTransBuffer(callback));
        api.startTransBuffer(true);
        api.commitTransBuffer(callback);
        assertEquals("failure: " + PrinterException.ERR_TRANS_NULL, callback.next());

        api.printText("abc");
        api.commitTransBuffer(callback);
        assertEquals("success", callback.next());
        api.endTransBuffer();
        // The status round trip shows that the printer has read all that came before it.
        api.getPrinterStatus();
        assertEquals("abc", new String(printer.take(0), GB18030));

        api.setPrinter(SunmiPrinter.SunmiBlueToothPrinter);
        assertRefused(PrinterException.ERR_TRANS_NEED, () -> api.startTransBuffer(true));
    }
}

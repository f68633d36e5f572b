package com.sunmi.externalprinterlibrary.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

/**
 * Builds the byte sequences of ESC/POS commands whose data must be encoded first.
 */
public final class PrintDataEncoder {
    private PrintDataEncoder() {
    }

    /**
     * Whether the dot at column x, row y prints dark.
     */
    private interface Dots {
        boolean dark(int x, int y);
    }

    public static byte[] concat(byte[] first, byte[] second) {
        return concatAll(new byte[][]{first, second});
    }

    public static byte[] concatAll(byte[][] parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * The data of GS k m=73: a code set selection ({A, {B or {C) and the text in that set, or null
     * where no single set codes the text or the result is longer than 255 bytes.
     */
    public static byte[] toCode128Bytes(byte[] text) {
        // Set C needs an even count of nothing but digits; empty text qualifies and yields just
        // {C.
        boolean digitPairs = text.length % 2 == 0;
        boolean control = false;
        boolean lower = false;
        for (byte b : text) {
            digitPairs &= b >= '0' && b <= '9';
            // Control bytes need set A and lower-case ones set B, so text with both fits no single
            // set.
            control |= b < 32;
            lower |= b >= 96;
        }
        if (control && lower) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('{');
        if (digitPairs) {
            // Code set C packs two digits in each byte.
            out.write('C');
            for (int i = 0; i < text.length; i += 2) {
                // Two digits make one value, e.g. "123456" gives {C 12 34 56.
                out.write((text[i] - '0') * 10 + text[i + 1] - '0');
            }
        } else {
            out.write(control ? 'A' : 'B');
            for (byte b : text) {
                // { starts a set selection, so a literal one is doubled: "a{1" gives {B a { { 1.
                if (b == '{') {
                    out.write('{');
                }
                out.write(b);
            }
        }
        // GS k takes the data length in a single byte, hence the 255 limit.
        return out.size() > 255 ? null : out.toByteArray();
    }

    /**
     * What follows GS v 0 m: xL xH yL yH and the dot rows, one bit a dot, dark dots set.
     */
    public static byte[] bitmapToRaster(Bitmap bitmap) {
        return raster(bitmap.getWidth(), bitmap.getHeight(), (x, y) -> isDark(bitmap.getPixel(x, y)));
    }

    /**
     * ESC * bands in the given mode (8 dots high in modes 0 and 1, 24 in 32 and 33), each fed by
     * 24 motion units, then the default line spacing again.
     */
    public static byte[] bitmapToBitImage(Bitmap bitmap, int mode) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bandBytes = mode >= 32 ? 3 : 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Spacing is set once before all bands and reset to the default once after, so spacing
        // chosen earlier by the caller is replaced.
        out.write(27);
        out.write(51);
        out.write(24);
        // The last band is padded with light dots below the bitmap.
        for (int top = 0; top < height; top += bandBytes * 8) {
            out.write(27);
            out.write(42);
            out.write(mode);
            // Width in dots, low byte first: 300 gives 44, 1.
            out.write(width % 256);
            out.write(width / 256);
            for (int x = 0; x < width; x++) {
                for (int b = 0; b < bandBytes; b++) {
                    int value = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int y = top + b * 8 + bit;
                        if (y < height && isDark(bitmap.getPixel(x, y))) {
                            // The topmost dot of each byte is its high bit.
                            value |= 0x80 >> bit;
                        }
                    }
                    out.write(value);
                }
            }
            out.write(10);
        }
        out.write(27);
        out.write(50);
        return out.toByteArray();
    }

    /**
     * The whole GS v 0 raster command of a QR code drawn by zxing, moduleSize dots a module.
     */
    public static byte[] encodeQrCode(String text, int moduleSize, ErrorCorrectionLevel level) throws WriterException {
        ByteMatrix matrix = Encoder.encode(text, level, Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8")).getMatrix();
        // A version 1 code has 21 modules, so 2 dots a module gives 42 dots a side.
        int size = matrix.getWidth() * moduleSize;
        return concat(new byte[]{29, 118, 48, 0}, raster(size, size, (x, y) -> matrix.get(x / moduleSize, y / moduleSize) == 1));
    }

    private static byte[] raster(int width, int height, Dots dots) {
        // The width field counts bytes, not dots: 42 dots give 6 bytes, 10 dots give 2; unused low
        // bits stay 0.
        int rowBytes = (width + 7) / 8;
        byte[] out = new byte[4 + rowBytes * height];
        out[0] = (byte) (rowBytes % 256);
        out[1] = (byte) (rowBytes / 256);
        out[2] = (byte) (height % 256);
        out[3] = (byte) (height / 256);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (dots.dark(x, y)) {
                    out[4 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }

    private static boolean isDark(int color) {
        // Dark means mostly opaque with luma, scaled by 1000, below 128; transparent pixels always
        // print light.
        return Color.alpha(color) >= 128
                && Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 128000;
    }
}

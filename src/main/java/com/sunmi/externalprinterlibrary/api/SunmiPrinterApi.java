/*
 * A single shared instance turns formatting and printing calls into printer command bytes and
 * sends them through the port of the SunmiPrinter constant chosen with setPrinter. setPrinter must
 * come first, because until then every call that reaches writeRaw throws ERR_INIT. Each command
 * method builds its bytes and hands them to writeRaw, which either queues them in the network
 * port's transaction buffer or writes them to the port in chunks of 1024 bytes. For
 * SunmiNetPrinter a transaction runs startTransBuffer, then the command calls, then
 * commitTransBuffer to send the queue as a PrintJob, then endTransBuffer. Status and connection
 * queries go straight to the selected constant.
 */
package com.sunmi.externalprinterlibrary.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.sunmi.externalprinterlibrary.util.BluetoothHelper;
import com.sunmi.externalprinterlibrary.util.PrintDataEncoder;
import com.sunmi.externalprinterlibrary.port.BluetoothPrinterManager;
import com.sunmi.externalprinterlibrary.port.CompositePort;
import com.sunmi.externalprinterlibrary.port.PrinterManager;
import com.sunmi.externalprinterlibrary.port.TcpPort;
import com.sunmi.externalprinterlibrary.task.PrintJob;
import com.sunmi.externalprinterlibrary.task.TaskExecutor;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class SunmiPrinterApi {
    /**
     * Null until the first successful setPrinter. A rejected setPrinter call leaves the earlier
     * choice in place.
     */
    private SunmiPrinter printer;

    private SunmiPrinterApi(){ }

    /**
     * Single exit for all command bytes. It is synchronized on the singleton, as getPrinterStatus
     * is, so the chunks of one call never interleave with another writeRaw call or a status probe
     * made through this class.
     */
    private synchronized void writeRaw(byte[] buffer) throws PrinterException{
        if (printer == null){
            throw new PrinterException(PrinterException.ERR_INIT);
        }
        // In transaction mode on SunmiNetPrinter, the whole buffer is appended to the
        // PrinterManager queue and nothing is written now. If isEnabled throws, that exception is
        // dropped and the bytes are written directly, as for any other printer.
        if (this.printer==SunmiPrinter.SunmiNetPrinter){
            try {
                boolean enable = ((PrinterManager) this.printer.getPort()).isEnabled();
                if (enable){
                    ((PrinterManager) this.printer.getPort()).append(buffer);
                    return;
                }
            }catch (PrinterException e){
            }
        }
        // The port receives at most 1024 bytes per write2. A 2500-byte buffer gives segment 2 and
        // remainder 452: two full chunks, then one of 452 bytes. The same tmpBuffer array is
        // refilled for every full chunk, and an empty buffer writes nothing.
        byte[] tmpBuffer = new byte[1024];
        int segment = buffer.length/1024;
        int remainder = buffer.length%1024;
        for (int i = 0; i<segment;i++){
            System.arraycopy(buffer, i*1024, tmpBuffer, 0, 1024);
            this.printer.getPort().write2(tmpBuffer);
        }
        if (remainder > 0){
            tmpBuffer = new byte[remainder];
            System.arraycopy(buffer, segment*1024, tmpBuffer, 0, remainder);
            this.printer.getPort().write2(tmpBuffer);
        }
    }

    /**
     * Holder-class singleton. The instance is created when getInstance first touches this class,
     * and JVM class initialisation makes that happen once even across threads.
     */
    private static class SingletonContainer{
        private static final SunmiPrinterApi instance = new SunmiPrinterApi();
    }

    /**
     * Lays the columns out side by side as GB18030 bytes, one fixed-width row per loop pass, each
     * row ending in a line feed. A column whose remaining bytes exceed its width wraps onto
     * further rows until no column asks for another row. Widths count bytes, so an ASCII character
     * takes 1 and a two-byte character takes 2.
     */
    private byte[] buildColumns(String[] columns, int[] width, int[] align) throws PrinterException, IOException {
        int lineIndex;
        int width_i;
        int offset;
        int needRead;
        int index = 0;
        boolean wrap = true;
        int length = columns.length;
        int need_read_len = 0;

        // The row width is the sum of all column widths. Each row buffer holds that many bytes
        // plus the trailing line feed.
        for (int stringCount = 0; stringCount < length; ++stringCount) {
            need_read_len += width[stringCount];
        }

        // point[i] counts the bytes of column i already emitted. It only grows, so a finished
        // column has zero bytes left and prints as spaces on later rows.
        int[] point = new int[length];
        ByteArrayOutputStream bl = new ByteArrayOutputStream();

        while (wrap) {
            wrap = false;
            // Each row starts as all spaces, so alignment padding and unused column space are
            // spaces.
            byte[] buffer = new byte[need_read_len + 1];
            Arrays.fill(buffer, (byte) 32);
            // index is 0 here on every pass, both initially and after each row, so each row is
            // written from byte 0. lineIndex then advances by each column's width.
            lineIndex = index;

            for (index = 0; index < length; ++index) {
                width_i = width[index];
                byte[] textBytes = columns[index].getBytes("GB18030");
                offset = textBytes.length - point[index];
                // The remaining bytes fit, so they are placed left, centred or right within the
                // column. Centring uses integer division: width 5 with 2 bytes left starts 1 byte
                // in and leaves 2 spaces on the right.
                if (offset <= width_i) {
                    switch (align[index]) {
                        case 0:
                            System.arraycopy(textBytes, point[index], buffer, lineIndex, offset);
                            break;
                        case 1:
                            System.arraycopy(textBytes, point[index], buffer, lineIndex + (width_i - offset) / 2, offset);
                            break;
                        case 2:
                            System.arraycopy(textBytes, point[index], buffer, lineIndex + width_i - offset, offset);
                            break;
                        // An align value outside 0..2 is rejected only once that column's
                        // remaining text fits, so a long column may be wrapped over several rows
                        // first. Nothing has been sent by then.
                        default:
                            throw new PrinterException(PrinterException.ERR_PARAM);
                    }

                    lineIndex += width_i;
                    point[index] += offset;
                } else {
                    // Overflow branch: characters are copied from point[index] one at a time, and
                    // whatever does not fit is carried over to the next row.
                    if (width_i > 1) {
                        int w;

                        // multi-byte characters (2 bytes, or 4 when the second byte is a digit) are never split
                        for (w = 0; w < width_i; w++) {
                            if ((textBytes[point[index] + w] & 255) < 128) {
                                buffer[lineIndex + w] = textBytes[point[index] + w];
                            } else {
                                int next = w + 1;
                                // A lead byte in the column's last slot ends the row here. w stays
                                // on that byte, so the character starts the next row and the slot
                                // stays a space.
                                if (next == width_i) {
                                    break;
                                }

                                // A second byte above 57 (not an ASCII digit) marks a 2-byte
                                // character; otherwise the character takes 4 bytes. next is one
                                // less than the bytes used, because the loop's w++ adds the last
                                // one. A 4-byte character also needs w+3 to lie inside the width.
                                if ((textBytes[point[index] + w + 1] & 255) > 57) {
                                    System.arraycopy(textBytes, point[index] + w, buffer, lineIndex + w, 2);
                                } else {
                                    next = w + 3;
                                    if (next >= width_i) {
                                        break;
                                    }

                                    System.arraycopy(textBytes, point[index] + w, buffer, lineIndex + w, 4);
                                }
                                w = next;
                            }
                        }

                        // w is the number of bytes actually copied and can be less than width_i.
                        // Width 3 over two 2-byte characters copies 2 bytes, w ends at 2, and the
                        // second character starts the next row.
                        point[index] += w;
                        lineIndex += width_i;
                        wrap = true;
                    } else if (width_i == 1) {
                        // In a 1-byte column only bytes below 127 are copied and consumed. A
                        // larger byte is neither copied nor consumed and does not set wrap, so
                        // that character is never printed and the column stays blank on later
                        // rows.
                        offset = textBytes[point[index]] & 255;
                        needRead = width_i;
                        if (offset < 127) {
                            System.arraycopy(textBytes, point[index], buffer, lineIndex, 1);
                            point[index] += needRead;
                            wrap = true;
                        }

                        lineIndex += needRead;
                    }
                }
            }

            // The extra last byte of each row is a line feed (10).
            buffer[need_read_len] = 10;
            index = 0;
            // Example: columns {"ab","cdefg"}, widths {4,3}, align {2,0}. Row 1 is "  ab" plus
            // "cde", and wrap is set. Row 2 has nothing left for column 0 and "fg " for column 1,
            // and wrap stays false. The result is two 8-byte rows.
            bl.write(buffer);
        }

        return bl.toByteArray();
    }

    public static SunmiPrinterApi getInstance() {
        return SingletonContainer.instance;
    }

    /**
     * 发送数据前,需要先开启事务模式
     */
    public void commitTransBuffer(TransCallback callback) throws PrinterException {
        // Only SunmiNetPrinter in transaction mode can commit; other printers get ERR_TRANS_NEED
        // and a disabled mode gets ERR_TRANS_ERROR. The active port is cast to TcpPort, and its
        // buffer is given with callback to a PrintJob run by TaskExecutor. Transaction mode stays
        // on afterwards.
        if (this.printer == null){
            throw new PrinterException(PrinterException.ERR_INIT);
        }
        if (this.printer== SunmiPrinter.SunmiNetPrinter){
            if (((PrinterManager) this.printer.getPort()).isEnabled()){
                TcpPort port = (TcpPort) ((PrinterManager) this.printer.getPort()).getActivePort();
                PrintJob job = new PrintJob(port, port.getBuffer(), callback);
                TaskExecutor.getInstance().execute(job);
            }else {
                throw new PrinterException(PrinterException.ERR_TRANS_ERROR);
            }
        }else {
            throw new PrinterException(PrinterException.ERR_TRANS_NEED);
        }
    }

    /**
     * 连接打印机
     *
     * @param context 当前活动activity
     * @param callback 结果回调
     * @throws PrinterException 当前文件下说明
     */
    public void connectPrinter(Context context, ConnectCallback callback) throws PrinterException {
        // ERR_INIT is checked before the argument checks, so with no printer selected a null
        // context still gives ERR_INIT.
        if (this.printer == null){
            throw new PrinterException(PrinterException.ERR_INIT);
        }
        if (context == null || callback == null) {
            throw new PrinterException(PrinterException.ERR_PARAM);
        }

        this.printer.getPort().connect(context.getApplicationContext(), callback);
    }

    /**
     * 切纸
     *
     * @param mode 切纸模式 0:全切  1:半切  2:走纸并切纸
     * @param n 偏移值(mode=2时使用)
     * @throws PrinterException 当前文件下说明
     */
    public void cutPaper(int mode, int n) throws PrinterException {
        // Modes 0 and 1 send GS V m (29, 86, m). Mode 2 sends GS V 66 n with the feed value n. Any
        // other mode sends nothing and throws nothing, not even ERR_INIT.
        byte[] writeData = null;
        if (mode==0 || mode == 1){
            writeData = new byte[]{29,86,(byte) mode};
        }else if (mode==2){
            writeData = new byte[]{29,86,66, (byte) n};
        }
        if (writeData != null){
            writeRaw(writeData);
        }
    }

    /**
     * 断开打印机连接
     *
     * @param context 当前活动acitivity
     * @throws PrinterException 当前文件下说明
     */
    public void disconnectPrinter(Context context) throws PrinterException {
        if (this.printer == null){
            throw new PrinterException(PrinterException.ERR_INIT);
        }
        if (context == null) {
            throw new PrinterException(PrinterException.ERR_PARAM);
        }

        this.printer.getPort().disconnect(context.getApplicationContext());
    }

    /**
     * 设置加粗
     * @throws PrinterException 当前文件下说明
     */
    public void enableBold(boolean enable) throws PrinterException {
        // ESC E n, where n is 1 or 0.
        byte[] writeData = {27, 69, (byte) (enable ? 1 : 0)};
        writeRaw(writeData);
    }

    /**
     * 设置双倍字体
     * @param enable true--开启双倍字体  false--关闭双倍字体
     * @throws PrinterException 当前文件下说明
     */
    public void enableDouble(boolean enable) throws PrinterException {
        byte[] writeData = null;
        if (enable){
            // GS ! 17 sets both size nibbles to 1, the same byte setFontZoom(2, 2) sends. GS ! 0
            // equals setFontZoom(1, 1).
            writeData = new byte[]{29,33,17};
        }else {
            writeData = new byte[]{29,33,0};
        }
        writeRaw(writeData);
    }

    /**
     * 设置下划线
     * @param enable true--开启下划线  false--关闭下划线
     * @throws PrinterException 当前文件下说明
     */
    public void enableUnderline(boolean enable) throws PrinterException {
        // Underline is set twice, through ESC - n and FS - n, in two separate writeRaw calls. Each
        // call takes the lock on its own, so another thread's write can fall between them.
        byte[] writeData = null;
        if (enable){
            writeData = new byte[]{27,45,1};
        }else {
            writeData = new byte[]{27,45,0};
        }
        writeRaw(writeData);
        writeData = null;
        if (enable){
            writeData = new byte[]{28,45,1};
        }else {
            writeData = new byte[]{28,45,0};
        }
        writeRaw(writeData);
    }

    public void endTransBuffer() throws PrinterException {
        // A null printer and any printer other than SunmiNetPrinter share this branch's else path,
        // so both get ERR_TRANS_NEED rather than ERR_INIT.
        if (this.printer != null && this.printer == SunmiPrinter.SunmiNetPrinter){
            ((PrinterManager) this.printer.getPort()).setEnabled(false);
            ((PrinterManager) this.printer.getPort()).clear();
        }else {
            throw new PrinterException(PrinterException.ERR_TRANS_NEED);
        }
    }

    /**
     * 搜索蓝牙设备的方法
     * @return 设备列表
     */
    public List<String> findBleDevice(Context context) {
        // Needs no selected printer, so it can run before setPrinter, for example to find an
        // address to pass to it.
        return BluetoothHelper.listPrinterAddresses(context);
    }

    /**
     * 强制刷新缓冲区
     */

    public void flush() throws PrinterException {
        // ESC J 0 feeds zero dots, the same bytes as pixelWrap(0).
        writeRaw(new byte[] {27,74,0});
    }

    /**
     * 获取打印机当前状态
     *
     * @return 状态码  -1  未连接
     * @throws PrinterException 当前文件下说明
     */
    public synchronized int getPrinterStatus() throws PrinterException {
        // Synchronized like writeRaw, so a status probe's write and read cannot fall between the
        // chunks of a write made through this class. For SunmiNetPrinter in transaction mode, the
        // probe throws ERR_TRANS_KEEP.
        if (this.printer == null){
            throw new PrinterException(PrinterException.ERR_INIT);
        }

        return printer.getStatus();
    }

    /**
     * 获取打印机是否连接
     */
    public boolean isConnected() throws PrinterException {
        // Asks the port directly without sending any query, unlike getPrinterStatus, and takes no
        // lock.
        if (this.printer == null){
            throw new PrinterException(PrinterException.ERR_INIT);
        }

        return this.printer.getPort().isConnected();
    }

    /**
     * 走纸n行
     * @param n  走纸行数
     */
    public void lineWrap(int n) throws PrinterException {
        byte[] writeData = {};
        // ESC d n. The (byte) cast keeps only the low 8 bits, so n = 300 is sent as 44.
        writeData = new byte[]{27,100,(byte) n};

        writeRaw(writeData);
    }

    /**
     * 设置绝对位置
     * @param n  走纸距
     * @throws PrinterException 当前文件下说明
     */
    public void moveAbsolutePos(int n) throws PrinterException {
        byte[] writeData = null;
        // ESC $ nL nH. n is split into a low byte and a high byte, so 300 gives 44 and 1. Only
        // 0..65535 fits in the two bytes.
        writeData = new byte[]{27,36,(byte) (n%256),(byte) (n/256)};
        writeRaw(writeData);
    }

    /**
     * 设置相对位置
     * @param n 走纸距
     */
    public void moveRelativePos(int n) throws PrinterException {
        byte[] writeData = null;
        // ESC \ with the same low/high split as moveAbsolutePos.
        writeData = new byte[]{27,92,(byte) (n%256),(byte) (n/256)};
        writeRaw(writeData);
    }

    /**
     * 走纸n个像素 自取像素值
     * @param n 像素个数
     */
    public void pixelWrap(int n) throws PrinterException {
        byte[] writeData = {};
        // ESC J n feeds n dots, with n cut to its low 8 bits.
        writeData = new byte[]{27,74,(byte) n};
        writeRaw(writeData);
    }

    public void printBarCode(String str, int symbology, int height, int width, int textposition) throws PrinterException {
        byte[] writeData;
        // All four numeric arguments are range-checked first, so a bad value throws ERR_PARAM
        // before str is looked at or anything is sent.
        if (symbology >= 0 && symbology <= 8 && height >= 2 && height <= 6 && width >= 1 && width <= 255 && (textposition >= 0 && textposition <= 3)) {
            // The command type is 'A' (65) plus symbology, giving 65..73. Byte 3 carries the data
            // length, which every case keeps within one byte.
            int barcodeType = symbology + 'A';
            byte[] bytes = str.getBytes(StandardCharsets.US_ASCII);
            int length = bytes.length;
            writeData = new byte[length + 4];
            writeData[0] = 29;
            writeData[1] = 107;
            writeData[2] = (byte) (barcodeType);
            writeData[3] = (byte) (length);

            // Cases 0 to 3 accept ASCII digits only, within fixed length ranges: 11–12 for 0 and
            // 1, 12–13 for 2, and 7–8 for 3.
            switch (symbology) {
                case 0:
                case 1:
                    if (length < 11 || length > 12) {
                        throw new PrinterException(PrinterException.ERR_PARAM);
                    }

                    for (int k = 0; k < length; k++) {
                        byte b = bytes[k];
                        if (b >= 48 && b <= 57) {
                            writeData[k + 4] = b;
                        } else {
                            throw new PrinterException(PrinterException.ERR_PARAM);
                        }
                    }
                    break;
                case 2:
                    if (length < 12 || length > 13) {
                        throw new PrinterException(PrinterException.ERR_PARAM);
                    }

                    for (int k = 0; k < length; k++) {
                        byte b = bytes[k];
                        if (b >= 48 && b <= 57) {
                            writeData[k + 4] = b;
                        } else {
                            throw new PrinterException(PrinterException.ERR_PARAM);
                        }
                    }
                    break;
                case 3:
                    if (length < 7 || length > 8) {
                        throw new PrinterException(PrinterException.ERR_PARAM);
                    }

                    for (int k = 0; k < length; k++) {
                        byte b = bytes[k];
                        if (b >= 48 && b <= 57) {
                            writeData[k + 4] = b;
                        } else {
                            throw new PrinterException(PrinterException.ERR_PARAM);
                        }
                    }
                    break;
                case 4:
                    if (length < 1 || length > 255) {
                        throw new PrinterException(PrinterException.ERR_PARAM);
                    }

                    for (int k = 0; k < length; k++) {
                        byte b = bytes[k];
                        // Allowed are space, $, %, +, '-' through '9' (which includes '.' and
                        // '/'), and 'A'–'Z'. Lowercase letters are rejected.
                        if (b != 32 && b != 36 && b != 37 && b != 43 && (b < 45 || b > 57) && (b < 65 || b > 90)) {
                            throw new PrinterException(PrinterException.ERR_PARAM);
                        }
                        writeData[k + 4] = b;
                    }
                    break;
                case 5:
                    // Digits only, and an even count, so a 5-digit string is rejected.
                    if (length < 1 || length > 255 || length % 2 != 0) {
                        throw new PrinterException(PrinterException.ERR_PARAM);
                    }

                    for (int k = 0; k < length; k++) {
                        byte b = bytes[k];
                        if (b >= 48 && b <= 57) {
                            writeData[k + 4] = b;
                        } else {
                            throw new PrinterException(PrinterException.ERR_PARAM);
                        }
                    }
                    break;
                case 6:
                    if (length < 1 || length > 255) {
                        throw new PrinterException(PrinterException.ERR_PARAM);
                    }

                    for (int k = 0; k < length; k++) {
                        byte b = bytes[k];
                        // Allowed are $, +, '-' through ':' (digits plus - . / :), and 'A'–'D'.
                        if (b != 36 && b != 43 && (b < 45 || b > 58) && (b < 65 || b > 68)) {
                            throw new PrinterException(PrinterException.ERR_PARAM);
                        }
                        writeData[k + 4] = b;
                    }
                    break;
                case 7:
                    if (length < 1 || length > 255) {
                        throw new PrinterException(PrinterException.ERR_PARAM);
                    }

                    for (int k = 0; k < length; k++) {
                        byte b = bytes[k];
                        // Any 7-bit byte passes. Non-ASCII characters were already turned into '?'
                        // by the US_ASCII encoding, so they pass as '?' instead of failing.
                        if (b < 0 || (b & 255) > 127) {
                            throw new PrinterException(PrinterException.ERR_PARAM);
                        }
                        writeData[k + 4] = b;
                    }
                    break;
                case 8:
                    if (length < 1 || length > 255) {
                        throw new PrinterException(PrinterException.ERR_PARAM);
                    }

                    // The input is re-encoded by toCode128Bytes, where null means rejection.
                    // writeData is then rebuilt, so the length byte counts the encoded bytes
                    // rather than the input characters.
                    byte[] code128Bytes = PrintDataEncoder.toCode128Bytes(bytes);
                    if (code128Bytes == null) {
                        throw new PrinterException(PrinterException.ERR_PARAM);
                    }

                    writeData = new byte[code128Bytes.length + 4];
                    writeData[0] = 29;
                    writeData[1] = 107;
                    writeData[2] = (byte) (barcodeType);
                    writeData[3] = (byte) (code128Bytes.length);
                    System.arraycopy(code128Bytes, 0, writeData, 4, code128Bytes.length);
                    break;
                default:
                    throw new PrinterException(PrinterException.ERR_PARAM);
            }
        } else {
            throw new PrinterException(PrinterException.ERR_PARAM);
        }

        // Settings and symbol go out in one writeRaw call, so they stay together under the lock
        // and in the transaction queue. The 2..6 argument named height follows GS w (29, 119), the
        // 1..255 argument named width follows GS h (29, 104), and textposition follows GS H (29,
        // 72).
        byte[] params = {29, 119, (byte) (height), 29, 104, (byte) (width), 29, 72, (byte) (textposition)};
        writeRaw(PrintDataEncoder.concat(params, writeData));
    }

    public void printBitmap(Bitmap bitmap, int align) throws PrinterException {
        // GS v 0 (29, 118, 48), then the byte taken from align, then the bitmapToRaster output,
        // all in a single write.
        writeRaw(PrintDataEncoder.concat(new byte[]{29, 118, 48, (byte) (align)}, PrintDataEncoder.bitmapToRaster(bitmap)));
    }

    public void printBitmap2(Bitmap bitmap, int mode) throws PrinterException {
        // The whole command comes from bitmapToBitImage, and mode is passed to it as given.
        writeRaw(PrintDataEncoder.bitmapToBitImage(bitmap,mode));
    }

    /**
     * 分栏打印字符串
     *
     * 注意:
     *  打印字符规则  在计算机编程中，我们定义：
     *     1.一个字节（byte）为8位（bit),也就是8个二进制位组成；
     *     2.ASCLL码中的英文占1个字节（byte）长度
     *     3.汉字占2个字节（byte）长度
     *
     * @param columns 字符(需要打印的字符)
     * @param width   长度（按字节计算，英文1个长度，汉字2个长度）
     * @param align   对齐（0:左对齐  1:居中  2:右对齐）
     * @throws PrinterException 打印机服务异常
     */
    public void printColumnsText(String[] columns, int[] width,
                                        int[] align) throws PrinterException{
        // The three arrays must be non-null and of equal length. Align values are checked only
        // inside buildColumns.
        if (columns == null || width == null || align == null) {
            throw new PrinterException(PrinterException.ERR_PARAM);
        }

        if (columns.length != width.length || columns.length != align.length) {
            throw new PrinterException(PrinterException.ERR_PARAM);
        }

        byte[] buff = {};

        try {
            writeRaw(
                    PrintDataEncoder.concat(buff,
                            buildColumns(columns, width, align)));

        } catch (Exception e) {
            // Any exception from building or sending, unchecked ones included, becomes a new
            // PrinterException carrying only its message. The ERR_PARAM and ERR_INIT texts
            // survive, but the original type and stack trace are lost.
            throw new PrinterException(e.getMessage());
        }
    }

    public void printQrBitmap(String text, int moduleSizeInPixels, int level) throws PrinterException {
        ErrorCorrectionLevel ec;
        // Levels 0..3 map to the ZXing levels L, M, Q and H; any other value is ERR_PARAM.
        switch (level) {
            case 0:
                ec = ErrorCorrectionLevel.L;
                break;
            case 1:
                ec = ErrorCorrectionLevel.M;
                break;
            case 2:
                ec = ErrorCorrectionLevel.Q;
                break;
            case 3:
                ec = ErrorCorrectionLevel.H;
                break;
            default:
                throw new PrinterException(PrinterException.ERR_PARAM);
        }
        try {
            // encodeQrCode renders the text into the bytes written here. A ZXing WriterException
            // becomes a PrinterException with the same message.
            writeRaw(PrintDataEncoder.encodeQrCode(text, moduleSizeInPixels, ec));
        } catch (WriterException e) {
            throw new PrinterException(e.getMessage());
        }
    }

    public void printQrCode(String str, int moduleSize, int level) throws PrinterException {
        // moduleSize 1..16 and level 0..3 are checked before anything is built, and the text is
        // sent as UTF-8.
        if (moduleSize >= 1 && moduleSize <= 16 && level >= 0 && level <= 3) {
            byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
            int length = bytes.length;
            if (length == 0) {
                throw new PrinterException(PrinterException.ERR_PARAM);
            }

            byte[] setModuleSize = new byte[]{29, 40, 107, 3, 0, 49, 67, (byte) moduleSize};
            // The error level byte is 48 + level, so levels 0..3 become 48..51.
            byte[] setErrorCorrection = new byte[]{29, 40, 107, 3, 0, 49, 69, (byte) (48 + level)};
            byte[] printSymbol = new byte[]{29, 40, 107, 3, 0, 49, 81, 48};

            byte[][] commands = new byte[5][];

            // The two length bytes, low byte first, count the data plus the three bytes 49, 80,
            // 48. 10 bytes of text give 13, 0, and 300 bytes give 47, 1.
            byte[] storeData = new byte[]{29, 40, 107, (byte) ((length + 3) % 256), (byte) ((length + 3) / 256), 49, 80, 48};
            commands[0] = storeData;
            commands[1] = bytes;
            commands[2] = setModuleSize;
            commands[3] = setErrorCorrection;
            commands[4] = printSymbol;
            // The five parts go out in one write in this order: store data, module size, error
            // correction, print.
            writeRaw(PrintDataEncoder.concatAll(commands));
        } else {
            throw new PrinterException(PrinterException.ERR_PARAM);
        }
    }

    /**
     * 打印文字
     *
     * 注意:
     *  打印字符规则  在计算机编程中，我们定义：
     *     1.一个字节（byte）为8位（bit),也就是8个二进制位组成；
     *     2.ASCLL码中的英文占1个字节（byte）长度
     *     3.汉字占2个字节（byte）长度
     *
     * @param text 文字(需要打印的文字)
     * @throws PrinterException 打印机服务异常
     */
    public void printText(String text) throws PrinterException {
            try {
                // Sent as GB18030 bytes, with no line feed added.
                writeRaw(text.getBytes("GB18030"));
            } catch (UnsupportedEncodingException e) {
                throw new PrinterException(e.getMessage());
            }
    }

    /**
     * 初始化打印机
     * @throws PrinterException 当前文件下说明
     */
    public void printerInit() throws PrinterException {
        writeRaw(new byte[] {27,64});
    }

    /**
     * 发送原始数据
     * @param data 原始数据
     */
    public void sendRawData(byte[] data) throws PrinterException {
        // The bytes still pass through writeRaw, so they are queued in transaction mode or split
        // into 1024-byte chunks like any command.
        writeRaw(data);
    }

    /**
     * 设置对齐方式
     * @param align 对齐方式 0:居左 1:居中 2:居右
     * @throws PrinterException 当前文件下说明
     */
    public void setAlignMode(int align) throws PrinterException {
        byte[] writeData = {};
            // ESC a n, where align is not range-checked.
            writeData = new byte[]{27,97,(byte) align};
        writeRaw(writeData);
    }

    public void setCharRightSpace(int n) throws PrinterException {
        byte[] writeData = new byte[]{27,32,(byte) n};
        writeRaw(writeData);
    }

    public void setFontZoom(int v, int h) throws PrinterException {
        byte[] writeData = {};
        // GS ! with h - 1 in the high nibble and v - 1 in the low one, so v = 2 and h = 3 give
        // 0x21 (33). Values 1..16 stay within their nibble, but v = 17 would set bit 4 and change
        // the h part.
        writeData = new byte[]{29, 33, (byte) ((h - 1) << 4 | (v - 1))};
        writeRaw(writeData);
    }


    public void setGb18030CharSet(boolean enable) throws PrinterException {
        byte[] writeData = null;
        if (enable){
            // FS & when enabled, FS . when disabled; neither takes an argument.
            writeData = new byte[]{28, 38};
        }else {
            writeData = new byte[]{28, 46};
        }
        writeRaw(writeData);
    }

    /**
     *
     * @param l  左间距值
     * @param r  右间距值
     */
    public void setHanziSpace(int l, int r) throws PrinterException {
        byte[] writeData = null;
        // FS S followed by l and r, each cut to one byte.
        writeData = new byte[]{28, 83, (byte) l, (byte) r};
        writeRaw(writeData);
    }

    /**
     *
     * @param positions  水平制表符集合
     */
    public void setHorizontalTab(int[] positions) throws PrinterException {
        // A null array sends ESC D followed only by the 0 terminator. An empty array instead fails
        // on positions[0] with ArrayIndexOutOfBoundsException.
        if (positions == null){
            writeRaw(new byte[]{27, 68, 0});
            return;
        }
        if (positions.length>32){
            throw new PrinterException(PrinterException.ERR_PARAM);
        }
        // Layout is ESC D, one byte per position, then 0, so {8, 16, 24} becomes 27, 68, 8, 16,
        // 24, 0.
        byte[] tempData = new byte[positions.length+3];
        tempData[0] = 27;
        tempData[1] = 68;
        tempData[2] = (byte) positions[0];
        for (int i = 1; i<positions.length; i++){
            // Positions must rise strictly, stay below 256 and start above 0. Checks begin at
            // index 1, so a one-element array is sent unchecked.
            if (positions[i]>positions[i-1] && positions[i]<256 && positions[i-1]>0){
                tempData[i+2] = (byte)positions[i];
            }else {
                throw new PrinterException(PrinterException.ERR_PARAM);
            }
        }
        tempData[tempData.length-1] = 0;
        writeRaw(tempData);
    }

    public void setInterCharSet(int hex) throws PrinterException {
        writeRaw(new byte[]{27, 82, (byte) hex});
    }

    public void setLeftSpace(int n) throws PrinterException {
        // GS L nL nH, split low byte first like moveAbsolutePos.
        writeRaw(new byte[]{29, 76, (byte) (n%256), (byte) (n/256)});
    }

    /**
     *
     * @param n  设置行间距值
     */
    public void setLineSpace(int n) throws PrinterException {
        byte[] writeData = {};
        // A negative n sends the argument-less ESC 2; 0 and above send ESC 3 n.
        if (n<0){
            writeData = new byte[]{27,50};
        }else {
            writeData = new byte[]{27,51,(byte) n};
        }
        writeRaw(writeData);
    }

    public void setPageTable(int n) throws PrinterException {
        byte[] writeData = {};
        writeData = new byte[]{27, 116, (byte) n};
        writeRaw(writeData);
    }

    public void setPrintWidth(int n) throws PrinterException {
        byte[] writeData = {};
        // GS W nL nH, with the same low/high split.
        writeData = new byte[]{29, 87, (byte) (n%256), (byte) (n/256)};
        writeRaw(writeData);
    }

    /**
     * 选择当前打印机接口
     * @param ipOrMac 传入ip或者mac
     * @throws PrinterException 当前文件下说明
     */
    public void setPrinter(SunmiPrinter printer, String... ipOrMac) throws PrinterException {
        // Only SunmiBlueToothPrinter and SunmiNetPrinter use ipOrMac. No address selects null on
        // the composite port, exactly one valid address selects that address, and anything else is
        // ERR_PARAM. Every other printer ignores ipOrMac.
        if (printer == null){
            throw new PrinterException(PrinterException.ERR_PARAM);
        }

        if (printer==SunmiPrinter.SunmiBlueToothPrinter){
            if (ipOrMac==null||ipOrMac.length==0){
                ((CompositePort) printer.getPort()).selectPrinter(null);
            }else if (ipOrMac.length==1 && BluetoothPrinterManager.isBluetoothAddress(ipOrMac[0])){
                ((CompositePort) SunmiPrinter.SunmiBlueToothPrinter.getPort()).selectPrinter(ipOrMac[0]);
            }else {
                throw new PrinterException(PrinterException.ERR_PARAM);
            }
        }else if (printer==SunmiPrinter.SunmiNetPrinter){
            if (ipOrMac==null||ipOrMac.length==0){
                ((CompositePort) printer.getPort()).selectPrinter(null);
            }else if (ipOrMac.length==1 && PrinterManager.isIpAddress(ipOrMac[0])){
                ((CompositePort) SunmiPrinter.SunmiNetPrinter.getPort()).selectPrinter(ipOrMac[0]);
            }else {
                throw new PrinterException(PrinterException.ERR_PARAM);
            }
        }
        // Assigned last, so a rejected address leaves the previous selection untouched. No
        // connection is made here; connectPrinter does that.
        this.printer = printer;
    }

    /**
     * 开启事务缓冲模式
     *
     * @param clear 开启时是否先清空缓冲区
     *              true 清空数据
     *              false 不清空数据
     *
     * 事务模式结束前 用户需要手动调用end方法回到实时模式
     */
    public void startTransBuffer(boolean clear) throws PrinterException {
        if (this.printer == null){
            throw new PrinterException(PrinterException.ERR_INIT);
        }
        // Only SunmiNetPrinter supports transactions. With clear = false the clear() call is
        // skipped, so whatever the queue already holds is kept.
        if (this.printer==SunmiPrinter.SunmiNetPrinter){
            ((PrinterManager) this.printer.getPort()).setEnabled(true);
            if (clear){
                ((PrinterManager) this.printer.getPort()).clear();
            }
        }else {
            throw new PrinterException(PrinterException.ERR_TRANS_NEED);
        }
    }

    /**
     * 发送一个制表符 用于排版
     * @throws PrinterException 当前文件下说明
     */
    public void tab() throws PrinterException {
        // A single HT byte (9).
        writeRaw(new byte[] {9});
    }
}

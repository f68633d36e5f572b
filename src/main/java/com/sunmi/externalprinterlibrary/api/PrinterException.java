/*
 * Checked exception for every failure the printer API reports. Each constant is a fixed message
 * text passed to the one String constructor, so callers can tell failures apart only by comparing
 * getMessage() with these constants.
 */
package com.sunmi.externalprinterlibrary.api;

public class PrinterException extends Exception {
    public static final String ERR_INIT = "printer not specified!";
    public static final String ERR_PARAM = "passing param error!";

    public static final String ERR_RETURN = "printer feedback error!";
    public static final String ERR_TIMEOUT = "operation time out!";
    public static final String ERR_DISCONNECTED = "port has disconnected!";
    public static final String ERR_NET_RUNNING = "Api can't run on MainThread!";

    public static final String ERR_TRANS_NULL = "There is no data!";

    public static final String ERR_NET_UNSUPPORT = "SunmiNetPrinter no support!";

    public static final String ERR_BLE_UNSUPPORT = "SunmiBlePrinter no support!";

    public static final String ERR_EXIST = "printer not init!";

    public static final String ERR_TRANS_NEED = "Printer no support!";

    public static final String ERR_TRANS_ERROR = "it's not transactional mode!";

    public static final String ERR_TRANS_KEEP = "Please exit trans and getPrinterStatus again!";


    /**
     * Only a message is stored and there is no cause parameter, so an exception converted into
     * this type keeps just its text.
     */
    public PrinterException(String message) {
        super(message);
    }
}

package com.sunmi.externalprinterlibrary.api;

/**
 * Hears how a committed transaction buffer was sent.
 */
public interface TransCallback {
    void onSuccess();

    /**
     * Gets the PrinterException message, such as ERR_TRANS_NULL for an empty buffer.
     */
    void onFailure(String message);
}

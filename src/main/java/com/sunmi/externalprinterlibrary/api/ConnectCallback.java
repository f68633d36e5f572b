package com.sunmi.externalprinterlibrary.api;

/**
 * Handed in by the library's caller to hear how a port's connection goes.
 */
public interface ConnectCallback {
    /**
     * In the tests onFound comes before onConnect, and onUnfound comes in place of both.
     */
    void onFound();

    void onUnfound();

    void onConnect();

    void onDisconnect();
}

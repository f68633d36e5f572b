package com.sunmi.externalprinterlibrary;

import com.sunmi.externalprinterlibrary.api.ConnectCallback;
import com.sunmi.externalprinterlibrary.api.TransCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records what the library tells its callbacks, in order. */
class RecordingCallback implements ConnectCallback, TransCallback {
    /**
     * A blocking queue lets background threads report while the test thread waits.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Override public void onFound() { events.add("found"); }
    @Override public void onUnfound() { events.add("unfound"); }
    @Override public void onConnect() { events.add("connect"); }
    @Override public void onDisconnect() { events.add("disconnect"); }
    @Override public void onSuccess() { events.add("success"); }
    @Override public void onFailure(String message) { events.add("failure: " + message); }

    /** The next event, waiting up to three seconds; null when none came. */
    String next() throws InterruptedException {
        // The timeout turns a missing event into null instead of a hung test.
        return events.poll(3, TimeUnit.SECONDS);
    }
}

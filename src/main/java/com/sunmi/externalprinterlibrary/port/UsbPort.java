/*
 * Drives a USB printer through bulk transfers on the device's first interface. connect registers
 * the port with a shared receiver and looks for a matching device in the USB manager's list. It
 * connects at once when permission is already held, or else asks for it; the receiver routes the
 * permission answer and the attach and detach broadcasts back to the port whose product and vendor
 * ids match the device. connectDevice picks the in and out endpoints, opens and claims the device
 * and reports onConnect. NT211+ and NT310+ match by fixed ids, while "USB" and "NT210" take their
 * ids from the device found.
 */
package com.sunmi.externalprinterlibrary.port;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.sunmi.externalprinterlibrary.api.ConnectCallback;
import com.sunmi.externalprinterlibrary.api.PrinterException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UsbPort extends PrinterPort {
    /**
     * One receiver for the whole process, shared by all UsbPort instances; it stays registered
     * while at least one port is in its map.
     */
    private static UsbReceiver receiver = new UsbReceiver();
    /**
     * Non-null exactly while connected; isConnected tests only this.
     */
    private UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint;
    private String model;
    private UsbEndpoint outEndpoint;
    /**
     * These ids identify this port's device in broadcasts; they stay 0 until applyModel or connect
     * sets them.
     */
    private int productId;
    private int vendorId;

    private static class UsbReceiver extends BroadcastReceiver {
        boolean registered = false;
        /**
         * Keyed by model, so two ports of the same model share one entry and the first one added
         * stays.
         */
        Map<String, UsbPort> ports = new HashMap<>();

        private UsbPort findPort(UsbDevice usbDevice) {
            for (Map.Entry<String, UsbPort> entry : this.ports.entrySet()) {
                // Ports are matched by device ids, not by model, so a broadcast for a device no
                // port matches gives null.
                if (entry.getValue().productId == usbDevice.getProductId() && entry.getValue().vendorId == usbDevice.getVendorId()) {
                    return entry.getValue();
                }
            }
            return null;
        }

        private void register(Context context) {
            if (!this.registered) {
                // The permission action is this library's own broadcast; attach and detach come
                // from the platform.
                IntentFilter filter = new IntentFilter("com.sunmi.extprinter.USB_PERMISSION");
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                // Current platforms require the export flag; the permission broadcast comes from
                // this app's own PendingIntent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(this, filter);
                }
                this.registered = true;
            }
        }

        private void unregister(Context context) {
            if (this.registered) {
                context.unregisterReceiver(this);
                this.registered = false;
            }
        }

        public void addPort(Context context, UsbPort port) {
            // Registration happens only when the first port is added; removePort unregisters when
            // the last one leaves.
            if (this.ports.size() == 0) {
                register(context);
            }
            if (!this.ports.containsKey(port.model)) {
                this.ports.put(port.model, port);
            }
        }

        public void removePort(Context context, UsbPort port) {
            // Removes whatever port is stored under this port's model key.
            this.ports.remove(port.model);
            if (this.ports.size() == 0) {
                unregister(context);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            UsbPort port;
            String action = intent.getAction();
            // A device that no port matches makes findPort return null, and the resulting
            // NullPointerException is caught and printed below.
            try {
                if ("com.sunmi.extprinter.USB_PERMISSION".equals(action)) {
                    // The platform fills in the device this answer refers to.
                    UsbDevice usbDevice = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    port = findPort(usbDevice);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // On a grant, connectDevice picks the endpoints, opens the device and
                        // reports onConnect.
                        port.connectDevice(context, usbDevice);
                    } else if (port.callback != null) {
                        // A denied request ends the connect attempt.
                        port.callback.onUnfound();
                    }
                } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    UsbDevice usbDevice = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
                    UsbPort attachedPort = findPort(usbDevice);
                    // A reattached device that is already connected is left alone; otherwise
                    // permission is asked for again, or the connection is made at once if
                    // permission is already held.
                    if (attachedPort.isConnected()) {
                        return;
                    }
                    attachedPort.requestDevice(context, usbDevice);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) && (port = findPort((UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE))).isConnected()) {
                    port.connection.close();
                    port.connection = null;
                    if (port.callback != null) {
                        port.callback.onDisconnect();
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (PrinterException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * "USB" and unknown models keep ids 0 until connect sets them.
     */
    public UsbPort(String model) {
        this.model = model;
        applyModel(model);
    }

    private void connectDevice(Context context, UsbDevice device) throws PrinterException {
        // Without a callback nothing happens and no connection is opened.
        if (this.callback != null) {
            // Only the first interface is used.
            UsbInterface intf = device.getInterface(0);
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                // The last endpoint of each direction wins.
                if (intf.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
                    this.inEndpoint = intf.getEndpoint(j);
                }
                if (intf.getEndpoint(j).getDirection() == UsbConstants.USB_DIR_OUT) {
                    this.outEndpoint = intf.getEndpoint(j);
                }
            }
            UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (mUsbManager != null) {
                this.connection = mUsbManager.openDevice(device);
                if (this.connection == null) {
                    // The device could not be opened.
                    this.callback.onUnfound();
                    return;
                }
                // force is true, so a kernel driver holding the interface is detached first.
                this.connection.claimInterface(intf, true);
                this.callback.onConnect();
                return;
            }
            // Reached only when the system USB service is missing.
            throw new PrinterException(PrinterException.ERR_RETURN);
        }
    }

    // Known models get their USB product id; "USB" and unknown models keep the current ids.
    private void applyModel(String model) {
        int productId;
        int modelIndex = -1;
        // hashCode narrows the choice and equals confirms it, so only exact names set an index.
        switch (model.hashCode()) {
            case -1982779553:
                if (model.equals("NT211+")) {
                    modelIndex = 0;
                }
                break;
            case -1982749793:
                if (model.equals("NT310+")) {
                    modelIndex = 2;
                }
                break;
            case 84324:
                if (model.equals("USB")) {
                    modelIndex = 3;
                }
                break;
            case 74586699:
                if (model.equals("NT210")) {
                    modelIndex = 1;
                }
                break;
        }
        // For example, "NT310+" gives index 2 and product id 210, while "USB" gives 3 and falls to
        // default, so its ids are not set.
        switch (modelIndex) {
            case 0:
                productId = 2;
                break;
            case 1:
                productId = 17;
                break;
            case 2:
                productId = 210;
                break;
            default:
                return;
        }
        this.productId = productId;
        // All three fixed models share this vendor id.
        this.vendorId = 12879;
    }

    private boolean matchesDevice(UsbDevice device) {
        boolean matches = true;
        // "USB" accepts any device whose first interface has the printer class.
        if ("USB".equals(this.model)) {
            if (device.getInterface(0).getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
                matches = false;
            }
            return matches;
        }
        if ("NT210".equals(this.model)) {
            // "NT210" matches by the product name the device reports, not by its ids, so a device
            // that reports no name fails.
            return "NT210".equals(device.getProductName());
        }
        // Other models need both ids to be equal.
        if (!(this.productId == device.getProductId() && this.vendorId == device.getVendorId())) {
            matches = false;
        }
        return matches;
    }

    private void requestDevice(Context context, UsbDevice device) throws PrinterException {
        // onFound comes before permission is known.
        if (this.callback != null) {
            this.callback.onFound();
        }
        UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (mUsbManager == null) {
            throw new PrinterException(PrinterException.ERR_RETURN);
        } else if (mUsbManager.hasPermission(device)) {
            connectDevice(context, device);
        } else {
            // The answer comes back as the permission broadcast, which calls connectDevice.
            // The platform adds the device and the answer to the intent, so it must stay mutable; a
            // mutable intent must name its package.
            Intent intent = new Intent("com.sunmi.extprinter.USB_PERMISSION").setPackage(context.getPackageName());
            // The receiver tells ports apart by the device in the answer, not by this intent,
            // which is the same for every port.
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        }
    }

    @Override
    public int read2(byte[] msg) throws PrinterException {
        if (this.connection == null || this.inEndpoint == null) {
            throw new PrinterException(PrinterException.ERR_DISCONNECTED);
        }
        // Waits up to 2000 ms; a non-negative result is the byte count, and a negative one means
        // failure or timeout.
        int reLen = this.connection.bulkTransfer(this.inEndpoint, msg, msg.length, 2000);
        if (reLen >= 0) {
            return reLen;
        }
        throw new PrinterException(PrinterException.ERR_TIMEOUT);
    }

    @Override
    public void disconnect(Context context) {
        // Leaving the receiver first, which unregisters it once no ports remain, stops attach,
        // detach and permission broadcasts from reaching this port.
        receiver.removePort(context, this);
        if (this.connection != null) {
            this.connection.close();
            this.connection = null;
            // For "USB", the ids reset to -1, so the next connect takes them from whatever
            // printer-class device it finds.
            if (this.model.equals("USB")) {
                this.vendorId = -1;
                this.productId = -1;
            }
        }
        this.callback = null;
    }

    @Override
    public void connect(Context context, ConnectCallback callback) throws PrinterException {
        // Registered before the lookup, so a later permission answer or attach can reach this
        // port.
        receiver.addPort(context, this);
        this.callback = callback;
        // An existing connection is reused with an immediate onConnect.
        if (this.connection != null) {
            callback.onConnect();
        } else {
            boolean isFind = false;
            UsbManager mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (mUsbManager != null) {
                Iterator<Map.Entry<String, UsbDevice>> iterator = mUsbManager.getDeviceList().entrySet().iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    Map.Entry<String, UsbDevice> entry = iterator.next();
                    // The first matching device in the manager's list is used.
                    if (matchesDevice(entry.getValue())) {
                        isFind = true;
                        UsbDevice usbDevice = entry.getValue();
                        // These two models learn their ids here, so the receiver can match later
                        // broadcasts for this device.
                        if (this.model.equals("USB") || this.model.equals("NT210")) {
                            this.productId = usbDevice.getProductId();
                            this.vendorId = usbDevice.getVendorId();
                        }
                        requestDevice(context, usbDevice);
                        break;
                    }
                }
            }
            // No match, or no USB service, gives onUnfound; a match has already reported onFound
            // in requestDevice, and the rest follows there or later.
            if (!isFind) {
                callback.onUnfound();
            }
        }
    }

    @Override
    public boolean isConnected() {
        // An open connection is enough here; read2 and write2 also check the endpoints.
        return this.connection != null;
    }

    @Override
    public int write2(byte[] msg) throws PrinterException {
        if (this.connection != null && this.outEndpoint != null) {
            int reLen = this.connection.bulkTransfer(this.outEndpoint, msg, msg.length, 2000);
            if (reLen >= 0) {
                // Returns the count the transfer reports, which can be below msg.length.
                return reLen;
            }
            throw new PrinterException(PrinterException.ERR_TIMEOUT);
        }
        throw new PrinterException(PrinterException.ERR_DISCONNECTED);
    }
}

/*
 * Each constant pairs one kind of external printer with its own port object and implements
 * getStatus as a probe over that port; the port is created once when the enum is initialised and
 * shared by every caller. Most probes write a status query with write2, read a fixed-size reply
 * with read2 and map the reply to an int. In those probes -1 marks a disconnected port and 5 marks
 * a reply of the wrong length. SunmiBlueToothPrinter only checks the connection, and SunmiYKPriner
 * returns its port's read2 result as is.
 */
package com.sunmi.externalprinterlibrary.api;

import android.os.SystemClock;

import com.sunmi.externalprinterlibrary.port.BluetoothPrinterManager;
import com.sunmi.externalprinterlibrary.port.PrinterManager;
import com.sunmi.externalprinterlibrary.port.PrinterPort;
import com.sunmi.externalprinterlibrary.port.ServicePort;
import com.sunmi.externalprinterlibrary.port.UsbPort;

public enum SunmiPrinter {
    SunmiNetPrinter(new PrinterManager()) {
        @Override
        int getStatus() throws PrinterException {
            // Transaction mode is checked before the connection, so this throws ERR_TRANS_KEEP
            // even when the port is disconnected, and no query is written while data is being
            // queued.
            if (((PrinterManager) this.getPort()).isEnabled()) {
                throw new PrinterException(PrinterException.ERR_TRANS_KEEP);
            }
            if (this.getPort().isConnected()) {
                // Blocks the calling thread for 600 ms before every query.
                SystemClock.sleep(600);
                // GS r 1: transmit paper sensor status, one byte
                this.getPort().write2(new byte[]{29, 114, 1});
                byte[] hBuffer = new byte[1];
                int hRealLen = this.getPort().read2(hBuffer);
                if (hRealLen != 1) {
                    return 5;
                } else {
                    // The byte is sign-extended to int, but each shift is masked with 1, so bits
                    // 1, 5, 6 and 7 are still tested correctly.
                    int hPrinterResult = hBuffer[0];
                    // The order of checks matters. Bit 1 gives 2; otherwise bit 5 gives 1, bit 6
                    // or 7 gives 4, a byte of 4 or 5 gives 3, 0 and 1 give 0 and anything else
                    // gives 6. For example 0x24 has bit 1 clear and bit 5 set, so it gives 1; 0x06
                    // has bit 1 set, so it gives 2.
                    if ((hPrinterResult >> 1 & 1) != 1) {
                        if ((hPrinterResult >> 5 & 1) == 1) {
                            return 1;
                        } else if ((hPrinterResult >> 6 & 1) == 1) {
                            return 4;
                        } else if ((hPrinterResult >> 7 & 1) == 1) {
                            return 4;
                        } else if (hPrinterResult != 4 && hPrinterResult != 5) {
                            return hPrinterResult == 0 ? 0 : (hPrinterResult != 1 ? 6 : 0);
                        } else {
                            return 3;
                        }
                    } else {
                        return 2;
                    }
                }
            }
            return -1;
        }
    },

    /**
     * 支持蓝牙票据打印机
     */
    SunmiBlueToothPrinter(new BluetoothPrinterManager()) {
        @Override
        int getStatus() throws PrinterException {
            // No query is sent; a connected port reports 0.
            if (this.getPort().isConnected()) {
                return 0;
            } else {
                return -1;
            }
        }
    },

    SunmiCloudPrinter(new UsbPort("NT211+")) {
        @Override
        public int getStatus() throws PrinterException {
            int statusCode;

            if (this.getPort().isConnected()) {
                // DLE EOT 4: real-time paper roll sensor status, one byte (114 when the paper is out)
                this.getPort().write2(new byte[]{16, 4, 4});
                byte[] hBuffer = new byte[1];
                int hRealLen = this.getPort().read2(hBuffer);
                if (hRealLen != 1) {
                    statusCode = 5;
                } else {
                    // Only the reply byte 114 gives 2; every other byte counts as 0.
                    statusCode = hBuffer[0] == 114 ? 2 : 0;
                }
            } else {
                statusCode = -1;
            }

            return statusCode;
        }
    },

    SunmiKitchenPrinter(new UsbPort("USB")) {
        @Override
        public int getStatus() throws PrinterException {
            int statusCode;

            // Same probe and mapping as SunmiCloudPrinter; only the UsbPort argument differs.
            if (this.getPort().isConnected()) {
                // DLE EOT 4: real-time paper roll sensor status, one byte (114 when the paper is out)
                this.getPort().write2(new byte[]{16, 4, 4});
                byte[] hBuffer = new byte[1];
                int hRealLen = this.getPort().read2(hBuffer);
                if (hRealLen != 1) {
                    statusCode = 5;
                } else {
                    statusCode = hBuffer[0] == 114 ? 2 : 0;
                }
            } else {
                statusCode = -1;
            }

            return statusCode;
        }
    },

    SunmiYKPriner(new ServicePort()) {
        @Override
        public int getStatus() throws PrinterException {
            // There is no connection check or query here: the result is whatever ServicePort.read2
            // returns for a null buffer.
            return this.getPort().read2(null);
        }
    },

    SunmiNTPrinter(new UsbPort("NT310+")) {
        @Override
        public int getStatus() throws PrinterException {
            int statusCode;

            if (this.getPort().isConnected()) {
                // GS ( T function 2, of the family of TcpPort's probe (function 1): the NT printer's six-byte status
                this.getPort().write2(new byte[]{29, 40, 84, 1, 0, 2});
                byte[] hBuffer = new byte[6];
                int hRealLen = this.getPort().read2(hBuffer);
                if (hRealLen != 6) {
                    statusCode = 5;
                } else {
                    // Only the last of the six reply bytes is examined, and bit 0 wins over bit 1.
                    // So a code of 3 gives 2, a code of 2 gives 4, and a code with neither bit set
                    // gives 0.
                    int code = hBuffer[5];
                    if ((code & 1) == 1) {
                        statusCode = 2;
                    } else if ((code & 2) == 2) {
                        statusCode = 4;
                    } else {
                        statusCode = 0;
                    }
                }
            } else {
                statusCode = -1;
            }

            return statusCode;
        }
    };

    /**
     * Enum constants are singletons, so every call on a given constant shares this one port.
     */
    private final PrinterPort mIO;

    SunmiPrinter(PrinterPort port) {
        this.mIO = port;
    }

    PrinterPort getPort() {
        return this.mIO;
    }

    abstract int getStatus() throws PrinterException;
}

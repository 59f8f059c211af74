// Stand-in for usb-serial-for-android's UsbSerialPort (hoho, not served here).
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * Has no write method and only one constant, unlike the library's UsbSerialPort.
 */
public interface UsbSerialPort {
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    boolean purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) throws IOException;

    int read(byte[] dest, int timeoutMillis) throws IOException;

    void close() throws IOException;
}

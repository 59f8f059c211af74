// Stand-in for usb-serial-for-android's CDC-ACM driver (hoho, not served here): one port over the
// device's first bulk IN/OUT interface, line coding set with the CDC SET_LINE_CODING request.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port = new Port();

    public CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    /** The interface index with a bulk IN and a bulk OUT endpoint, or -1. */
    static int dataInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            boolean in = false, out = false;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = true;
                else out = true;
            }
            if (in && out) return i;
        }
        return -1;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private final class Port implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbInterface dataInterface;
        private UsbEndpoint readEndpoint;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            int index = dataInterface(device);
            if (index < 0) throw new IOException("no bulk interface");
            dataInterface = device.getInterface(index);
            if (!connection.claimInterface(dataInterface, true)) throw new IOException("claim failed");
            for (int e = 0; e < dataInterface.getEndpointCount(); e++) {
                UsbEndpoint ep = dataInterface.getEndpoint(e);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = ep;
                }
            }
            this.connection = connection;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Any stop-bit value other than 1 is sent as code 2 (two stop bits), so the library's
            // 1.5 constant (3) also becomes two, while the library's driver sends code 1 for it.
            byte stop = (byte) (stopBits == 1 ? 0 : 2);
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    stop, (byte) parity, (byte) dataBits};
            if (connection.controlTransfer(0x21, 0x20, 0, 0, coding, coding.length, 5000) < 0) {
                throw new IOException("SET_LINE_CODING failed");
            }
        }

        @Override
        public boolean purgeHwBuffers(boolean purgeWriteBuffers, boolean purgeReadBuffers) {
            return true;
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            if (connection == null) throw new IOException("port not open");
            int n = connection.bulkTransfer(readEndpoint, dest, dest.length, timeoutMillis);
            return Math.max(n, 0);
        }

        @Override
        public void close() {
            // This releases the interface but leaves the UsbDeviceConnection open, while the
            // library's close also closes the connection.
            if (connection != null) {
                connection.releaseInterface(dataInterface);
                connection = null;
            }
        }
    }
}

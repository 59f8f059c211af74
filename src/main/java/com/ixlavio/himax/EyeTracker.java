/*
 * Reads eye position frames from the first USB serial device found and turns them into listener
 * events. start2 opens the port and starts TrackerLoop on its own thread; each pass calls
 * scanForFrame, which appends serial bytes to ringBuffer and uses findHeader, extractPacket and
 * parsePacket to cut out 35-byte frames and decode them. The newest frame goes through
 * GazeCalculator, and the result is posted to the main thread for the view offset, eye position
 * and detection listeners. The buffer indexes, packet and packetType are written only on the
 * reader thread, and stop ends the loop before closing the port.
 */
package com.ixlavio.himax;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.ixlavio.qas.ASDetectionListener;
import com.ixlavio.qas.FaceDetectorBase;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import telviro.ElapsedTimer;

public final class EyeTracker {
    private Context context;
    private ASDetectionListener detectionListener;
    private FaceDetectorBase.ViewOffsetListener viewOffsetListener;
    private FaceDetectorBase.EyePositionListener eyePositionListener;
    private FaceDetectorBase.FPSListener fpsListener;
    /**
     * Set by start2 and cleared by stop; TrackerLoop checks it before every scan, so clearing it
     * ends the loop once the current scanForFrame call returns.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private UsbManager usbManager;
    private UsbSerialDriver driver;
    private UsbDeviceConnection connection;
    private UsbSerialPort port;
    private UsbDevice device;

    /**
     * Each lap value is added to elapsedMillis to time the frames-per-second report.
     */
    private ElapsedTimer gazeSmoother = new ElapsedTimer();

    private static final int BAUD_RATE = 921600;
    private static final int DATA_BITS = 8;
    private static final int STOP_BITS = 1;
    private static final int PARITY_NONE = 0;

    /**
     * readStart is where the next header search begins; writePos and available both mark the end
     * of the buffered bytes and are only ever moved together in appendBytes, so they stay equal.
     */
    private int readStart = 0;
    private int writePos = 0;
    private int available = 0;

    /**
     * Room for 100 frames of 35 bytes; appendBytes restarts it from index 0 rather than wrapping
     * the write position.
     */
    private byte[] ringBuffer = new byte[3500];
    private byte[] readBuffer = new byte[1024];
    /**
     * Body and type of the frame most recently matched by findHeader, read by scanForFrame right
     * after the match.
     */
    private byte[] packet;
    private int packetType = 0;
    private static final byte HEADER_BYTE_0 = 0x48; // 'H'
    private static final byte HEADER_BYTE_1 = 0x58; // 'X'
    private static final byte HEADER_BYTE_2 = 0x00;


    private GazeCalculator calculator = new GazeCalculator();
    private int frameCount = 0;
    private long elapsedMillis = 0;

    private Thread readThread;

    public EyeTracker(Context context) {
        this.context = context.getApplicationContext();
        // Keeps the application context, which is later used for the main looper; the service name
        // "usb" is the value of Context.USB_SERVICE.
        usbManager = (UsbManager) context.getSystemService("usb");
        // Probes once here so hasDriver and start2 work without a separate call.
        findDriver();
    }

    // 讀取序列埠資料，最多讀取 1000 次，找到完整封包即解析回傳
    private RawEyeFrame scanForFrame() throws IOException {
        // Each read waits up to 100000 ms, so a device that sends nothing can hold this call for a
        // long time before it returns null.
        for (int attempt = 0; attempt < 1000; attempt++) {
            int len = port.read(readBuffer, 100000);  // timeout

            if (len > 0) {
                // Bytes are appended before parsing so a frame split across two reads is completed
                // by the second one.
                appendBytes(readBuffer, len);

                // 嘗試解析，取出所有完整封包並回傳最新的一筆
                RawEyeFrame latest = null;
                // Needs at least 35 unread bytes before searching; each successful findHeader
                // moves readStart past its frame, so the loop drains every complete frame and
                // keeps the last one decoded. Example: 70 bytes holding two frames give two
                // passes, readStart 35 then 70, and the third check fails.
                while (available - readStart >= FRAME_TOTAL_LEN && findHeader(readStart, ringBuffer, available)) {
                    RawEyeFrame parsed = parsePacket(packet, packetType);
                    if (parsed != null) latest = parsed;
                    // Without this, a readStart wrapped to 0 would restart the search at the
                    // buffer start and decode frames already consumed.
                    if (readStart == 0) break; // 封包剛好結束於緩衝區尾端
                }
                if (latest != null) {
                    return latest;
                }
            }
        }

        return null;
    }


    public boolean isRunning() {
        return running.get();
    }

    /**
     * Returns false when no driver was probed or USB permission is not yet held;
     * UsbPermissionManager.requestPermission can obtain it before calling.
     */
    public boolean start2() {
        if (this.hasDriver() == false) {
            return false;
        }

        try {
            if (usbManager.hasPermission(device) == false) {
                return false;
            }

            connection = usbManager.openDevice(device);
            if (connection == null) return false;
            // Only the first port of the driver is used.
            port = (UsbSerialPort) driver.getPorts().get(0);
            port.open(connection);
            // 921600 baud, 8 data bits, 1 stop bit and no parity; these must match the settings
            // the device sends with.
            port.setParameters(BAUD_RATE, DATA_BITS, STOP_BITS, PARITY_NONE);
            // Drops bytes already waiting in both hardware buffers so the first scan does not
            // start on stale data.
            port.purgeHwBuffers(true, true);

            // Set before the thread starts so its first check of running sees true.
            running.set(true);

            readThread = new Thread(new TrackerLoop(this));
            readThread.start();

            return true;

        } catch (Exception e) {
            // Releases whatever was opened before the failure; stop copes with a null thread, port
            // or connection.
            stop();
            return false;
        }
    }

    public void stop() {
        // Cleared first so the loop starts no further scan once interrupted.
        running.set(false);
        if (readThread != null) {
            readThread.interrupt();

            try {
                // Waits at most one second for the reader to exit before the port it reads from is
                // closed; the method goes on even if the thread is still alive.
                readThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            readThread = null;
        }

        if (port != null) {
            try {
                port.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            port = null;
        }

        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    private static final class TrackerLoop implements Runnable {
        private final EyeTracker tracker;

        private TrackerLoop(EyeTracker tracker) {
            this.tracker = tracker;
        }

        @Override
        public void run() {
            while(tracker.running.get()) {
                try {
                    // Any exception thrown here lands in the catch below, which sleeps 100 ms and
                    // retries while running stays true.
                    RawEyeFrame frame = tracker.scanForFrame();

                    if (tracker.fpsListener != null) {
                        // Counts loop passes, including ones where scanForFrame returned null, and
                        // only while an FPS listener is set; the count is reported and reset once
                        // the summed laps reach 1000, so 30 passes in 1000 ms report 30.
                        ++tracker.frameCount;
                        tracker.elapsedMillis += tracker.gazeSmoother.lap();



                        if (tracker.elapsedMillis >= 1000) {

                            tracker.fpsListener.onUpdate(tracker.frameCount);

                            tracker.elapsedMillis = 0;
                            tracker.frameCount = 0;
                        }
                    }

                    if (frame != null) {
                        // calculate runs on this reader thread; only the listener calls move to
                        // the main thread.
                        final EyeResult result = tracker.calculator.calculate(frame);

                        // A new Handler on the main looper is made per frame, so listeners always
                        // run on the main thread and read the result captured here.
                        new Handler(tracker.context.getMainLooper()).post(new Runnable() {
                            public void run() {
                                // 檢查是否找到人臉
                                if (result.faceFound == true) {
                                    if (tracker.viewOffsetListener != null) {
                                        // The first argument is always 0.0f; only the second
                                        // carries the calculated view offset.
                                        tracker.viewOffsetListener.onViewOffset(0.0f, result.viewOffset);
                                    }
                                    if (tracker.eyePositionListener != null) {
                                        tracker.eyePositionListener.onEyePosition(result.leftEye, result.rightEye);
                                    }
                                    if (tracker.detectionListener != null) {
                                        tracker.detectionListener.onFaceFound();
                                    }
                                } else {
                                    if (tracker.detectionListener != null) {
                                        tracker.detectionListener.onFaceLost();
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e2) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e3) {
                        // An interrupt during the back-off sleep, as sent by stop, ends the loop
                        // at once.
                        break;
                    }
                }
            }
        }
    }

    private RawEyeFrame parsePacket(byte[] packet, int packetType) {
        // Accepts only bodies of exactly 29 bytes, which also rejects the null that extractPacket
        // returns on a short copy.
        if (packet == null || packet.length != PACKET_BODY_LENGTH) {
            return null;
        }
        try {
            // Body layout: byte 0 is a sub-header, then six little-endian ints at offsets 1, 5, 9,
            // 13, 17 and 21 for left Y, X, Z and right Y, X, Z; the last ends before byte 25.
            int subHeader = packet[0] & 0xFF;

            int ly = readInt32LE(packet, 1);
            int lx = readInt32LE(packet, 5);
            int lz = readInt32LE(packet, 9);
            int ry = readInt32LE(packet, 13);
            int rx = readInt32LE(packet, 17);
            int rz = readInt32LE(packet, 21);

            RawEyeFrame frame = new RawEyeFrame();
            frame.packetType = packetType;
            frame.header = subHeader;
            frame.leftY = ly;
            frame.leftX = lx;
            frame.leftZ = lz;
            frame.rightY = ry;
            frame.rightX = rx;
            frame.rightZ = rz;
            
            return frame;
            
        } catch (Exception e) {
            Log.e("EyeTracking", "解析錯誤: " + e.getMessage(), e);
            return null;
        }
    }

    public boolean hasDriver() {
        return driver != null;
    }

    private int readInt32LE(byte[] data, int offset) {
        // Returns 0 instead of throwing when fewer than four bytes remain; after the 29-byte check
        // in parsePacket every offset used here is in range.
        if (data == null || offset + 4 > data.length) {
            return 0;
        }

        // Example: bytes 01 00 00 00 read as 1, and 00 00 00 01 as 16777216.
        ByteBuffer bb = ByteBuffer.wrap(data, offset, 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt();
    }


    public UsbDevice getDevice2() {
        return device;
    }


    /**
     * Takes the first driver the default prober reports; with none it returns false and leaves any
     * earlier driver and device as they were.
     */
    public boolean findDriver() {
        UsbSerialProber prober = UsbSerialProber.getDefaultProber();
        List<UsbSerialDriver> drivers = prober.findAllDrivers(usbManager);

        if (drivers.isEmpty()) {
            return false;
        }

        driver = drivers.get(0);
        device = driver.getDevice();

        return true;
    }

    /**
     * Also the value the frame's fifth byte must hold for a match.
     */
    private static final int PACKET_BODY_LENGTH = 29;
    /**
     * Whole frame: three header bytes, a type byte, a length byte, the 29-byte body and one
     * trailing byte.
     */
    private static final int FRAME_TOTAL_LEN = 35;
    /**
     * Scans from startPos for 'H', 'X', 0 followed by a length byte of 29 and returns true at the
     * first match, setting readStart past the 35-byte frame, packetType and packet; positions
     * whose length byte differs are skipped one byte at a time. Example: available 70 and startPos
     * 0 checks positions 0 to 35, and a match at 10 sets readStart to 45.
     */
    private boolean findHeader(int startPos, byte[] data, int availableLen) {
        // 掃描標頭欄位，只檢查後面還有完整封包的位置
        int lastCheckPos = availableLen - FRAME_TOTAL_LEN;
        int pos = startPos;

        while (pos <= lastCheckPos) {
            if (data[pos] == HEADER_BYTE_0 && data[pos + 1] == HEADER_BYTE_1 && data[pos + 2] == HEADER_BYTE_2) {
                // 取包長
                if ((data[pos + 4] & 0xFF) == PACKET_BODY_LENGTH) {
                    // 往前推進一個封包長度
                    readStart = pos + 5 + PACKET_BODY_LENGTH + 1;
                    // Only wraps when the frame ends exactly at index 3500, giving 0; scanForFrame
                    // stops draining in that case.
                    readStart %= ringBuffer.length;
                    // Sign-extended from a byte, so a type above 127 is stored as a negative int.
                    packetType = data[pos + 3];

                    // 取出封包內容
                    packet = extractPacket(data, pos);
                    return true;
                }
            }
            ++pos;
        }

        return false;
    }

    /**
     * Setting null turns FPS counting off, since TrackerLoop counts only while a listener is set.
     */
    public void setFpsListener(FaceDetectorBase.FPSListener listener) {
        this.fpsListener = listener;
    }

    public void setViewOffsetListener(FaceDetectorBase.ViewOffsetListener listener) {
        this.viewOffsetListener = listener;
    }

    public void setEyePositionListener(FaceDetectorBase.EyePositionListener listener) {
        this.eyePositionListener = listener;
    }

    public void setDetectionListener(ASDetectionListener listener) {
        this.detectionListener = listener;
    }

    /**
     * Extracts the packet body (29 bytes) from the data at the given offset.
     */
    private byte[] extractPacket(byte[] data, int offset) {
        try {
            byte[] body = new byte[PACKET_BODY_LENGTH];
            // The body starts 5 bytes after the header, past the three header bytes, the type and
            // the length.
            System.arraycopy(data, offset + 5, body, 0, PACKET_BODY_LENGTH);
            return body;
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    private boolean appendBytes(byte[] data, int amount) {
        // When the new bytes would pass 3500, every buffered byte is dropped, including any
        // partial frame, and writing restarts at 0. Example: writePos 3000 plus 600 bytes gives
        // 3600, so the 600 bytes land at 0 to 599.
        if (writePos + amount > ringBuffer.length) {
            readStart = writePos = available = 0;
        }

        System.arraycopy(data, 0, ringBuffer, writePos, amount);
        writePos += amount;
        available += amount;
        return true;
    }
}

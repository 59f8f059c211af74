package com.ixlavio.TCP;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Singleton TCP client. Each send() writes a 4-byte big-endian length, then the payload. Received
 * bytes go to the listener in raw chunks, with no length-based reframing.
 */
public final class TcpClient {
    private static TcpClient instance;
    public DataListener listener = null;

    // Network configuration
    private String host;
    private int port;

    // Control flags
    private boolean running = false;
    private Thread readThread;

    // Network resources
    private Socket socket;
    private OutputStream output;

    // Shared buffer for the length header
    private static final byte[] headerBuffer = new byte[4];

    /**
     * Gets the singleton instance of TcpClient.
     * If the instance doesn't exist, it creates a new one with the specified host and port.
     *
     * @param host The server host address
     * @param port The server port number
     * @return The singleton TcpClient instance
     */
    public static TcpClient getInstance(String host, int port) {
        if (instance == null) {
            synchronized (TcpClient.class) {
                if (instance == null) {
                    instance = new TcpClient(host, port);
                }
            }
        }
        return instance;
    }

    /**
     * Fills and returns the shared static header array, so the next call overwrites it. Example:
     * 300 becomes 00 00 01 2C.
     */
    private static byte[] intToBytes(int v) {
        headerBuffer[0] = (byte)((v >> 24) & 0xFF);
        headerBuffer[1] = (byte)((v >> 16) & 0xFF);
        headerBuffer[2] = (byte)((v >> 8) & 0xFF);
        headerBuffer[3] = (byte)(v & 0xFF);
        return headerBuffer;
    }

    /**
     * 送出 bytes，資料前面會帶上資料長度。
     */
    public void send(byte[] bytes) {
        // The header must be written before the body. If the connection is not alive, writeRaw
        // stops the client and writes nothing.
        writeRaw(intToBytes(bytes.length));
        writeRaw(bytes);
    }

    /**
     * Stops the client instead of writing when the socket is dead or output was never set. Write
     * errors are logged and stop the client, so nothing more is written to a broken stream.
     */
    private void writeRaw(byte[] data) {
        if (!isConnectionAlive()) {
            stop();
            return;
        }

        final OutputStream os = output;
        if (os == null) {
            stop();
            return;
        }

        try {
            os.write(data, 0, data.length);
        } catch (Exception e) {
            Log.e("TTT", e.getMessage());
            stop();
        }
    }

    private TcpClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Connects to the server and starts the read thread.
     */
    public void connect() {
        // On failure, running stays false, no read thread starts, and the error is only logged.
        try {
            final Socket s = new Socket(host, port);
            socket = s;
            output = s.getOutputStream();
            running = true;
            readThread = new Thread(new SocketReader(this));
            readThread.start();
        } catch (Exception e) {
            Log.e("TTT", e.getMessage());
        }
    }

    /**
     * Stops the TCP client, closes the socket and stops the read thread.
     */
    public void stop() {
        // Clearing running first lets the reader leave its loop. Closing the socket is what ends a
        // blocked read, since an interrupt does not unblock socket I/O.
        running = false;
        if (readThread != null && readThread.isAlive()) {
            readThread.interrupt();
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This check has a side effect: a socket that is neither connected nor bound gets closed here.
     */
    public boolean isConnectionAlive() {
        Socket s = socket;
        if (s == null) return false;
        if (s.isClosed()) return false;
        if (s.isConnected() && s.isBound()) return true;
        try {
           s.close();
        } catch (Exception e) {
            // ignore
        }
        return false;
    }

    /**
     * One 1024-byte buffer is reused for every read, so listeners must copy any bytes they keep.
     * Chunk boundaries need not match sent messages.
     */
    private static final class SocketReader implements Runnable {
        final TcpClient client;

        public SocketReader(TcpClient client) {
            this.client = client;
        }

        @Override
        public void run() {
            final byte[] buffer = new byte[1024];
            try {
                final InputStream is = client.socket.getInputStream();
                while (client.running) {
                    int bytesRead = is.read(buffer, 0, 1024);
                    if (bytesRead == -1) break;
                    DataListener listener = client.listener;
                    if (listener != null) {
                        listener.onData(buffer, bytesRead);
                    }
                }
                is.close();
            } catch (Exception ex) {
                // ignore
            }
        }
    }
}

package com.ixlavio.TCP;

/**
 * Listener interface for handling received TCP data
 */
public interface DataListener {
    /**
     * Called when data is received from the server
     * @param data The received data buffer
     * @param length The length of valid data in the buffer
     */
    void onData(byte[] data, int length);
}

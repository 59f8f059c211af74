/*
 * A Runnable that logs a start message and then runs UdpServer.receiveLoop for the given server on
 * the executing thread.
 */
package com.ixlavio.udp;

import android.util.Log;

public final class ClientThread implements Runnable {
    final UdpServer server;
    public ClientThread(UdpServer server) {
        this.server = server;
    }
    public void run() {
        Log.d("UDPBuild", "clientThread is running...");
        UdpServer.receiveLoop(server);
    }
}

/*
 * Sends one UDP datagram carrying the message to UdpConfig.broadcastAddress on UdpConfig.port
 * through the given UdpServer's socket, and is run as a Runnable.
 */
package com.ixlavio.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public final class BroadcastTask implements Runnable {
    final String message;
    final UdpServer server;

    public BroadcastTask(UdpServer server, String message) {
        this.server = server;
        this.message = message;
    }


    public void run() {
        try {
            // The address is resolved on every run, so a change to UdpConfig.broadcastAddress
            // takes effect on the next send; a resolve or send IOException is printed and the
            // message is not resent.
            InetAddress address = InetAddress.getByName(UdpConfig.broadcastAddress);
            DatagramPacket dp = new DatagramPacket(this.message.getBytes(), this.message.getBytes().length, address, UdpConfig.port);
            UdpServer.getSocket(this.server).send(dp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

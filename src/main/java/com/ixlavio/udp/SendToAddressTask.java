/*
 * Sends one UDP datagram to a fixed address on UdpConfig.port through the given UdpServer's
 * socket, using the default-charset bytes of the string. An IOException is printed and the message
 * is not resent.
 */
package com.ixlavio.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

public final class SendToAddressTask implements Runnable {
    final InetAddress address;
    final String message;
    final UdpServer server;

    public SendToAddressTask(UdpServer server, String message, InetAddress address) {
        this.server = server;
        this.message = message;
        this.address = address;
    }

    public void run() {
        try {
            DatagramPacket dp;
            dp = new DatagramPacket(this.message.getBytes(), this.message.getBytes().length, this.address, UdpConfig.port);
            UdpServer.getSocket(this.server).send(dp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

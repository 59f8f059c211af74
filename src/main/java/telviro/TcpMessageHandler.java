/*
 * Acts on one-byte messages from the TCP link that UdpCommandHandler opens. A 0 resets the eye
 * controller; a 1 stops and clears the link, then reports "TCP Dispose" to the address of the UDP
 * packet that created it. Messages of any other size or value are ignored.
 */
package telviro;

import java.net.DatagramPacket;

import com.ixlavio.TCP.DataListener;

public final class TcpMessageHandler implements DataListener
{
    final UdpCommandHandler owner;

    final DatagramPacket packet;

    public TcpMessageHandler(UdpCommandHandler owner, DatagramPacket packet) {
        this.owner = owner;
        this.packet = packet;
    }

    @Override
    public void onData(byte[] bytes, int size) {
        if(size == 1) {
            final byte command = bytes[0];

            if(command == 0) {
                ConnectionManager2.eyeController.reset();
            }
            else if(command == 1) {
                ConnectionManager2.getTcpConnection().stop();
                ConnectionManager2.setTcpConnection(null);

                ConnectionManager2.getUdpConnection().sendMessageTo(
                        packet.getAddress(),
                        "TCP Dispose"
                );
            }
        }
    }
}

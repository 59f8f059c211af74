/*
 * Holds the app's networking state in static fields: a UDP client that receives commands and sends
 * text replies, an optional TCP client that carries JPEG frames, the address of the latest UDP
 * peer, and the EyeController that the command handlers drive. initUdp must run before start or
 * sendMessage, because both use the UDP client without a null check.
 */
package telviro;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;

import com.ixlavio.TCP.TcpClient;
import com.ixlavio.udp.UdpClient;

final public class ConnectionManager2 {
    private static UdpClient udpConnection;

    private static TcpClient tcpConnection;

    private static boolean started = false;

    private static InetAddress clientAddress;

    /**
     * Never set here; handlers call it without a check, so it must be assigned before commands
     * arrive.
     */
    public static EyeController eyeController;

    public static InetAddress setClientAddress(InetAddress value) {
        return clientAddress = value;
    }

    public static TcpClient getTcpConnection() {
        return tcpConnection;
    }

    public static TcpClient setTcpConnection(TcpClient value) {
        return tcpConnection = value;
    }

    private static byte[] compressJpeg(Bitmap bmp, int quality) {
        ByteArrayOutputStream ms = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, ms);
        return ms.toByteArray();
    }

    public static void sendBitmap(Bitmap bmp) {
        // With no live TCP link the frame is dropped silently.
        if(tcpConnection == null || !tcpConnection.isConnectionAlive()) return;

        // JPEG quality 30 on the 0–100 scale.
        byte[] buffer = compressJpeg(bmp, 30);

        tcpConnection.send(buffer);
    }

    public static void sendMessage(String message) {
        // Replies are dropped until onConnect records a peer.
        if(clientAddress == null) return;

        udpConnection.sendMessageTo(clientAddress, message);
    }

    public static UdpClient getUdpConnection() {
        return udpConnection;
    }

    public static void initUdp() {
        started = false;

        udpConnection = new UdpClient();
        udpConnection.listener = new UdpCommandHandler();
    }

    public static boolean isStarted() {
        return started;
    }

    public static void stop() {
        started = false;

        if(udpConnection != null) udpConnection.disconnect();

        if(tcpConnection != null) {
            tcpConnection.stop();
            tcpConnection = null;
        }
    }


    public static void start() {
        started = true;
        udpConnection.startListening();
    }
}

/*
 * Dispatches UDP JSON commands to ConnectionManager2 and its EyeController. onConnect and
 * onDisconnect set and clear the peer address that sendMessage uses. onCommand reads the "cmd"
 * string. Commands that carry a value parse the "data" string as a float, pass it on, and then
 * send the sender a labelled echo. Any exception, from a missing key to a non-numeric value, is
 * printed and the command is dropped without a reply; unknown commands are ignored.
 */
package telviro;

import java.net.DatagramPacket;

import org.json.JSONObject;

import com.ixlavio.TCP.TcpClient;
import com.ixlavio.udp.UdpCommandListener;

public final class UdpCommandHandler implements UdpCommandListener {

    @Override
    public void onConnect(JSONObject obj, DatagramPacket packet) {
        ConnectionManager2.setClientAddress(packet.getAddress());
    }

    @Override
    public void onDisconnect(JSONObject obj, DatagramPacket packet) {
        ConnectionManager2.setClientAddress(null);
    }

    @Override
    public void onCommand(JSONObject json, DatagramPacket packet) {
        try {
            // The cast requires "cmd" to be a JSON string; a number throws ClassCastException,
            // which is caught below.
            String cmd = (String) json.get("cmd");

            if(cmd.equals("TCP_Create")) {
                // A live link is kept, so a repeated TCP_Create does nothing and sends no reply; a
                // dead link is stopped and replaced.
                if(
                    ConnectionManager2.getTcpConnection() != null &&
                    ConnectionManager2.getTcpConnection().isConnectionAlive()
                ) return;

                if(ConnectionManager2.getTcpConnection() != null) {
                    ConnectionManager2.getTcpConnection().stop();
                }

                ConnectionManager2.setTcpConnection(
                    TcpClient.getInstance(packet.getAddress().getHostAddress(), 1234)
                );
                ConnectionManager2.getTcpConnection().connect();

                ConnectionManager2.eyeController.reset();

                // The handler keeps this packet so that a later close message replies to the same
                // address.
                ConnectionManager2.getTcpConnection().listener = new TcpMessageHandler(this, packet);

                // The reply goes straight to the sender's address rather than through sendMessage,
                // so it works before onConnect.
                ConnectionManager2.getUdpConnection().sendMessageTo(
                    packet.getAddress(),
                    "TCP Create"
                );
            }
            else if(cmd.equals("TCP_Rest")) {
                // With no link there is nothing to stop, and no reply is sent.
                if(ConnectionManager2.getTcpConnection() == null) return;

                ConnectionManager2.getTcpConnection().stop();
                ConnectionManager2.setTcpConnection(null);

                ConnectionManager2.getUdpConnection().sendMessageTo(
                    packet.getAddress(),
                    "TCP Dispose"
                );
            }
            else if(cmd.equals("V_PITCH")) {
                final String dataStr = (String) json.get("data");

                // Parsing happens before the echo, so "abc" throws and gets no reply. The echo
                // repeats the raw text, so "0.50" returns "V_PITCH:0.50".
                ConnectionManager2.eyeController.setVPitch(Float.parseFloat(dataStr));

                ConnectionManager2.getUdpConnection().sendMessageTo(
                    packet.getAddress(),
                    "V_PITCH:" + dataStr
                );
            }
            else if(cmd.equals("H_PITCH")) {
                final String dataStr = (String) json.get("data");

                ConnectionManager2.eyeController.setHPitch(Float.parseFloat(dataStr));

                ConnectionManager2.getUdpConnection().sendMessageTo(
                    packet.getAddress(),
                    "H_PITCH:" + dataStr
                );
            }
            else if(cmd.equals("LEFT_EYE")) {
                // LEFT_EYE, RIGHT_EYE and Finish send no reply.
                ConnectionManager2.eyeController.setEye(Eye.LEFT);
            }
            else if(cmd.equals("RIGHT_EYE")) {
                ConnectionManager2.eyeController.setEye(Eye.RIGHT);
            }
            else if(cmd.equals("Finish")) {
                ConnectionManager2.eyeController.finish();
            }
            else if(cmd.equals("SHIFT")) {
                final String dataStr = (String) json.get("data");

                ConnectionManager2.eyeController.setShift(Float.parseFloat(dataStr));

                ConnectionManager2.getUdpConnection().sendMessageTo(
                    packet.getAddress(),
                    "SHIFT:" + dataStr
                );
            }
            else if(cmd.equals("mirror_distance")) {
                final String dataStr = (String) json.get("data");

                ConnectionManager2.eyeController.setMirrorDistance(Float.parseFloat(dataStr));

                // The reply label "eye dist:" differs from the command name, so clients must match
                // on the label.
                ConnectionManager2.getUdpConnection().sendMessageTo(
                    packet.getAddress(),
                    "eye dist:" + dataStr
                );
            }
            else if(cmd.equals("eye_len")) {
                final String dataStr = (String) json.get("data");

                ConnectionManager2.eyeController.setRefLrDistLength(Float.parseFloat(dataStr));

                ConnectionManager2.getUdpConnection().sendMessageTo(
                    packet.getAddress(),
                    "refLRDistLength:" + dataStr
                );
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Sends JSON command messages through the shared UdpServer singleton and registers a
 * UdpPacketHandler for incoming packets. Every send reuses one template object and overwrites only
 * its cmd and data, so the company, key and extend fields travel unchanged. The object is
 * serialized before the string is handed to the server.
 */
package com.ixlavio.udp;

import java.net.InetAddress;

import org.json.JSONObject;

/**
 * UDP 客户端
 * 功能：管理 UDP 消息收发、设备发现、连接状态
 */
public final class UdpClient {
    /**
     * Stays null if the constructor's parsing throws. In that case every send throws inside its
     * own try, the catch swallows it, and nothing is sent.
     */
    private JSONObject packetTemplate;
    private InetAddress serverAddress;
    public UdpCommandListener listener = null;
    /**
     * Read once when the client is created, so a later network change does not show up in search
     * replies.
     */
    public String localIp = NetUtils.getLocalIp();
    private boolean connected = false;

    public UdpClient() {
        try {
            serverAddress = InetAddress.getByName(UdpConfig.broadcastAddress);
            packetTemplate = new JSONObject("{\"cmd\":\"\",\"data\":\"\",\"company\":\"ssv\",\"key\":100,\"extend\":\"\"}");
        } catch (Exception e) {

        }
    }

    public void startListening() {
        UdpServer.getInstance().setPacketListener(new UdpPacketHandler(this));
    }

    private void sendDisconnect() {
        try {
            packetTemplate.put("cmd", "disconnect");
            packetTemplate.put("data", "");
            UdpServer.getInstance().sendMessageTo(serverAddress, packetTemplate.toString());
        } catch (Exception e) {
        }
    }

    public void sendMessage(String msg) {
        try {
            packetTemplate.put("cmd", "message");
            packetTemplate.put("data", msg);
            UdpServer.getInstance().sendMessageTo(serverAddress, packetTemplate.toString());
        } catch (Exception e) {

        }
    }

    /**
     * 向指定 IP 发送消息
     * @param targetIp 目标 IP 地址
     * @param msg 消息内容
     */
    public void sendMessageTo(InetAddress targetIp, String msg) {
        try {
            packetTemplate.put("cmd", "message");
            packetTemplate.put("data", msg);
            UdpServer.getInstance().sendMessageTo(targetIp, packetTemplate.toString());
        } catch (Exception e) {

        }
    }

    public void disconnect() {
        // The disconnect message is handed to the server before stop() is called on it.
        sendDisconnect();
        UdpServer.getInstance().stop();
    }
}

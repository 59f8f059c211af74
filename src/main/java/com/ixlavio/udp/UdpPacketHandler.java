/*
 * Parses each received datagram as JSON and dispatches on its cmd string. A search request is
 * answered directly to the sender with this device's IP. Connect, disconnect and every other
 * command go to the client's listener when one is set. Any failure, such as invalid JSON or a
 * missing or non-string cmd, is logged and the packet is dropped.
 */
package com.ixlavio.udp;

import android.util.Log;

import java.net.DatagramPacket;

import org.json.JSONObject;

import telviro.UdpCommandHandler;

/**
 * UDP 数据包处理器
 * 职责：处理接收到的 UDP 数据包，解析命令并通知命令监听器
 */
public final class UdpPacketHandler implements PacketListener {
    final UdpClient client;

    public UdpPacketHandler(UdpClient client) {
        this.client = client;
    }

    @Override
    public void onPacketReceived(DatagramPacket packet) {
        // 将接收到的字节数组转换为字符串
        String receivedMessage = new String(packet.getData(), 0, packet.getLength());
        try {
            JSONObject jsonCmd = new JSONObject(receivedMessage);
            Log.e("TTT", "UDP=====收到内容:" + jsonCmd.toString());
            
            String cmd = (String) jsonCmd.get("cmd");
            
            if (cmd.equals("search")) {
                // 处理设备发现请求
                jsonCmd.put("cmd", "deviceInfo");
                // The reply keeps every other field of the request and goes to the packet's source
                // address.
                jsonCmd.put("data", client.localIp);
                UdpServer.getInstance().sendMessageTo(packet.getAddress(), jsonCmd.toString());
                
            } else if (cmd.equals("connect")) {
                // 处理连接请求
                UdpCommandListener listener = client.listener;
                // The listener is cast to UdpCommandHandler, so a listener of any other type
                // throws ClassCastException, which the catch below logs.
                if (listener != null) {
                    ((UdpCommandHandler) listener).onConnect(jsonCmd, packet);
                }
                
            } else if (cmd.equals("disconnect")) {
                // 处理断开请求
                UdpCommandListener listener = client.listener;
                if (listener != null) {
                    ((UdpCommandHandler) listener).onDisconnect(jsonCmd, packet);
                }
                
            } else {
                // 处理其他命令
                UdpCommandListener listener = client.listener;
                if (listener != null) {
                    ((UdpCommandHandler) listener).onCommand(jsonCmd, packet);
                }
            }
        } catch (Exception e) {
            Log.e("TTT", e.getMessage());
        }
    }
}

package com.ixlavio.udp;

import java.net.DatagramPacket;

import org.json.JSONObject;

/**
 * UDP 命令监听器接口
 * 职责：定义处理不同类型 UDP 命令的回调接口
 */
public interface UdpCommandListener {
    /**
     * 处理普通命令
     * @param jsonCmd 命令 JSON 对象
     * @param packet 接收到的数据包
     */
    void onCommand(JSONObject jsonCmd, DatagramPacket packet);

    /**
     * 处理连接请求
     * @param jsonCmd 命令 JSON 对象
     * @param packet 接收到的数据包
     */
    void onConnect(JSONObject jsonCmd, DatagramPacket packet);

    /**
     * 处理断开连接请求
     * @param jsonCmd 命令 JSON 对象
     * @param packet 接收到的数据包
     */
    void onDisconnect(JSONObject jsonCmd, DatagramPacket packet);
}

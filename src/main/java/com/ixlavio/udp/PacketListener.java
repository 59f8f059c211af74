package com.ixlavio.udp;

import java.net.DatagramPacket;

/**
 * UDP 数据包监听器接口
 * 职责：定义接收 UDP 数据包的回调接口
 */
public interface PacketListener {
    /**
     * 接收到 UDP 数据包时回调
     * @param packet 接收到的数据包
     */
    void onPacketReceived(DatagramPacket packet);
}

package com.ixlavio.udp;

/**
 * UDP 配置类
 * 职责：管理广播地址和端口
 */
public final class UdpConfig {
    /**
     * Public and mutable; read by the UdpClient constructor and on every BroadcastTask run.
     */
    public static String broadcastAddress = "255.255.255.255"; //广播地址
    /**
     * Destination port of every SendToAddressTask and BroadcastTask packet.
     */
    public static int port = 6800;
}

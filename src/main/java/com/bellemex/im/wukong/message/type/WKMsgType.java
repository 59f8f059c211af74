/*
 * Packet type codes as shorts: 0 is reserved, and 1 to 8 form request and reply pairs such as
 * CONNECT with CONNACK and PING with PONG.
 */
package com.bellemex.im.wukong.message.type;

public class WKMsgType {

    public static  final short Reserved = 0;
    public static  final short CONNECT = 1;
    public static  final short CONNACK = 2;
    public static  final short SEND = 3;
    public static  final short SENDACK = 4;
    public static  final short RECEIVED = 5;
    public static  final short REVACK = 6;
    public static  final short PING = 7;
    public static  final short PONG = 8;
    public static  final short DISCONNECT = 9;
}

package com.ixlavio.udp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class NetUtils {
    /** IPv4 点分十进制 → 32 位整型 */
    public static long ipToLong(String ip) throws UnknownHostException {
        byte[] bytes = InetAddress.getByName(ip).getAddress();
        long ipLong = 0;
        for (byte b : bytes) {
            ipLong = (ipLong << 8) | (b & 0xFF);
        }
        return ipLong;
    }


    /**
     * 获取本机首个非回环 IPv4 地址
     */
    public static String getLocalIp(){
        try {
            String ip = getLocalIpAndPrefix();
            String[] parts = ip.split(",");
            if (parts.length>=2){
                return parts[0];
            }
        }catch (Exception e){

        }
        return "0.0.0.0";
    }

    /**
     * 前缀长度 → 点分十进制子网掩码
     */
    private static String prefixToNetmask(int prefix) {
        int mask = 0xffffffff << (32 - prefix);
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++)
            octets[3 - i] = (mask >> (i * 8)) & 0xff;
        String s = octets[0] + "";
        for (int i = 1; i < 4; i++) s += "." + octets[i];
        return s;
    }

    /** 32 位整型 → IPv4 点分十进制 */
    public static String intToIp(int ip) {
        return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." +
                ((ip >> 8) & 0xff) + "." + (ip & 0xff);
    }

    public static boolean isValidIpv4(String ip) {
        String regex = "^((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
        return ip.matches(regex);
    }




    public static List<String> getArpIps() {
        List<String> list = new ArrayList<>();
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Columns are separated by runs of spaces. The header line's first token fails the
                // IPv4 check and is skipped.
                String[] parts = line.split(" +");
                if (parts != null && parts.length >= 4) {
                    String ip = parts[0];
                    if(isValidIpv4(ip)){
                        list.add(ip);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    /** 计算广播地址 */
    public static int broadcastOf(long ip, long mask) {
        return (int) (ip | (~mask & 0xFFFFFFFFL));
    }

    /** 获取本机首个非回环 IPv4 地址与子网掩码，格式为 "ip,掩码"；未找到时返回 "0.0.0.0" */
    public static String getLocalIpAndPrefix() throws SocketException {
        NetworkInterface ni;
        Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
        while (nets.hasMoreElements()) {
            ni = nets.nextElement();
            for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                InetAddress in = ia.getAddress();
                // Returns on the first match, so the result depends on the order in which the
                // platform enumerates interfaces and their addresses.
                if (!in.isLoopbackAddress() && in instanceof Inet4Address) {
                    int prefix = ia.getNetworkPrefixLength();
                    return in.getHostAddress() +","+ prefixToNetmask(prefix);
                }
            }
        }
        return "0.0.0.0";
    }

    /**
     * 计算本机所在子网的广播地址
     */
    public static String getBroadcastAddress(){
        try {
            String ip = getLocalIpAndPrefix();
            String[] parts = ip.split(",");
            if (parts.length>=2){
                return NetUtils.intToIp(
                        NetUtils.broadcastOf(NetUtils.ipToLong(parts[0]), NetUtils.ipToLong(parts[1])));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return "0.0.0.0";
    }

    /**
     * 获取本机的 IPv4 子网掩码
     */
    public static String getLocalPrefix(){
        try {
            String ip = getLocalIpAndPrefix();
            String[] parts = ip.split(",");
            if (parts.length>=2){
                return parts[1];
            }
        }catch (Exception e){

        }
        return "0.0.0.0";
    }

}

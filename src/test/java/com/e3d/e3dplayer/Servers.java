package com.e3d.e3dplayer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import stubservers.AppBackendServer;
import stubservers.ImServer;
import stubservers.LicenseServer;

/**
 * Brings up, on this machine, the servers the screens call: the app backend, IM server and licence server
 * stand-ins, and Debian's mosquitto for MQTT. A server whose setting (system property) points elsewhere, or whose
 * port already answers (one started on its own, shared by two app runs), is left alone.
 */
public final class Servers {
    public static final int BACKEND = 18080, IM_HTTP = 18090, IM_TCP = 5100, LICENCE = 18095, MQTT = 1883;
    private static boolean started;

    private Servers() {
    }

    public static synchronized void start() throws IOException, InterruptedException {
        if (started) return;
        started = true;
        if (System.getProperty("e3d.server") == null && !listening(BACKEND)) AppBackendServer.start(BACKEND);
        if (System.getProperty("im.api") == null && !listening(IM_HTTP)) ImServer.start(IM_HTTP, IM_TCP);
        if (System.getProperty("licensemanager.servers") == null && !listening(LICENCE)) LicenseServer.start(LICENCE);
        if (System.getProperty("e3d.mqtt") == null && !listening(MQTT) && new File("/usr/sbin/mosquitto").exists()) {
            Process p = new ProcessBuilder("/usr/sbin/mosquitto", "-p", String.valueOf(MQTT)).redirectErrorStream(true)
                    .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "mosquitto.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            for (int i = 0; i < 50 && !listening(MQTT); i++) Thread.sleep(100);
        }
    }

    static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

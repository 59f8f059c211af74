package com.e3d.e3dplayer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import stubservers.AppBackendServer;
import stubservers.ImServer;
import stubservers.LicenseServer;

/**
 * Brings up, on this machine, the servers the screens call: the app backend, IM server and licence server
 * stand-ins, and Debian's mosquitto for MQTT, each at the address its setting (system property) names, or its
 * default. One whose port already answers (started on its own, shared by two app runs) is left alone.
 */
public final class Servers {
    public static final int IM_TCP = 5100;

    private Servers() {
    }

    public static synchronized void start() throws IOException, InterruptedException {
        start(true);
    }

    /** As start(), leaving out the IM server (its long connection is fixed at TCP 5100) when im is false. */
    public static synchronized void start(boolean im) throws IOException, InterruptedException {
        // film serials the tests activate, given to the backend stand-in by its setting
        if (System.getProperty("e3d.backend.serials") == null) {
            StringBuilder serials = new StringBuilder();
            for (int i = 1; i <= 20; i++) serials.append(String.format("E3DTEST%04d,", i));
            System.setProperty("e3d.backend.serials", serials.toString());
        }
        // the calibration tutorial's video, served by the backend stand-in
        if (System.getProperty("e3d.tutorialVideo") == null) {
            System.setProperty("e3d.tutorialVideo", System.getProperty("e3d.server", "http://127.0.0.1:18080/") + "files/calibrate_tutorials.mp4");
        }
        int backend = port("e3d.server", "http://127.0.0.1:18080/");
        if (!listening(backend)) AppBackendServer.start(backend);
        int imPort = port("im.api", "http://127.0.0.1:18090/api/v1/");
        if (im && !listening(imPort) && !listening(IM_TCP)) ImServer.start(imPort, IM_TCP);
        int licence = port("licensemanager.servers", "http://127.0.0.1:18095/");
        if (!listening(licence)) LicenseServer.start(licence);
        int mqtt = port("e3d.mqtt", "tcp://127.0.0.1:1883");
        if (!listening(mqtt) && new File("/usr/sbin/mosquitto").exists()) {
            Process p = new ProcessBuilder("/usr/sbin/mosquitto", "-p", String.valueOf(mqtt)).redirectErrorStream(true)
                    .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "mosquitto-" + mqtt + ".log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            for (int i = 0; i < 50 && !listening(mqtt); i++) Thread.sleep(100);
        }
    }

    private static int films;

    /** A film serial the backend stand-in was given and no test has activated yet. */
    public static synchronized String film() {
        return String.format("E3DTEST%04d", ++films);
    }

    private static int port(String setting, String fallback) {
        return URI.create(System.getProperty(setting, fallback).split(",")[0]).getPort();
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

/*
 * Chooses where call audio plays (built-in speaker, earpiece, or a wired, USB or Bluetooth
 * headset) and reports each decision to a listener on the main thread. start saves the current
 * audio mode, switches to communication mode, registers a device callback and applies the route.
 * setSpeaker, toggleSpeaker and every plug or unplug event re-run the same routing. A detected
 * headset always overrides the speaker/earpiece preference. On API 31+ a communication device is
 * selected; older versions toggle speakerphone and Bluetooth SCO. stop releases routing and
 * restores the saved mode, and routing calls outside start/stop do nothing.
 */
package com.bellemex.im.media;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * 极简音频路由：统一处理"扬声器 / 听筒 / 有线耳机(3.5/Type-C) / 蓝牙耳机(SCO)"的选择与插拔监听。
 *
 * - Android 12+ 走 setCommunicationDevice（新 API）；更低版本走 setSpeakerphoneOn / startBluetoothSco
 * - 通过 AudioDeviceCallback 监听耳机插拔
 */
public final class ImAudioController {

    public enum Route { SPEAKER, EARPIECE, HEADSET }

    public interface Listener {
        /** @param route 当前实际生效的输出；@param headsetPlugged 是否连着耳机（有线或蓝牙） */
        void onRouteChanged(Route route, boolean headsetPlugged);
    }

    /**
     * Evaluated once per process; every routing branch uses it to pick the new or legacy
     * AudioManager calls.
     */
    private static final boolean API31 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;

    /**
     * Receives both the device callbacks and the listener posts, so apply() from hot-plug and all
     * listener calls run on the main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AudioManager am;
    private Listener listener;
    private AudioDeviceCallback deviceCallback;

    private boolean started;
    /** 用户偏好：true=扬声器优先；false=听筒优先（仅在无耳机/无蓝牙时生效） */
    private boolean preferSpeaker = true;
    /**
     * Captured by start and restored by stop.
     */
    private int savedMode = AudioManager.MODE_NORMAL;

    public ImAudioController(Context context) {
        this.am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void setListener(Listener l) { this.listener = l; }

    /** 开始通话：切 MODE_IN_COMMUNICATION、按当前偏好挂对输出设备 */
    public void start(boolean speakerPreferred) {
        // A second start is ignored even with a different preference; use setSpeaker to change it
        // while started.
        if (started || am == null) return;
        started = true;
        this.preferSpeaker = speakerPreferred;
        try {
            // The previous mode is read before switching so stop can put it back.
            savedMode = am.getMode();
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } catch (Exception ignored) { }
        registerHotplug();
        apply();
    }

    /**
     * Before start, apply returns early and start then overwrites the preference with its own
     * argument, so only calls made while started have a lasting effect.
     */
    public void setSpeaker(boolean on) {
        this.preferSpeaker = on;
        apply();
    }

    public void toggleSpeaker() { setSpeaker(!preferSpeaker); }

    /**
     * Derived from the same rule as apply rather than read from AudioManager, so it is false
     * whenever a headset is present even if the speaker is preferred.
     */
    public boolean isSpeakerOn() { return currentRoute() == Route.SPEAKER; }

    /**
     * Re-enumerates output devices on every call, so the answer follows plugging without waiting
     * for a callback.
     */
    public Route currentRoute() {
        boolean headset = isHeadsetConnected();
        if (headset) return Route.HEADSET;
        return preferSpeaker ? Route.SPEAKER : Route.EARPIECE;
    }

    public boolean isHeadsetConnected() {
        return firstHeadsetType() != AudioDeviceInfo.TYPE_UNKNOWN;
    }

    /** 结束通话：还原模式、释放设备、清理监听 */
    public void stop() {
        if (!started || am == null) return;
        started = false;
        unregisterHotplug();
        try {
            if (API31) {
                am.clearCommunicationDevice();
            } else {
                am.setSpeakerphoneOn(false);
                if (am.isBluetoothScoOn()) am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
            }
            am.setMode(savedMode);
        } catch (Exception ignored) { }
    }

    // ---------- 核心路由 ----------

    private void apply() {
        if (am == null || !started) return;
        // Example: preferSpeaker true with a Bluetooth A2DP headset connected gives HEADSET; with
        // nothing plugged it gives SPEAKER.
        int headsetType = firstHeadsetType();
        boolean headsetPlugged = headsetType != AudioDeviceInfo.TYPE_UNKNOWN;
        Route target = headsetPlugged ? Route.HEADSET : (preferSpeaker ? Route.SPEAKER : Route.EARPIECE);
        try {
            if (API31) applyApi31(target, headsetType);
            else applyLegacy(target, headsetType);
        } catch (Exception ignored) {
        }
        final Route finalTarget = target;
        final boolean finalHeadsetPlugged = headsetPlugged;
        // The listener is read when the task runs, not when it is posted, and it is notified even
        // if the routing calls threw.
        main.post(() -> {
            Listener l = listener;
            if (l != null) l.onRouteChanged(finalTarget, finalHeadsetPlugged);
        });
    }

    private void applyApi31(Route target, int headsetType) {
        if (am == null) return;
        List<AudioDeviceInfo> devices = am.getAvailableCommunicationDevices();
        AudioDeviceInfo chosen = null;
        if (target == Route.HEADSET) {
            // The type found among all outputs may be missing from the communication list, for
            // example A2DP, so any SCO, USB or wired headset in that list is tried next.
            chosen = firstOf(devices, headsetType);
            if (chosen == null) chosen = firstOf(devices, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
        } else if (target == Route.SPEAKER) {
            chosen = firstOf(devices, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        } else {
            chosen = firstOf(devices, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        }
        // When nothing matches, the previously selected communication device stays in effect.
        if (chosen != null) am.setCommunicationDevice(chosen);
    }

    private void applyLegacy(Route target, int headsetType) {
        if (am == null) return;
        // A2DP counts as Bluetooth here, so an A2DP-only headset still triggers an SCO start.
        boolean headsetIsBluetooth = headsetType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || headsetType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
        if (target == Route.HEADSET && headsetIsBluetooth) {
            am.setSpeakerphoneOn(false);
            am.startBluetoothSco();
            am.setBluetoothScoOn(true);
        } else {
            // SCO is torn down only when it is on, which covers switching from a Bluetooth headset
            // to a wired one, the speaker or the earpiece.
            if (am.isBluetoothScoOn()) {
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
            }
            // For a wired headset this passes false, leaving the system's default routing to pick
            // the plugged device.
            am.setSpeakerphoneOn(target == Route.SPEAKER);
        }
    }

    // ---------- 设备枚举 ----------

    /** 返回第一个可用的有线/蓝牙耳机类型，没有则 TYPE_UNKNOWN */
    private int firstHeadsetType() {
        // Returns the first headset-like output in getDevices order; a failed query reads as no
        // headset.
        if (am == null) return AudioDeviceInfo.TYPE_UNKNOWN;
        try {
            AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo d : devices) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || t == AudioDeviceInfo.TYPE_USB_HEADSET) {
                    return t;
                }
            }
        } catch (Exception ignored) { }
        return AudioDeviceInfo.TYPE_UNKNOWN;
    }

    /**
     * Matches in list order, not argument order: the first device whose type is any of the given
     * types wins.
     */
    private static AudioDeviceInfo firstOf(List<AudioDeviceInfo> devices, int... types) {
        if (devices == null) return null;
        for (AudioDeviceInfo d : devices) {
            for (int t : types) if (d.getType() == t) return d;
        }
        return null;
    }

    // ---------- 热插拔监听 ----------

    private void registerHotplug() {
        // Prevents a second callback from being registered while one is active.
        if (am == null || deviceCallback != null) return;
        deviceCallback = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) { apply(); }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) { apply(); }
        };
        try {
            am.registerAudioDeviceCallback(deviceCallback, main);
        } catch (Exception ignored) { }
    }

    private void unregisterHotplug() {
        if (am == null || deviceCallback == null) return;
        try {
            am.unregisterAudioDeviceCallback(deviceCallback);
        } catch (Exception ignored) { }
        // Cleared so a later start can register a fresh callback.
        deviceCallback = null;
    }
}

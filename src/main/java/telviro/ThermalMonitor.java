/*
 * Polls battery, CPU and GPU temperatures and, on Android 10 or later, the system thermal status,
 * then derives a recommended frame rate. When anything changed, it notifies one ThermalCallback.
 * All polling runs on a main-looper Handler: startMonitoring posts a MonitorLoop that calls
 * notifyChanges and re-posts itself every delayMs, and stopMonitoring clears the flag and removes
 * that task. checkNow posts a single MonitorOnce. Cached values start at -1, which also marks a
 * sensor that could not be read. release stops polling and drops the listener and the context.
 */
package telviro;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.RandomAccessFile;

public final class ThermalMonitor {

    private static final String TAG = "www";
    /**
     * 300000 ms is 5 minutes between checks, unless changed through setIntervalMs or its seconds
     * and minutes wrappers.
     */
    private static final long DEFAULT_INTERVAL_MS = 300000;

    private Context context;
    private ThermalCallback listener;
    private Handler handler;
    private Runnable monitorTask;
    private boolean monitoring = false;
    private long intervalMs = DEFAULT_INTERVAL_MS;
    private long delayMs;

    private float batteryTemp = -1;
    private float cpuTemp = -1;
    private float gpuTemp = -1;
    private int thermalStatus = -1;            // Android 10+
    /**
     * Starts at -1, a value suggestedFps never returns, so the first refresh always counts as a
     * change and notifies any listener.
     */
    private int recommendedFps = -1;

    public ThermalMonitor(Context context) {
        // Keeps the application context, so an Activity passed in is not held beyond its own
        // lifetime.
        this.context = context.getApplicationContext();
        this.handler = new Handler(Looper.getMainLooper());
        this.delayMs = intervalMs;
    }

    public static boolean isMonitoring(ThermalMonitor monitor) {
        return monitor.monitoring;
    }

    public static void notifyChangesFor(ThermalMonitor monitor) {
        monitor.notifyChanges();
    }

    public static long getDelayMs(ThermalMonitor monitor) {
        return monitor.delayMs;
    }

    public static Handler getHandler(ThermalMonitor monitor) {
        return monitor.handler;
    }

    public float readBatteryTemp() {
        float temp = -1;
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky battery broadcast returns its last Intent
            // without subscribing to updates.
            Intent batteryStatus = context.registerReceiver(null, filter);
            if (batteryStatus != null) {
                int tempValue = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                // EXTRA_TEMPERATURE is in tenths of a degree Celsius; for example, 325 becomes
                // 32.5. A zero, negative or missing value leaves -1.
                if (tempValue > 0) {
                    temp = tempValue / 10f;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "獲取電池溫度失敗: " + e.getMessage());
        }
        return temp;
    }

    public float readCpuTemp() {
        float temp = -1;

        // 嘗試常見的溫度感測器路徑
        String[] cpuTempPaths = {
                "/sys/class/thermal/thermal_zone0/temp",
                "/sys/class/thermal/thermal_zone1/temp",
                "/sys/class/thermal/thermal_zone2/temp",
                "/sys/devices/virtual/thermal/thermal_zone0/temp",
                "/sys/devices/system/cpu/cpu0/cpufreq/cpu_temp"
        };

        // Paths are tried in order and the first one giving a positive value wins; if none does,
        // -1 is returned.
        for (String path : cpuTempPaths) {
            float val = readTempFile(path);
            if (val > 0) {
                temp = val;
                break;
            }
        }

        return temp;
    }

    // GPU 溫度：不同裝置路徑不一樣，這裡提供常見嘗試
    public float readGpuTemp() {
        float temp = -1;
        String[] gpuTempPaths = {
                "/sys/class/thermal/thermal_zone10/temp",
                "/sys/class/thermal/thermal_zone11/temp",
                "/sys/class/kgsl/kgsl-3d0/temp",
                "/sys/devices/platform/kgsl-3d0/kgsl/kgsl-3d0/temp"
        };
        for (String path : gpuTempPaths) {
            float val = readTempFile(path);
            if (val > 0) {
                temp = val;
                break;
            }
        }
        return temp;
    }

    public int readThermalStatus() {
        int status = -1;
        // getCurrentThermalStatus exists only from API level 29, so older devices report -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    status = powerManager.getCurrentThermalStatus();
                }
            } catch (Exception e) {
                Log.e(TAG, "獲取熱狀態失敗: " + e.getMessage());
            }
        }
        return status;
    }

    public long getIntervalMs() {
        return intervalMs;
    }

    public void startMonitoring() {
        // Calls made while already running are ignored, so a second loop is not started alongside
        // the first.
        if (monitoring) return;
        monitoring = true;
        delayMs = intervalMs;
        monitorTask = new MonitorLoop(this);
        // The first check runs as soon as the main looper reaches it, not after one interval.
        handler.post(monitorTask);
        Log.d(TAG, "溫度監控已啟動，檢查間隔: " + (delayMs / 1000) + "秒");
    }

    public void stopMonitoring() {
        // The cleared flag alone would end the loop at its next tick; removeCallbacks also drops
        // the tick already queued.
        monitoring = false;
        if (handler != null && monitorTask != null) {
            handler.removeCallbacks(monitorTask);
        }
        Log.d(TAG, "溫度監控已停止");
    }

    public void checkNow() {
        if (handler != null) handler.post(new MonitorOnce(this));
    }

    public void setIntervalSeconds(int seconds) {
        long ms = seconds * 1000L;
        setIntervalMs(ms);
    }

    public void setIntervalMinutes(int minutes) {
        // For example, 5 minutes gives 5 * 60 = 300 and then 300000 ms.
        long ms = minutes * 60 * 1000L;
        setIntervalMs(ms);
    }

    public void setIntervalMs(long ms) {
        // Anything below one second, including zero and negative values, is raised to 1000 ms.
        if(ms < 1000L)ms = 1000L;
        intervalMs = ms;
        delayMs = ms;
        Log.d(TAG, "檢查間隔設置為: " + (ms / 1000L) + "秒");
        // A running loop is restarted so the new delay takes effect now; the restart also runs an
        // immediate check.
        if (monitoring) {
            restartMonitoring();
        }
    }

    public float getBatteryTemp() { return batteryTemp; }
    public float getCpuTemp() { return cpuTemp; }
    public float getGpuTemp() { return gpuTemp; }
    public int getRecommendedFps() { return recommendedFps; }

    public void setListener(ThermalCallback listener) {
        this.listener = listener;
    }

    public void release() {
        stopMonitoring();
        listener = null;
        // After this, battery and thermal-status reads fail inside their try blocks and return -1.
        context = null;
    }

    private float readTempFile(String path) {
        float temp = -1;
        try {
            RandomAccessFile reader = new RandomAccessFile(path, "r");
            String line;
            try {
                line = reader.readLine();
            } finally {
                reader.close();
            }

            if (line != null && !line.isEmpty()) {
                // Scale is chosen by magnitude: 45000 becomes 45.0 (millidegrees), 450 becomes
                // 45.0 (tenths) and 45 stays 45. A missing, empty or non-numeric file gives -1.
                float val = Float.parseFloat(line.trim());
                // 有些為 millidegree， 有些為 10*C 或 C
                if (val > 1000) temp = val / 1000f;       // millidegree
                else if (val > 100) temp = val / 10f;      // 10*degree
                else temp = val;                           // degree
            }
        } catch (Exception e) {
            // 讀取失敗
        }
        return temp;
    }

    private int suggestedFps(float batteryTemp, float cpuTemp, float gpuTemp, int thermalStatus) {
        // 預設：穩定
        int fps = 40;

        // 以裝置 thermalStatus 為主要準則
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // LIGHT gives 30, MODERATE gives 25 and SEVERE or worse gives 20; any other status keeps 40.
            switch (thermalStatus) {
                case PowerManager.THERMAL_STATUS_LIGHT: fps = 30; break;
                case PowerManager.THERMAL_STATUS_MODERATE: fps = 25; break;
                case PowerManager.THERMAL_STATUS_SEVERE:
                case PowerManager.THERMAL_STATUS_CRITICAL:
                case PowerManager.THERMAL_STATUS_EMERGENCY:
                case PowerManager.THERMAL_STATUS_SHUTDOWN: fps = 20; break;
            }
        }
        return fps;
    }

    private void notifyChanges() {
        float newBattery = readBatteryTemp();
        float newCpu = readCpuTemp();
        float newGpu = readGpuTemp();

        // Below Android 10 the status is 0, not readThermalStatus's -1, so on the first tick the
        // cached -1 changes to 0 and suggestedFps keeps 40.
        int newStatus = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ? readThermalStatus() : 0;

        boolean changed = false;
        // These are exact float comparisons, so any small change, or a sensor switching between a
        // value and -1, counts as a change.
        if (newBattery != batteryTemp) { batteryTemp = newBattery; changed = true; }
        if (newCpu != cpuTemp)         { cpuTemp = newCpu; changed = true; }
        if (newGpu != gpuTemp)         { gpuTemp = newGpu; changed = true; }
        if (newStatus != thermalStatus){ thermalStatus = newStatus; changed = true; }

        int suggested = suggestedFps(batteryTemp, cpuTemp, gpuTemp, thermalStatus);
        if (suggested != recommendedFps) {
            recommendedFps = suggested;
            changed = true;
        }

        if (changed && listener != null) {
            Log.d(TAG, String.format("溫度 - 電池: %.1f°C, CPU: %.1f°C, GPU: %.1f°C, 熱狀態: %d, 建議幀率: %dfps",
                    batteryTemp, cpuTemp, gpuTemp, thermalStatus, recommendedFps));
            // All three callbacks fire together, in this order, even when only one value changed.
            listener.onTemperatures(batteryTemp, cpuTemp, gpuTemp);
            listener.onThermalStatus(thermalStatus);
            listener.onFpsChanged(recommendedFps);
        }
    }

    private void restartMonitoring() {
        // startMonitoring returns early while the flag is true, so stopping first is needed to
        // post a fresh loop with the new delay.
        if (monitoring) {
            stopMonitoring();
            startMonitoring();
        }
    }
}

package telviro;

/**
 *Callback interface for notifying clients when temperature information is updated.
 */
public interface ThermalCallback {
    /**
     * Temperatures are in degrees Celsius, or -1 when unreadable.
     */
    void onTemperatures(float batteryTemp, float cpuTemp, float gpuTemp);
    void onThermalStatus(int status);
    void onFpsChanged(int recommendedFps);
}

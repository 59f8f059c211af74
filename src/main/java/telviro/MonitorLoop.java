/*
 * Repeating ThermalMonitor tick that refreshes the readings and then re-posts itself after the
 * monitor's current delay.
 */
package telviro;

public final class MonitorLoop implements Runnable {
    final ThermalMonitor monitor;

    public MonitorLoop(ThermalMonitor thermalMonitor) {
        this.monitor = thermalMonitor;
    }

    @Override
    public void run() {
        // Once stopMonitoring clears the flag, a tick that is still queued exits here without
        // re-posting, which ends the loop.
        if (!ThermalMonitor.isMonitoring(this.monitor)) return;
        ThermalMonitor.notifyChangesFor(this.monitor);
        // 安排下一次运行
        ThermalMonitor.getHandler(this.monitor).postDelayed(this, ThermalMonitor.getDelayMs(this.monitor));
    }
}

/*
 * One-shot task used by checkNow: it refreshes the readings once, ignoring the monitoring flag,
 * and never reschedules itself.
 */
package telviro;

public final class MonitorOnce implements Runnable {
    final ThermalMonitor monitor;

    public MonitorOnce(ThermalMonitor thermalMonitor) {
        this.monitor = thermalMonitor;
    }

    @Override
    public void run() {
        ThermalMonitor.notifyChangesFor(this.monitor);
    }
}

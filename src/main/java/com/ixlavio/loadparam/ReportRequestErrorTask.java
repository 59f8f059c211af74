/*
 * Reports a failed parameter request to the owner's listener on the main thread.
 */
package com.ixlavio.loadparam;

public final class ReportRequestErrorTask implements Runnable {
    final CalibrationRequestTask owner;

    public ReportRequestErrorTask(CalibrationRequestTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // There is no null check here; CalibrationRequestTask posts this task only when its
        // listener is non-null.
        owner.listener.loadResutl(owner.leftState[0], owner.portState[0], "service request param error");
    }
}

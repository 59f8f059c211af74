/*
 * Immutable message that pairs an update stage code with a percent string; both are set at
 * construction and only read afterwards.
 */
package com.e3d.e3dplayer.event;

public class UpdateAppEvent {
    /**
     * 1 download started, 2 progress, 3 done (installing), 4 failed.
     */
    private final int type;
    private final String percent;

    public UpdateAppEvent(int type, String percent) {
        this.type = type;
        this.percent = percent;
    }

    public int getType() {
        return type;
    }

    public String getPercent() {
        return percent;
    }
}

package com.e3d.e3dplayer.event;

public class LoginStatusEvent {
    /**
     * 1 after a login, 0 after a logout.
     */
    private final int status;

    public LoginStatusEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}

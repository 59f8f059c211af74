package com.e3d.e3dplayer.bean;

/**
 * Counts of the user's converted files that expire in one, two and three days.
 */
public class ConvertExceedBean {
    private int oneExpired;
    private int twoExpired;
    private int threeExpired;

    public int getOneExpired() {
        return oneExpired;
    }

    public int getTwoExpired() {
        return twoExpired;
    }

    public int getThreeExpired() {
        return threeExpired;
    }
}

/*
 * Callback taking two integer states and a message string, with the same shape as
 * QasLoadLPCalibrationListener.
 */
package com.ixlavio.loadparam;

public interface QasLoadCalibrationListener {
    void loadResutl(int leftState, int rightState, String error);
}

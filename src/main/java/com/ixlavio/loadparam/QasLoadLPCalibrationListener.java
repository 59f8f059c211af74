/*
 * Callback through which the shown tasks report the left and port states from the owner's arrays,
 * with "success" or an error description.
 */
package com.ixlavio.loadparam;

public interface QasLoadLPCalibrationListener {
    void loadResutl(int left, int right, String error);
}

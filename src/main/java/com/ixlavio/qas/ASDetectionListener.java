/*
 * Callbacks signalling that a face has been found or lost.
 */
package com.ixlavio.qas;

public interface ASDetectionListener {
    void onFaceFound();
    void onFaceLost();
}

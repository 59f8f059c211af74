/*
 * Callbacks for when a face becomes present and when it is lost.
 */
package com.bellemex.eyez;

public interface FaceFoundListener {
    void onFaceFound();

    void onFaceLost();
}

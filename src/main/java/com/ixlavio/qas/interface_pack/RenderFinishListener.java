/*
 * Callback interface whose single method takes no arguments and returns nothing.
 */
package com.ixlavio.qas.interface_pack;

public interface RenderFinishListener {
    void onFinish();
}

/*
 * Callback that receives the device serial string produced by a lookup.
 */
package com.ixlavio.qasload;

public interface IDeviceSn {
    void onResult(String deviceSn);
}

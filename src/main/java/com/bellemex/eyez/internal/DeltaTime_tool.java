/*
 * Measures elapsed wall-clock milliseconds: each getDeltaTime() returns the time since the
 * previous call, reset() or construction, then starts a new interval.
 */
package com.bellemex.eyez.internal;

public class DeltaTime_tool {
    private long timestampMs = System.currentTimeMillis();
    private long oldTimeStamp;

    /**
     * 重置
     * 使用前调用一下
     */
    public void reset(){
        timestampMs = System.currentTimeMillis();
    }

    /**
     * 获取时间差
     * @return 单位ms 毫秒
     */
    public long getDeltaTime() {
        oldTimeStamp = timestampMs;
        timestampMs = System.currentTimeMillis();
        return timestampMs - oldTimeStamp;
    }


}

package com.ixlavio.qasload;

public interface QasLoadListener {
    /**
     * 路径及参数加载结果
     * @param code 引擎加载结果
     * @param deviceSn 设备sn
     * @param statusL qasc文件横屏加载状态
     * @param statusP qasc文件竖屏加载状态
     * @param message 加载流程说明
     */
    void loadResutl(Qas3DEngineSDK.Qas3DEngine code, String deviceSn,
                    int statusL, int statusP, String message);
}

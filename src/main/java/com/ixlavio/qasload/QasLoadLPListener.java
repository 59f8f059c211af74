package com.ixlavio.qasload;

public interface QasLoadLPListener {
    /**
     * 路径及参数加载结果
     * @param code 引擎加载结果
     * @param deviceSn 设备sn
     * @param statusL qasc文件横屏加载状态
     * @param statusP qasc文件竖屏加载状态
     * @param qascInfo qasc相关信息
     * @param statusLH 标定文件横屏加载状态
     * @param statusPH 标定文件竖屏加载状态
     * @param LPInfo 标定文件相关信息
     */
    void loadResutl(Qas3DEngineSDK.Qas3DEngine code, String deviceSn,
                    int statusL, int statusP, String qascInfo,
                    int statusLH, int statusPH, String LPInfo);
}

package com.ixlavio.Shader;

import android.content.Context;

import telviro.ResourceUtils;

public class Shader_helper {


    /**
     * 從 raw 資源讀取 shader 原始碼
     *
     * @param activity_or_context Activity
     * @param rawResId            raw 資源 ID
     * @return 轉換的shader命令
     */
    public static String load_from_raw(Context activity_or_context, int rawResId) {
        // Only reads the resource as text; nothing is compiled here.
        return ResourceUtils.getRawStringFromResource(activity_or_context, rawResId);
    }


}

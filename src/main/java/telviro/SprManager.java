/*
 * Holds static tuning values for a subpixel rendering step: a margin used for edge and bad-pixel
 * repair, and brightness weights per colour channel for the left, right and cyan subpixels. Each
 * setter stores its value and raises update_margin or update_spr_p, so whoever reads these fields
 * can tell which group changed. Both flags start true.
 */
package telviro;

import android.os.Build;

public class SprManager {
    public static boolean update_margin = true;//边缘更新，初始化时更新为true
    public static boolean update_spr_p = true;//子像素更新，初始化时更新为true
    public static float margin = 0.1f; // 边缘&坏点修复范围


    public static float lr_p = 0.1f; // left_r的亮度权重
    public static float lg_p = 0.0f; // left_g的亮度权重
    public static float lb_p = 0.1f; // left_b的亮度权重

    public static float rr_p = 0.1f; // right_r的亮度权重
    public static float rg_p = 0.0f; // right_g的亮度权重
    public static float rb_p = 0.1f; // right_b的亮度权重

    public static float cr_p = 0.8f; // cyan_r的亮度权重
    public static float cg_p = 1.0f; // cyan_g的亮度权重
    public static float cb_p = 0.8f; // cyan_b的亮度权重
    /**
     * True only for exact matches of the two listed Build.MODEL strings.
     */
    public static boolean need_use_spr(){
        if(Build.MODEL.equals("ohos")){
            return true;
        }
        if(Build.MODEL.equals("SGT-AL10")) {
            return true;
        }
        return false;
    }

    /**
     * Raises both flags so every parameter is treated as changed.
     */
    public static void all_update() {
        update_margin = true;
        update_spr_p = true;
    }

    public static void set_spr_margin(float f) {
        margin = f;
        update_margin = true;
    }

    public static void setLr_p(float lr_p) {
        SprManager.lr_p = lr_p;
        update_spr_p = true;
    }

    public static void setLg_p(float lg_p) {
        SprManager.lg_p = lg_p;
        update_spr_p = true;
    }

    public static void setLb_p(float lb_p) {
        SprManager.lb_p = lb_p;
        update_spr_p = true;
    }

    public static void setRr_p(float rr_p) {
        SprManager.rr_p = rr_p;
        update_spr_p = true;
    }

    public static void setRg_p(float rg_p) {
        SprManager.rg_p = rg_p;
        update_spr_p = true;
    }

    public static void setRb_p(float rb_p) {
        SprManager.rb_p = rb_p;
        update_spr_p = true;
    }

    public static void setCr_p(float cr_p) {
        SprManager.cr_p = cr_p;
        update_spr_p = true;
    }

    public static void setCg_p(float cg_p) {
        SprManager.cg_p = cg_p;
        update_spr_p = true;
    }

    public static void setCb_p(float cb_p) {
        SprManager.cb_p = cb_p;
        update_spr_p = true;
    }
}

/*
 * Plain holder for device display settings plus a status code and description, read and written
 * only through getters and setters. Several string defaults are looked up from app string
 * resources via AppE3D.getInstance() as each object is built. Construction therefore needs that
 * application instance, and those defaults follow the strings for the current locale.
 */
package com.e3d.e3dplayer.device;

import com.e3d.e3dplayer.AppE3D;
import com.e3d.e3dplayer.R;

public class E3DDeviceConfig {

    private boolean isOpenStart = true;
    /**
     * evenness and resolution both start from the same centre string resource.
     */
    private String evenness=AppE3D.getInstance().getString(R.string.centre);

    /**
     * 分辨率
     */
    private String resolution=AppE3D.getInstance().getString(R.string.centre);
    /**
     * Stays at the int default 0 until setStatusCode is called.
     */
    private int statusCode;
    private String statusDesc = "";

    private String display = "";

    /**
     * Unlike the resource-backed fields, these three defaults are fixed literals that do not
     * change with the app's language.
     */
    private String Max_Texture_Dimensions="10 X 20";
    private boolean Bilinear_Sampling=true;
    private String Depthmap_Scale="100%";
    private String Warping_Quality = AppE3D.getInstance().getResources().getString(R.string.tall);


    public String getEvenness() {
        return evenness;
    }

    public void setEvenness(String evenness) {
        this.evenness = evenness;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getMax_Texture_Dimensions() {
        return Max_Texture_Dimensions;
    }

    public void setMax_Texture_Dimensions(String max_Texture_Dimensions) {
        Max_Texture_Dimensions = max_Texture_Dimensions;
    }

    public boolean isBilinear_Sampling() {
        return Bilinear_Sampling;
    }

    public void setBilinear_Sampling(boolean bilinear_Sampling) {
        Bilinear_Sampling = bilinear_Sampling;
    }

    public String getDepthmap_Scale() {
        return Depthmap_Scale;
    }

    public void setDepthmap_Scale(String depthmap_Scale) {
        Depthmap_Scale = depthmap_Scale;
    }

    public String getWarping_Quality() {
        return Warping_Quality;
    }

    public void setWarping_Quality(String warping_Quality) {
        Warping_Quality = warping_Quality;
    }

    /**
     * isOpenStart starts as true, so a fresh config reports this option as on until
     * setOpenStart(false) is called.
     */
    public boolean isOpenStart() {
        return isOpenStart;
    }

    public void setOpenStart(boolean openStart) {
        isOpenStart = openStart;
    }
}

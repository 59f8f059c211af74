package com.e3d.e3dplayer.bean;

/**
 * Answer to creating a conversion job: its id and the full address to upload the file to.
 */
public class E3DUpdateApiV0 {
    private String convertId;
    private String updateApi;

    public String getConvertId() {
        return convertId;
    }

    public String getUpdateApi() {
        return updateApi;
    }
}

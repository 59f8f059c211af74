/*
 * Describes an uploaded smart live file: id, type, URL, expiry, size, and a portrait suitability
 * check that may be absent.
 */
package com.bellemex.im.smartlive;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SmartLiveAsset {
    /**
     * Gson reads the id from either "fileId" or "id" and writes it back only as "fileId".
     */
    @SerializedName(value = "fileId", alternate = {"id"})
    public long fileId;
    public String type;
    public String url;
    public long expiresAt;
    public long size;
    public PortraitPreflight preflight;

    public static class PortraitPreflight {
        public boolean suitable;
        public String reason;
        public boolean autoCrop;
        public List<String> warnings;
    }
}

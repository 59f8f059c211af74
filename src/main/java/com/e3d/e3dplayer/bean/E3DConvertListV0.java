/*
 * Carries one conversion record as it is delivered, with read-only getters for its fields and one
 * mutable select flag for marking records in edit mode.
 */
package com.e3d.e3dplayer.bean;

/**
 * A cloud conversion record. status 3 = converted; expiryDate in milliseconds;
 * expiryDateStatus 0 = not expired. select is local (edit mode).
 */
public class E3DConvertListV0 {
    private long id;
    private int fileType;
    private long fileSize;
    /**
     * status is boxed, so an absent value stays null instead of turning into 0.
     */
    private Integer status;
    private String fileName;
    private String downloadUrl;
    private String coverUrl;
    private long createTime;
    private long expiryDate;
    /**
     * Boxed as well: a missing value is null, which is kept apart from 0, meaning not expired.
     */
    private Integer expiryDateStatus;
    /**
     * transient keeps the selection out of Java serialization, so it lives only in memory and
     * starts as false.
     */
    private transient boolean select;

    public long getId() {
        return id;
    }

    public int getFileType() {
        return fileType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public Integer getStatus() {
        return status;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public Integer getExpiryDateStatus() {
        return expiryDateStatus;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}

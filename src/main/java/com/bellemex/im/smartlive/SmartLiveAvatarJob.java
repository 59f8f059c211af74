/*
 * State of one avatar creation job: status, progress, preview, error, retry and confirm flags,
 * timestamps, and the client request id.
 */
package com.bellemex.im.smartlive;

public final class SmartLiveAvatarJob {

    public long id;
    public String name;
    public String description;
    public String status;
    public int progress;
    public String previewUrl;
    public String errorMessage;
    public boolean canRetry;
    public boolean canConfirm;
    public long presetId;
    public long createdAt;
    public long updatedAt;

    public String clientRequestId;
}

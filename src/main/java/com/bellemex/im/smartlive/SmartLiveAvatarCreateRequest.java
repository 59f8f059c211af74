/*
 * Request to create a smart live avatar, either from separate face and body files or, through
 * fromPortrait, from a single portrait file.
 */
package com.bellemex.im.smartlive;

public final class SmartLiveAvatarCreateRequest {

    public final String clientRequestId;
    public final String name;
    public final long faceFileId;
    public final long bodyFileId;
    public String description;
    public long referenceFileId;
    public long portraitFileId;

    public SmartLiveAvatarCreateRequest(String clientRequestId, String name,
            long faceFileId, long bodyFileId) {
        this.clientRequestId = clientRequestId;
        this.name = name;
        this.faceFileId = faceFileId;
        this.bodyFileId = bodyFileId;
    }

    public static SmartLiveAvatarCreateRequest fromPortrait(
            String clientRequestId, String name, long portraitFileId) {
        // Face and body ids are passed as 0 and the portrait id is set afterwards; description and
        // referenceFileId keep their defaults of null and 0.
        SmartLiveAvatarCreateRequest request =
                new SmartLiveAvatarCreateRequest(clientRequestId, name, 0, 0);
        request.portraitFileId = portraitFileId;
        return request;
    }
}

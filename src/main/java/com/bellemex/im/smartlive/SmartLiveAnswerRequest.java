/*
 * Request for a smart live answer: the profile that answers, the comment being answered, and its
 * question text.
 */
package com.bellemex.im.smartlive;

public class SmartLiveAnswerRequest {
    public long profileId;
    public long commentId;
    public String question;

    public SmartLiveAnswerRequest(long profileId, long commentId, String question) {
        this.profileId = profileId;
        this.commentId = commentId;
        this.question = question;
    }
}

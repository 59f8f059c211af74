/*
 * Input for script generation: the constructor takes only the subject, while length, style and
 * audience start with defaults that callers may overwrite.
 */
package com.bellemex.im.smartlive;

import androidx.annotation.Keep;

/**
 * 生稿输入。{@code subject} 是主题；其余字段控制生成参数。
 */
@Keep
public class SmartLiveScriptRequest {
    public long profileId;
    public String requirements;
    public String subject;
    /**
     * The length stays at 1000 until a caller sets another value.
     */
    public int targetLength = 1000;
    public String style = "专业自然";
    public String audience = "普通直播观众";

    public SmartLiveScriptRequest(String subject) { this.subject = subject; }
}

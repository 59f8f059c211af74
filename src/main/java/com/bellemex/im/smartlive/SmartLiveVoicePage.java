/*
 * One page of saved voices, plus the overall total.
 */
package com.bellemex.im.smartlive;

import androidx.annotation.Keep;

import java.util.List;

/** 声线分页。 */
@Keep
public class SmartLiveVoicePage {
    public int total;
    public List<SmartLiveVoice> list;
}

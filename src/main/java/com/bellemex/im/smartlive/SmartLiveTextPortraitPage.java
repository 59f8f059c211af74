/*
 * One page of portrait jobs: the overall total plus a possibly null list for this page.
 */
package com.bellemex.im.smartlive;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.util.List;

/** 数字人形象分页。 */
@Keep
public final class SmartLiveTextPortraitPage {
    public long total;
    @Nullable public List<SmartLiveTextPortrait> list;
}

/*
 * One page of avatar jobs; total is stored apart from the list's size.
 */
package com.bellemex.im.smartlive;

import java.util.List;

public final class SmartLiveAvatarJobPage {

    public List<SmartLiveAvatarJob> list;
    public long total;
}

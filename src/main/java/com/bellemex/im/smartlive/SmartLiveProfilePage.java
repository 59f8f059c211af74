/*
 * One page from SmartLiveManager.profiles: the reported total plus this page's profiles.
 */
package com.bellemex.im.smartlive;

import java.util.List;

public class SmartLiveProfilePage {
    public int total;
    public List<SmartLiveProfile> list;
}

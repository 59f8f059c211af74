/*
 * Reports an avatar model's contents and whether it is ready for live, lip sync and mobile use.
 */
package com.bellemex.im.smartlive;

import java.util.Collections;
import java.util.List;

public final class SmartLiveAvatarCapabilities {

    public String sourceSha256;
    public String assetSha256;
    public boolean hasSkeleton;
    public boolean hasAnimation;
    /**
     * List fields start as immutable empty lists, so unassigned ones read as empty rather than
     * null and reject additions.
     */
    public List<String> animations = Collections.emptyList();
    public List<String> blendShapes = Collections.emptyList();
    public int jointCount;
    public int morphTargetCount;
    public int materialCount;
    public int textureCount;
    public long idleDurationMs;
    public int triangleCount;
    public String assetSchema;
    public boolean liveReady;
    public boolean lipSyncReady;
    public boolean mobileReady;
    public boolean experimental;
    public List<String> warnings = Collections.emptyList();
}

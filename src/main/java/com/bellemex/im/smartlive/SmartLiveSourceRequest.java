/*
 * Builds the request that syncs live source text. The constructor sets key, name and facts, and
 * chained setters fill in preset and voice, writing options, products and the regenerate flag,
 * each returning the same instance.
 */
package com.bellemex.im.smartlive;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

/** 直播资料文字同步请求。 */
@Keep
public final class SmartLiveSourceRequest {
    @Keep public String sourceKey;
    @Keep public String name;
    @Keep public String facts;
    @Keep public long digitalHumanPresetId;
    @Keep public String voiceType;
    @Keep public String requirements;
    @Keep public String audience;
    @Keep public String style;
    @Keep public int targetLength = 3000;
    @Keep public List<SmartLiveProduct> products = new ArrayList<>();
    @Keep public boolean regenerate;

    public SmartLiveSourceRequest(String sourceKey, String name, String facts) {
        this.sourceKey = sourceKey; this.name = name; this.facts = facts;
    }

    public SmartLiveSourceRequest defaults(long presetId, String voice) {
        digitalHumanPresetId = presetId; voiceType = voice; return this;
    }

    /**
     * A non-positive character count leaves targetLength unchanged, so writing(memo, aud, 0) keeps
     * the default of 3000.
     */
    public SmartLiveSourceRequest writing(String memo, String audience, int characters) {
        requirements = memo; this.audience = audience; if (characters > 0) targetLength = characters;
        return this;
    }

    /**
     * Copies rows into a new ArrayList, so later edits to the caller's list do not reach this
     * request; a null list throws.
     */
    public SmartLiveSourceRequest products(List<SmartLiveProduct> rows) {
        products = new ArrayList<>(rows); return this;
    }

    public SmartLiveSourceRequest regenerate(boolean value) {
        regenerate = value; return this;
    }
}

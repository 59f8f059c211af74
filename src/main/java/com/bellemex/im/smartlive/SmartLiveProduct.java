/*
 * Plain data holder; every field is a string, price included. @Keep protects the class and its
 * fields from code shrinking, so they can be filled by field name.
 */
package com.bellemex.im.smartlive;

import androidx.annotation.Keep;

/** 智能直播资料里的一件商品。 */
@Keep
public class SmartLiveProduct {
    @Keep public String productId;
    @Keep public String title;
    @Keep public String image;
    @Keep public String price;
    @Keep public String url;
}

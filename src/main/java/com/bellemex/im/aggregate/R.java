package com.bellemex.im.aggregate;

public final class R {
    private R() {}
}

package com.bellemex.beauty;

public final class R {
    private R() {}
}

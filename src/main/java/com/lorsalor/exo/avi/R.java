package com.lorsalor.exo.avi;

public final class R {
    private R() {
    }
}

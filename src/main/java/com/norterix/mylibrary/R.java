package com.norterix.mylibrary;

public final class R {
    private R() {
    }

    public static final class xml {
        private xml() {
        }

        public static final int file_paths_public = 0x7f160004;
    }
}

package com.google.android.gms.plus;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ic_plusone_medium_off_client = 0x7f0800b8;
        public static final int ic_plusone_small_off_client = 0x7f0800b9;
        public static final int ic_plusone_standard_off_client = 0x7f0800ba;
        public static final int ic_plusone_tall_off_client = 0x7f0800bb;

        private drawable() {
        }
    }
}

package com.android.volley;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static final int no_network_connection = 0x7f0c002f;
        public static final int generic_error = 0x7f0c0029;
        public static final int auth_failed = 0x7f0c001e;
        public static final int generic_server_down = 0x7f0c002a;
        public static final int generic_server_timeout = 0x7f0c002b;
        public static final int no_internet = 0x7f0c002e;
        public static final int parsing_failed = 0x7f0c0030;
    }

    public static final class dimen {
        private dimen() {}

        public static final int photo_crop_stroke_width = 0x7f05006d;
        public static final int photo_crop_width = 0x7f05006e;
        public static final int photo_preview_size = 0x7f05006f;
    }

    public static final class color {
        private color() {}

        public static final int solid_black = 0x7f040055;
        public static final int photo_crop_dim_color = 0x7f040045;
        public static final int photo_crop_highlight_color = 0x7f040046;
    }

}

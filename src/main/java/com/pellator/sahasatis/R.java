package com.pellator.sahasatis;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f020000;
        private color() {}
    }

    public static final class drawable {
        public static int pellator_saha_satis_launcher_source = 0x7f030000;
        public static int ic_launcher_foreground = 0x7f030001;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f060000;
        public static int ic_launcher_round = 0x7f060001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f080000;
        public static int start_url = 0x7f080001;
        private string() {}
    }

    public static final class style {
        public static int Theme_PELLATORSaha = 0x7f090000;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0b0000;
        private xml() {}
    }
}

package com.tordaro.installer;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f080001;
        public static int select_xapk_file = 0x7f08004f;
        public static int install_button = 0x7f080010;
        public static int permission_required = 0x7f08004c;
    }

    public static final class color {
        private color() {}
        public static int background = 0x7f020002;
        public static int surface = 0x7f02000c;
        public static int primary = 0x7f020009;
        public static int on_primary = 0x7f020007;
        public static int primary_container = 0x7f02000a;
        public static int on_primary_container = 0x7f020008;
        public static int secondary = 0x7f02000b;
    }

    public static final class style {
        private style() {}
        public static int Theme_XapkInstaller = 0x7f09000a;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0b0000;
    }
}

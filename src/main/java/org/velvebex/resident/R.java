package org.velvebex.resident;

public final class R {
    private R() {}

    public static final class bool {
        public static int light_system_bars = 0x7f050002;
        private bool() {}
    }

    public static final class color {
        public static int accent = 0x7f060019;
        public static int blue = 0x7f060022;
        public static int blue_surface = 0x7f060023;
        public static int border = 0x7f060024;
        public static int danger = 0x7f060033;
        public static int ink = 0x7f06006b;
        public static int muted = 0x7f0603b4;
        public static int paper = 0x7f0603b7;
        public static int success = 0x7f0603c6;
        public static int surface = 0x7f0603c7;
        public static int warm_surface = 0x7f0603d0;
        public static int white = 0x7f0603d1;
        private color() {}
    }

    public static final class drawable {
        public static int ic_call_end = 0x7f0800de;
        public static int ic_call_key = 0x7f0800df;
        public static int ic_call_unlock = 0x7f0800e0;
        public static int ic_velvebex_brand = 0x7f0800e9;
        public static int ic_velvebex_brand_white = 0x7f0800ea;
        public static int ic_velvebex_call_answer = 0x7f0800eb;
        public static int ic_velvebex_launcher_foreground = 0x7f0800ec;
        public static int ic_velvebex_monochrome = 0x7f0800ed;
        public static int ic_nav_camera = 0x7f0800f3;
        public static int ic_nav_home = 0x7f0800f4;
        public static int ic_nav_houses = 0x7f0800f5;
        public static int ic_nav_profile = 0x7f0800f6;
        public static int ic_nav_services = 0x7f0800f7;
        public static int ic_notifications = 0x7f0800f8;
        public static int ic_refresh = 0x7f0800f9;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_round = 0x7f0f0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f11001c;
        private string() {}
    }

    public static final class style {
        public static int VelveBexNavigationText = 0x7f120173;
        public static int Theme_VelveBex = 0x7f120371;
        public static int Theme_VelveBex_Base = 0x7f120372;
        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f140000;
        public static int network_security_config = 0x7f140006;
        private xml() {}
    }
}

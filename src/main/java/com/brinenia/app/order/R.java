package com.brinenia.app.order;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int launch_background = 0x7f07005d;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int launcher_icon = 0x7f0c0001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }
    public static final class style {
        private style() {}
        public static int LaunchTheme = 0x7f0e00a1;
        public static int NormalTheme = 0x7f0e00a2;
    }
    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f100005;
    }
}

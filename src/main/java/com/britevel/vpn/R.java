package com.britevel.vpn;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int channel_name = 0x7f0d0024;
        public static int disconnect = 0x7f0d0025;
        public static int notify_connected = 0x7f0d0026;
        public static int notify_connecting = 0x7f0d0027;
        private string() {}
    }

    public static final class drawable {
        public static int ic_logo = 0x7f070062;
        public static int ic_launcher_bg = 0x7f070060;
        public static int ic_launcher_fg = 0x7f070061;
        public static int ic_bolt = 0x7f070059;
        public static int ic_power = 0x7f070063;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_Britevel = 0x7f0e010a;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;
        private xml() {}
    }
}

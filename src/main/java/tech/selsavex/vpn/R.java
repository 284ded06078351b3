package tech.selsavex.vpn;

public final class R {
    private R() {
    }
    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f010001;
        public static int ic_launcher_background = 0x7f010000;
        public static int ic_launcher_monochrome = 0x7f010002;
        public static int ic_vpn_tile = 0x7f010003;
        private drawable() {
        }
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        private mipmap() {
        }
    }
}

package online.dorlelio.player;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int bg = 0x7f030002;
        public static int ic_bg = 0x7f03000d;
    }

    public static final class drawable {
        private drawable() {}

        public static int banner = 0x7f050001;
        public static int ic_launcher = 0x7f050057;
        public static int ic_launcher_fg = 0x7f050058;
        public static int logo = 0x7f050059;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c0001;
    }

    public static final class style {
        private style() {}

        public static int Theme_Denge = 0x7f0d002f;
    }
}

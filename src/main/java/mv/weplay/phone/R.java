package mv.weplay.phone;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d0001;
    }

    public static final class color {
        private color() {}
        public static int weplay_background = 0x7f03001e;
        public static int ic_launcher_background = 0x7f030016;
    }

    public static final class drawable {
        private drawable() {}
        public static int weplay_logo = 0x7f05007c;
        public static int app_icon = 0x7f050001;
    }

    public static final class style {
        private style() {}
        public static int Theme_WePlayPhone = 0x7f0e002f;
    }

    public static final class font {
        private font() {}
        public static int inter_regular = 0x7f060003;
        public static int inter_medium = 0x7f060002;
        public static int inter_semibold = 0x7f060004;
        public static int inter_bold = 0x7f060000;
        public static int inter_extrabold = 0x7f060001;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_round = 0x7f0a0003;
        public static int ic_launcher_foreground = 0x7f0a0001;
        public static int ic_launcher_monochrome = 0x7f0a0002;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
    }
}

package cn.torrotra.capture;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_capture = 2131230720;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int w3_launcher_foreground = 2130968595;
        public static int w3_logo = 2130968596;

        private drawable() {
        }
    }

    public static final class color {
        public static int brand_background = 2130837506;

        private color() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131492864;

        private xml() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131361792;

        private style() {
        }
    }
}

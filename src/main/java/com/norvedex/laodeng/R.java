package com.norvedex.laodeng;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int banner_bg_rounded = 2131230971;

        public static int banner_close_bg = 2131230972;

        public static int splash_bg = 2131232456;

        private drawable() {
        }
    }

    public static final class id {
        public static int banner_close = 2131296681;

        public static int banner_container = 2131296682;

        public static int banner_wrapper = 2131296686;

        public static int webview = 2131301248;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492895;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623964;
        public static int ic_launcher_round = 2131623965;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820653;

        private string() {
        }
    }

    public static final class style {

        public static int AppTheme = 2131886094;

        public static int SplashTheme = 2131886528;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017156;

        public static int data_extraction_rules = 2132017162;

        public static int update_file_paths = 2132017185;

        private xml() {
        }
    }
}

package zalleren.app.webview;

public final class R {

    private R() {}

    public static final class bool {
        private bool() {}

        public static int light_system_bars = 0x7f040005;
    }

    public static final class color {
        private color() {}

        public static int brand_primary = 0x7f050021;

        public static int ic_launcher_background = 0x7f05006f;

        public static int page_background = 0x7f0503ba;

        public static int splash_background = 0x7f0503c9;

        public static int system_bar_background = 0x7f0503d0;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_offline = 0x7f0700b1;

        public static int ic_stat_onesignal_default = 0x7f0700b4;

        public static int ic_zipforge_bg = 0x7f0700b5;

        public static int ic_zipforge_fg = 0x7f0700b6;

        public static int splash_logo = 0x7f07013c;

        public static int splash_logo_image = 0x7f07013d;
    }

    public static final class id {
        private id() {}

        public static int content = 0x7f08008b;

        public static int fullscreen_container = 0x7f0800d8;

        public static int navigation_bar_fill = 0x7f080149;

        public static int offline = 0x7f080160;

        public static int offline_message = 0x7f080161;

        public static int offline_retry = 0x7f080162;

        public static int offline_title = 0x7f080163;

        public static int progress = 0x7f080190;

        public static int root = 0x7f08019e;

        public static int status_bar_fill = 0x7f0801db;

        public static int swipe_refresh = 0x7f0801e1;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;

        public static int view_offline = 0x7f0b0076;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class raw {
        private raw() {}

        public static int keep = 0x7f0f0002;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;

        public static int download_failed = 0x7f100047;

        public static int download_started = 0x7f100048;

        public static int error_message = 0x7f10004b;

        public static int error_title = 0x7f10004c;

        public static int no_app_for_link = 0x7f1000d3;

        public static int offline_message = 0x7f1000d6;

        public static int offline_title = 0x7f1000d7;

        public static int open_settings = 0x7f1000d8;

        public static int permission_denied = 0x7f1000de;

        public static int retry = 0x7f1000e2;

        public static int share_via = 0x7f1000e7;

        public static int share_visit = 0x7f1000e8;

        public static int upload_files = 0x7f1000ec;

        public static int upload_gallery = 0x7f1000ed;

        public static int upload_record_video = 0x7f1000ee;

        public static int upload_take_photo = 0x7f1000ef;

        public static int upload_title = 0x7f1000f0;
    }

    public static final class style {
        private style() {}

        public static int Theme_Zalleren = 0x7f110359;

        public static int Theme_Zalleren_Starting = 0x7f11035a;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f130000;

        public static int file_paths = 0x7f130001;
    }
}

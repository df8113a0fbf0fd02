package top.syne.emorob;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent_pink = 2131034139;
        public static int bg_dark = 2131034146;
        public static int primary_dark = 2131034860;
        public static int primary_purple = 2131034865;
        public static int text_white = 2131034882;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165322;
        public static int ic_launcher_foreground = 2131165323;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int cancel = 2131689508;
        public static int default_server = 2131689513;
        public static int mic_permission_rationale = 2131689560;
        public static int save_and_reconnect = 2131689628;
        public static int server_url_dialog_title = 2131689633;
        public static int server_url_hint = 2131689634;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_EmoRob_Fullscreen = 2131755559;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131886080;

        private xml() {
        }
    }
}
